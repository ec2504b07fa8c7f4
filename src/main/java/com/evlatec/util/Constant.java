/*
 * Holds static state shared across pages: screen size, sid, the camera held by the flashlight, and
 * the city used by the weather widget. It also has stateless helpers. One draws distinct random
 * numbers. One reports a daily-task step with an HTTP GET through NetworkUtil. Two turn a bitmap
 * into Base64 PNG text and back.
 */
package com.evlatec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Values shared between pages, and small helpers for the daily tasks and the guide icons.
 */
public class Constant {

	public static int screenWidth;
	public static int screenHeight;
	public static String sid;
	// The camera kept open while the flashlight is on.
	public static Camera mCamera;
	// The city of the device's location, read by the weather widget.
	public static String CITY;

	public static String getCITY() {
		return CITY;
	}

	public static void setCITY(String city) {
		CITY = city;
	}

	/**
	 * Returns n distinct random ints from min (inclusive) to max (exclusive).
	 */
	public static int[] randomCommon(int min, int max, int n) {
		// Lists every value in the range, shuffles it, and keeps the first n. Memory therefore
		// grows with max - min, not with n.
		List<Integer> all = new ArrayList<Integer>();
		for (int i = min; i < max; i++) {
			all.add(i);
		}
		Collections.shuffle(all);
		int[] result = new int[n];
		// For example, min 0, max 5 and n 3 give three different values from 0 to 4. An n larger
		// than max - min makes all.get throw IndexOutOfBoundsException, and a negative n throws
		// before this loop.
		for (int i = 0; i < n; i++) {
			result[i] = all.get(i);
		}
		return result;
	}

	/**
	 * Reports one step of a daily task for the signed-in user to the task service.
	 */
	public static void updateTaskNum(Context context, String action) {
		// An empty userId is sent when nobody is signed in.
		String userId = context.getSharedPreferences("mylauncher", Context.MODE_PRIVATE).getString("userId", "");
		// action and userId go into the query string exactly as given.
		NetworkUtil.httpGet("http://m.launcher.example/api/task/?action=" + action + "&userId=" + userId);
	}

	public static String convertBitmapToString(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect, and the round trip through
		// convertStringToIcon keeps every pixel.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// Base64.DEFAULT adds line breaks. Base64.decode with the same flag accepts them.
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	public static Bitmap convertStringToIcon(String str) {
		if (str == null) {
			return null;
		}
		// Text that is not valid Base64 makes decode throw IllegalArgumentException.
		byte[] bytes = Base64.decode(str, Base64.DEFAULT);
		// Returns null when the bytes are not an image that BitmapFactory can read.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
