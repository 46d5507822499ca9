/*
 * init always returns true without binding the MOGA service that the SDK binds to. onResume,
 * onPause and exit do nothing but count into resumes, pauses and exits.
 */
package com.bda.controller;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Stand-in for the MOGA pad's Controller, a device: no pad is attached unless a test's own call
 * attaches one (setState, then setKeyCode and setAxisValue for what the pad holds).
 */
public class Controller {

	public static final int STATE_CONNECTION = 1;
	public static final int ACTION_DISCONNECTED = 0;
	public static final int ACTION_CONNECTED = 1;

	public static final int KEYCODE_DPAD_UP = KeyEvent.KEYCODE_DPAD_UP;
	public static final int KEYCODE_DPAD_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
	public static final int KEYCODE_DPAD_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
	public static final int KEYCODE_DPAD_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
	public static final int KEYCODE_BUTTON_A = KeyEvent.KEYCODE_BUTTON_A;
	public static final int KEYCODE_BUTTON_B = KeyEvent.KEYCODE_BUTTON_B;
	public static final int KEYCODE_BUTTON_L1 = KeyEvent.KEYCODE_BUTTON_L1;
	public static final int KEYCODE_BUTTON_R1 = KeyEvent.KEYCODE_BUTTON_R1;
	public static final int KEYCODE_BUTTON_START = KeyEvent.KEYCODE_BUTTON_START;

	private final SparseIntArray mStates = new SparseIntArray();
	private final SparseIntArray mKeys = new SparseIntArray();
	private final SparseArray<Float> mAxes = new SparseArray<Float>();
	/** The lifecycle calls the pad has had. */
	public int resumes, pauses, exits;

	public static Controller getInstance(Context context) {
		return new Controller();
	}

	public boolean init() {
		return true;
	}

	public void onResume() {
		resumes++;
	}

	public void onPause() {
		pauses++;
	}

	public void exit() {
		exits++;
	}

	public int getState(int state) {
		return mStates.get(state, ACTION_DISCONNECTED);
	}

	/** KeyEvent.ACTION_DOWN while held, else KeyEvent.ACTION_UP. */
	public int getKeyCode(int keyCode) {
		return mKeys.get(keyCode, KeyEvent.ACTION_UP);
	}

	/** From -1 to 1 on the MotionEvent axis. */
	public float getAxisValue(int axis) {
		return mAxes.get(axis, 0f);
	}

	public void setState(int state, int value) {
		mStates.put(state, value);
	}

	public void setKeyCode(int keyCode, int action) {
		mKeys.put(keyCode, action);
	}

	public void setAxisValue(int axis, float value) {
		mAxes.put(axis, value);
	}
}
