/*
 * Strokes use one fixed black pen 8 wide and an eraser 24 wide, whereas the SDK lets its setting
 * views change them. The setting view here is one inflated layout that only shows or hides,
 * whatever kind is asked for.
 */
package com.samsung.spensdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasInitializeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the S Pen SDK's drawing canvas: a background picture with touch strokes drawn in
 * pen mode (10) and erased in eraser mode (11), an undo/redo history, and one setting view.
 */
public class SCanvasView extends View {

	public static final int CANVAS_MODE_PEN = 10;
	public static final int CANVAS_MODE_ERASER = 11;

	private static class Stroke {
		final Path path = new Path();
		final boolean eraser;

		Stroke(boolean eraser) {
			this.eraser = eraser;
		}
	}

	private final Paint mPen = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mEraser = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<Stroke> mStrokes = new ArrayList<Stroke>();
	/** Strokes below this index are drawn; the rest can be redone. */
	private int mDone = 0;
	private Stroke mCurrent = null;
	private int mMode = CANVAS_MODE_PEN;
	private Bitmap mBackground = null;
	private boolean mInitialized = false;
	private View mSettingView = null;
	private SCanvasInitializeListener mInitializeListener;
	private HistoryUpdateListener mHistoryListener;

	public SCanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPen.setColor(Color.BLACK);
		mPen.setStyle(Paint.Style.STROKE);
		mPen.setStrokeWidth(8);
		mPen.setStrokeCap(Paint.Cap.ROUND);
		mEraser.set(mPen);
		mEraser.setStrokeWidth(24);
		mEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	public void setSCanvasInitializeListener(SCanvasInitializeListener listener) {
		mInitializeListener = listener;
	}

	public void setHistoryUpdateListener(HistoryUpdateListener listener) {
		mHistoryListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!mInitialized && w > 0 && h > 0) {
			mInitialized = true;
			if (mInitializeListener != null) mInitializeListener.onInitialized();
		}
	}

	public void setBackgroundImage(Bitmap bitmap) {
		mBackground = bitmap;
		invalidate();
	}

	public int getCanvasMode() {
		return mMode;
	}

	public void setCanvasMode(int mode) {
		mMode = mode;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mCurrent = new Stroke(mMode == CANVAS_MODE_ERASER);
			mCurrent.path.moveTo(event.getX(), event.getY());
			while (mStrokes.size() > mDone) mStrokes.remove(mStrokes.size() - 1);
			mStrokes.add(mCurrent);
			mDone = mStrokes.size();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mCurrent != null) mCurrent.path.lineTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			if (mCurrent != null) {
				mCurrent.path.lineTo(event.getX(), event.getY());
				mCurrent = null;
				historyChanged();
			}
			break;
		}
		invalidate();
		return true;
	}

	public boolean isUndoable() {
		return mDone > 0;
	}

	public boolean isRedoable() {
		return mDone < mStrokes.size();
	}

	public boolean undo() {
		if (!isUndoable()) return false;
		mDone--;
		historyChanged();
		return true;
	}

	public boolean redo() {
		if (!isRedoable()) return false;
		mDone++;
		historyChanged();
		return true;
	}

	private void historyChanged() {
		invalidate();
		if (mHistoryListener != null) mHistoryListener.onHistoryChanged(isUndoable(), isRedoable());
	}

	/** Inflates the "R.layout.mspinner" layout of the map into the container, hidden. */
	public boolean createSettingView(ViewGroup container, HashMap<String, Integer> resources, boolean show) {
		// The show argument is ignored. A map without this key leaves no setting view, and then
		// the show and toggle calls do nothing.
		Integer layout = resources.get("R.layout.mspinner");
		if (layout == null) return false;
		mSettingView = LayoutInflater.from(getContext()).inflate(layout, container, false);
		mSettingView.setVisibility(GONE);
		container.addView(mSettingView);
		return true;
	}

	public void showSettingView(int which, boolean show) {
		// which is ignored, so every kind of setting view shows or hides the same single view.
		if (mSettingView != null) mSettingView.setVisibility(show ? VISIBLE : GONE);
	}

	public void toggleShowSettingView(int which) {
		if (mSettingView != null) showSettingView(which, mSettingView.getVisibility() != VISIBLE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		draw(canvas, getWidth(), getHeight());
	}

	/** The background picture with the strokes, at the canvas's size. */
	public Bitmap getBitmap(boolean onlyStrokes) {
		Bitmap b = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		if (onlyStrokes) drawStrokes(c); else draw(c, b.getWidth(), b.getHeight());
		return b;
	}

	private void draw(Canvas canvas, int width, int height) {
		if (mBackground != null) {
			canvas.drawBitmap(mBackground, null, new Rect(0, 0, width, height), null);
		}
		int layer = canvas.saveLayer(0, 0, width, height, null);
		drawStrokes(canvas);
		canvas.restoreToCount(layer);
	}

	private void drawStrokes(Canvas canvas) {
		for (int i = 0; i < mDone; i++) {
			Stroke s = mStrokes.get(i);
			canvas.drawPath(s.path, s.eraser ? mEraser : mPen);
		}
	}
}
