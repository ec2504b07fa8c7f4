/*
 * Keeps the application instance in a static field, so code without a Context of its own can get
 * one through getContext.
 */
package com.b5m.mylauncher;

import android.app.Application;
import android.content.Context;

/**
 * The application. Its context is kept for the helpers that have no other one (NetworkUtil);
 * it is set in attachBaseContext, before any provider or activity is created.
 */
public class LauncherApplication extends Application {

	private static Context sContext;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		sContext = this;
	}

	/**
	 * Returns null until attachBaseContext has run.
	 */
	public static Context getContext() {
		return sContext;
	}
}
