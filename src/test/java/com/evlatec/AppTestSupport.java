package com.evlatec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** Shared steps for the tests: waiting on the app's worker threads, the stand-ins, the app's views and preferences. */
public class AppTestSupport {

	/** Runs the main looper until the condition holds, failing after 15 s. */
	public static void waitFor(BooleanSupplier condition) {
		// The condition is checked before the deadline on every round. A condition that becomes
		// true just at the end still passes.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling first lets results posted from worker threads reach the main thread before
			// the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws AssertionError, which ends the loop.
				fail("timed out waiting");
			}
			try {
				// Pauses 20 ms per round, so a timeout spans about 750 rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for a toast with the given text. */
	public static void waitForToast(String text) {
		// Only the newest toast counts. Callers that expect the same text twice reset ShadowToast
		// first, as AccountTest.expectToast does.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static void waitForToast(int resId) {
		waitForToast(context().getString(resId));
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's "mylauncher" preferences, where LoginActivity stores the account. */
	public static SharedPreferences prefs() {
		return context().getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
	}

	/** A stand-in's JSON answer to a GET of the path (all stand-ins answer on 127.0.0.1). */
	public static JSONObject stub(String path) {
		// Reads the whole body using the \A delimiter. An empty body makes next throw, and every
		// failure, HTTP or JSON, comes out as a RuntimeException.
		try (InputStream in = new URL("http://127.0.0.1" + path).openStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The stand-in's outbox: what a person would read off the captcha and the SMS, and the events. */
	public static JSONObject outbox() {
		return stub("/stub/outbox");
	}

	/** The last BI event the collector got with the given fields (name, value, name, value ...), or null. */
	public static JSONObject lastBi(String... fields) {
		try {
			JSONArray bi = outbox().getJSONArray("bi");
			// Scans from the newest event backwards, so the most recent match wins.
			for (int i = bi.length() - 1; i >= 0; i--) {
				JSONObject e = bi.getJSONObject(i);
				boolean all = true;
				for (int k = 0; k < fields.length; k += 2) {
					// Values are compared as String.valueOf, so "1001" matches 1001 whether it is
					// stored as a number or a string. A missing field reads as "null". An odd
					// number of arguments throws ArrayIndexOutOfBoundsException.
					all &= fields[k + 1].equals(String.valueOf(e.opt(fields[k])));
				}
				if (all) {
					return e;
				}
			}
			return null;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** Registers a fresh account with the user centre stand-in, stores it as LoginActivity does; returns its userId. */
	public static String signIn() throws Exception {
		// floorMod keeps the nine digits non-negative. A nanoTime ending in 123456789 gives the
		// mobile 17123456789 and the device t17123456789.
		String mobile = String.format("17%09d", Math.floorMod(System.nanoTime(), 1000000000L)), device = "t" + mobile;
		// Requesting the captcha image makes the server record its code in the outbox under this
		// device.
		stub("/sys/image/validate.htm?equipmentId=" + device);
		String captcha = outbox().getJSONObject("captcha").getString(device);
		stub("/user/info/mobile/sendMsgByImageCode.htm?mobile=" + mobile + "&code=" + captcha + "&equipmentId=" + device);
		String sms = outbox().getJSONObject("sms").getString(mobile);
		// The registration uses a fixed password hash. The "data" of the answer is the new userId.
		String user = stub("/user/info/data/register2.htm?mobile=" + mobile
				+ "&password=e14fcd72fc01736928c70c08a0328de5&mobileCode=" + sms).getString("data");
		// commit writes synchronously, so the app sees the account as soon as this returns.
		prefs().edit().putString("account", mobile).putString("userId", user).commit();
		return user;
	}

	/** The task service's count today of task t (1..6) for the user. */
	public static int taskNum(String user, int t) {
		try {
			// Task numbers are keys of "data" written as strings, "1" to "6".
			return stub("/api/task?action=info&userId=" + user).getJSONObject("data").getJSONObject("" + t).getInt("num");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** Asserts that the activity started the given one last and returns its intent. */
	public static Intent next(Activity from, Class<?> type) {
		// getNextStartedActivity removes the intent it returns, so each call sees the following
		// start.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getName() + " to start, got " + next);
		}
		return next;
	}

	/** Starts the activity the given one started last, as the system would. */
	public static <T extends Activity> T startNext(Activity from, Class<T> type) {
		// The intent that was captured, extras included, is the one the new activity receives.
		return Robolectric.buildActivity(type, next(from, type)).setup().get();
	}

	/** A horizontal fling by dx pixels over 50 ms, sent to the view's activity. */
	public static void fling(Activity activity, float dx, float dy) {
		// Sends a down event, five moves 10 ms apart and an up event at 50 ms. With dx 300 the
		// moves land 60, 120, 180, 240 and 300 px from the start.
		long t = 1000;
		float x = 400, y = 400;
		// dispatchTouchEvent gives the views the first chance at the events. Only the ones they do
		// not consume reach the activity's onTouchEvent.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					x + dx * i / 5, y + dy * i / 5, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// Runs the click listener synchronously. An id missing from the layout throws
		// NullPointerException.
		view.performClick();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The drawable resource an ImageView shows. */
	public static int icon(Activity activity, int id) {
		// Works only for a drawable that was made from a resource.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Robolectric's manager drops updates sent by provider and partial updates; a home screen applies them to the
	 * provider's widgets, a partial one onto the views it shows.
	 */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Applies a provider-wide update to every id that provider has.
			updateAppWidget(getAppWidgetIds(provider), views);
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
			for (int id : ids) {
				if (getViewFor(id) == null) {
					updateAppWidget(id, views); // a widget that shows nothing yet takes them whole, as the widget service does
				} else {
					// reapply runs only the actions carried by these views on the view already
					// shown, and leaves everything else untouched.
					views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
				}
			}
		}
	}
}
