package com.evlatec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared steps for the tests: waiting on the app's worker threads, the stand-in's outbox. */
public class AppTestSupport {

	/** Runs the main looper until the condition holds, failing after 15 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for a toast with the given text. */
	public static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static void waitForToast(int resId) {
		waitForToast(context().getString(resId));
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The stand-in's outbox: what a person would read off the captcha and the SMS, and the events. */
	public static JSONObject outbox() throws Exception {
		try (InputStream in = new URL("http://127.0.0.1/stub/outbox").openStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	/** Starts the activity the given one started last, as the system would. */
	public static <T extends Activity> T startNext(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getName() + " to start, got " + next);
		}
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** A horizontal fling by dx pixels over 50 ms, sent to the view's activity. */
	public static void fling(Activity activity, float dx, float dy) {
		long t = 1000;
		float x = 400, y = 400;
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					x + dx * i / 5, y + dy * i / 5, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
	}
}
