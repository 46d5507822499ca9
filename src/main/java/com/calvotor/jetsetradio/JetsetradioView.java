/*
 * Connects a GL surface to the native engine. The GL thread's first size callback starts the
 * engine. Each frame then feeds input, steps the engine and renders its result, and touch events
 * are forwarded pointer by pointer. The engineStarted flag is the only gate between these
 * callbacks, so frames drawn before the first size change do nothing. The camera state is a flag
 * that the activity sets and clears, and stopCamera hands the finished picture's pixels to the
 * engine.
 */
package com.calvotor.jetsetradio;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game screen. The engine is initialised on the first surface change and stepped once a frame
 * on the GL thread; touches and camera pictures are handed on to it.
 */
public class JetsetradioView extends GLSurfaceView implements GLSurfaceView.Renderer {

	private final JetsetradioActivity activity;
	/**
	 * Set on the first size change and never cleared in this class, so the engine is initialised
	 * once per view.
	 */
	private boolean engineStarted = false;
	private boolean cameraStarted = false;
	private VelocityTracker velocityTracker = null;

	public JetsetradioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a JetsetradioActivity; any other context fails this cast at
		// construction.
		activity = (JetsetradioActivity)context;
		setRenderer(this);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Only the first size reaches init. Later size changes, such as a change to 1024x600, are
		// ignored.
		if (!engineStarted) {
			engineStarted = true;
			JetsetradioLib.initIDs(activity);
			JetsetradioLib.init(activity.getLanguage(), width, height);
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (!engineStarted || !activity.ReadyForRender()) {
			return;
		}
		// Input goes in before step so the frame uses it, and updateGame runs after the frame is
		// rendered.
		activity.updateInput();
		JetsetradioLib.finalTextureRender(JetsetradioLib.step());
		activity.updateGame();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		// Units of 1000 give the velocities sent below in pixels per second.
		velocityTracker.computeCurrentVelocity(1000);
		int action = event.getActionMasked();
		// The start and end calls bracket one event's pointers so the engine receives them as one
		// batch.
		JetsetradioLib.startSendingTouches();
		for (int i = 0; i < event.getPointerCount(); i++) {
			// Only the pointer that went down or up carries the action, the others moved.
			int pointerAction = MotionEvent.ACTION_MOVE;
			// On cancel every pointer gets the cancel action, not only the indexed one. Example:
			// POINTER_DOWN at index 1 sends pointer 1 as ACTION_DOWN and pointer 0 as ACTION_MOVE.
			if (i == event.getActionIndex() || action == MotionEvent.ACTION_CANCEL) {
				pointerAction = action == MotionEvent.ACTION_POINTER_DOWN ? MotionEvent.ACTION_DOWN
						: action == MotionEvent.ACTION_POINTER_UP ? MotionEvent.ACTION_UP : action;
			}
			int id = event.getPointerId(i);
			JetsetradioLib.sendTouch(id, pointerAction, event.getX(i), event.getY(i),
					velocityTracker.getXVelocity(id), velocityTracker.getYVelocity(id));
		}
		JetsetradioLib.endSendingTouches();
		return true;
	}

	public void startCamera() {
		// This only sets a flag; isCameraStarted reports it and stopCamera clears it.
		cameraStarted = true;
	}

	public boolean isCameraStarted() {
		return cameraStarted;
	}

	public void stopCamera(Bitmap b) {
		cameraStarted = false;
		// A null bitmap tells the engine there is no picture: both sizes 0 and a null buffer.
		if (b == null) {
			JetsetradioLib.cameraFrame(0, 0, null);
			return;
		}
		// rowBytes times height covers every row, including any padding. For example, a 50x100
		// picture at two bytes a pixel needs 10000 bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(b.getRowBytes() * b.getHeight());
		b.copyPixelsToBuffer(buffer);
		// Rewinding puts the position back at 0 so the engine reads the pixels from the start.
		buffer.rewind();
		JetsetradioLib.cameraFrame(b.getWidth(), b.getHeight(), buffer);
	}
}
