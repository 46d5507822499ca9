/*
 * Application subclass whose onCreate adds nothing to the superclass's.
 */
package com.calvotor.jetsetradio;

import android.app.Application;

public class JetsetradioApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
}
