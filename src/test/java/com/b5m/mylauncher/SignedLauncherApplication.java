/*
 * Subclasses LauncherApplication so tests run with a package that has a signing certificate. Apart
 * from that, it behaves as the app does.
 */
package com.b5m.mylauncher;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * The app as a device installs it: an installed package always has a signing certificate, which
 * NetworkUtil sends with each request; Robolectric's package has none until it is given one.
 * robolectric.properties names this class.
 */
public class SignedLauncherApplication extends LauncherApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		// Changes what getPackageInfo returns for the app's own package from then on. Doing it in
		// onCreate makes the change visible before any activity runs.
		shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
				new Signature[] { new Signature("3082") };
	}
}
