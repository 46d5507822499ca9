/*
 * Calls onConnect(RESULT_FAILED) on the activity before connect returns, so the app sees the
 * failure at once. Apart from the two counters, every other call does nothing.
 */
package jp.noahapps.sdk;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the Noah ad service, which can't be reached here: it never connects, answers
 * every connect with a failed onConnect, and counts what it was asked.
 */
public class Noah {

	public static final int RESULT_FAILED = 901;

	public interface Application {
		void onConnect(int result);
		void onCommit(int status, String reward_id);
		void on15minutes();
		void onPurchased(int result, List<String> goods_list);
		void onDelete(int result);
		void onGetPoint(int result, int to_point);
		void onUsedPoint(int result, int to_point);
		void onGUID(int result);
		void onBannerView(int result, View view);
		void onRewardView(int result, View view);
		void onReview(int result);
		void onBanner(int result);
	}

	public static int connects = 0;
	public static int commits = 0;

	public static void setDebugMode(boolean debug) {
	}

	public static void connect(Activity activity, String appId, String secretKey, int mode) {
		connects++;
		((Application)activity).onConnect(RESULT_FAILED);
	}

	public static boolean isConnect() {
		return false;
	}

	public static void commit(String actionId) {
		commits++;
	}

	public static void onPause() {
	}

	public static void closeBanner() {
	}

	public static boolean getBannerFlag() {
		return false;
	}

	public static void setBannerEffect(int effect) {
	}

	public static void getBannerView(int position) {
	}
}
