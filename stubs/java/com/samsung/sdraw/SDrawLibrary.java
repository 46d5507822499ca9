package com.samsung.sdraw;

import android.os.Build;

/**
 * Stand-in for the S Pen SDK's SDrawLibrary: the device check, true on a samsung device.
 */
public class SDrawLibrary {

	public static boolean isSupportedModel() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
