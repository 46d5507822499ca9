/*
 * Loads the native game library when the class initializes and declares the JNI entry points that
 * the rest of the app calls. A small probe library loads first so that checkNeon can choose
 * between the NEON build and the "-nn" build.
 */
package com.calvotor.jetsetradio;

import java.nio.ByteBuffer;

public class JetsetradioLib {

	/**
	 * Set last in the static initializer, so it reads true only after one of the game libraries
	 * has loaded.
	 */
	public static boolean initialized = false;
	
	public static void load() {
		// Calling this forces the static initializer to run
	}

	static {
		// checkNeon is itself native, so the probe library must be loaded before it is called.
		System.loadLibrary("jsrcheckneon");
		if(checkNeon()) {
			System.loadLibrary("jetsetradio");
		}
		else {
			System.loadLibrary("jetsetradio-nn");
		}
		initialized = true;
	}

	public static native void initIDs(Object cls);
	public static native void init(int lang, int textureWidth, int textureHeight);
	public static native int step();
	public static native void finalTextureRender(int error);
	/**
	 * GameController passes the changed flag, nine 0/1 button values, and four stick values from
	 * -127 to 127.
	 */
	public static native void updateInput(int changed, int left, int right, int up, int down, int jump, int back, int grf, int dash, int pause, int lx, int ly, int rx, int ry);
	public static native void sendTouch(int index, int event, float x, float y, float vx, float vy);
	public static native String getSubtitle(int frames);
	public static native void startSendingTouches();
	public static native void endSendingTouches();
	public static native void sendTilt();
	public static native void backPressed();
	public static native void cameraFrame(int width, int height, ByteBuffer buffer);
	public static native int achievementsSharing();
	public static native int exit();
	public static native int storeSamsung();
	public static native int enableNoahApplifier();
	public static native int isLocked30Fps();
	public static native void batteryLow(int level);
	public static native void videoEnd();
	public static native int isSaving();
	public static native void onPause();
	public static native void onResume();
	public static native boolean checkNeon();
	public static native int getGraffitiWidth();
	public static native int getGraffitiHeight();
	public static native void getGraffitiImage(int flags, int controls, ByteBuffer buffer);
	/**
	 * JetsetradioAudio passes a voice index from 0 to 19 and treats the return value as the count
	 * of shorts filled, where 0 means silence.
	 */
	public static native int audioFillStreamBuffer(int channel, short buffer[], int size);
	public static native void setHardwareLevel(int level);
}
