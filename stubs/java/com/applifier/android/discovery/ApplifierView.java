/*
 * Ready is reported synchronously inside prepareFeaturedGames. No other ready callback is ever
 * made.
 */
package com.applifier.android.discovery;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Applifier ad service's view, which can't be reached here: an empty view that
 * reports ready when asked to prepare and shows itself over the activity.
 */
public class ApplifierView extends FrameLayout {

	private final Activity mActivity;
	private IApplifierViewListener mListener;

	public ApplifierView(Activity activity, String applifierId) {
		super(activity);
		mActivity = activity;
	}

	public void setApplifierListener(IApplifierViewListener listener) {
		mListener = listener;
	}

	public void prepareFeaturedGames() {
		if (mListener != null) mListener.onFeaturedGamesReady();
	}

	public void showFeaturedGames() {
		show(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void showBanner(FrameLayout.LayoutParams params) {
		show(params);
	}

	public void hide() {
		setVisibility(GONE);
	}

	public void freeMemory() {
		if (getParent() != null) ((ViewGroup)getParent()).removeView(this);
	}

	private void show(FrameLayout.LayoutParams params) {
		freeMemory();
		setVisibility(VISIBLE);
		mActivity.addContentView(this, params);
	}
}
