/*
 * Launcher is the home-screen activity, and it keeps its running instance in a static field so
 * other code can finish it through finishLauncher. onCreate builds a gesture detector, and
 * onTouchEvent feeds it every touch that reaches the activity. A fast rightward fling starts
 * LeftPageActivity. onDestroy clears the static field.
 */
package com.b5m.mylauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.evlatec.ui.LeftPageActivity;

/**
 * The home screen: it shows the wallpaper (its theme) and opens the left page, the guide page and
 * the function page, on a left-to-right fling.
 */
public class Launcher extends Activity {

	/**
	 * Set in onCreate and read by finishLauncher. onDestroy clears it only when it still points at
	 * the instance being destroyed, so a newer Launcher that was created before an older one is
	 * destroyed stays reachable.
	 */
	private static Launcher sLauncher;
	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sLauncher = this;
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The reverse of the fling that closes LeftPageActivity.
				if (velocityX >= 1500 && Math.abs(velocityX) > Math.abs(velocityY)) {
					// This is reached only at 1500 px/s or more to the right, and only when the
					// fling is faster horizontally than vertically. For example, 300 px in 50 ms
					// is about 6000 px/s, which opens the page.
					startActivity(new Intent(Launcher.this, LeftPageActivity.class));
				}
				// The fling counts as handled whether or not a page was opened.
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (sLauncher == this) {
			sLauncher = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Finishes the running home screen, if there is one.
	 */
	public static void finishLauncher() {
		// Does nothing when no Launcher is alive, or when the last one has been destroyed.
		if (sLauncher != null) {
			sLauncher.finish();
		}
	}
}
