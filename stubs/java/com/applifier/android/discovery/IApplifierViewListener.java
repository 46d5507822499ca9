package com.applifier.android.discovery;

/**
 * Stand-in for the Applifier ad service's listener: told when a view is ready to show.
 */
public interface IApplifierViewListener {
	void onFeaturedGamesReady();
	void onInterstitialReady();
	void onCustomInterstitialReady();
	void onBannerReady();
	void onAnimatedReady();
}
