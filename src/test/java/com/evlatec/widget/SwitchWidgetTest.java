/*
 * Robolectric tests of SwitchWidget, run with AppTestSupport.WidgetHost as a shadow. addWidget
 * binds widget id 7 and delivers an update broadcast so the provider builds its views. tap clicks
 * a view in what the AppWidgetManager shadow shows for id 7, and icon reads the resource id behind
 * an ImageView's drawable. Every broadcast and tap is followed by idling the main looper, so
 * queued work has run before anything is asserted. Each tap is checked twice: on the device
 * setting it switched and on the icon the widget then shows.
 */
package com.evlatec.widget;

import static com.evlatec.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import com.b5m.mylauncher.R;
import com.evlatec.AppTestSupport;
import com.evlatec.ui.SwitchActivity;
import com.evlatec.util.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.WidgetHost.class)
public class SwitchWidgetTest {

	private final AppWidgetManager manager = AppWidgetManager.getInstance(context());
	private final WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
	private final AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);

	private void addWidget() {
		ComponentName provider = new ComponentName(context(), SwitchWidget.class);
		// Id 7 must be bound to this provider before the update, or the manager holds no view for
		// it.
		shadowOf(manager).bindAppWidgetId(7, provider);
		// The update intent carries id 7 in EXTRA_APPWIDGET_IDS, so the provider updates that
		// widget.
		new SwitchWidget().onReceive(context(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(Intent intent) {
		context().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int icon(int id) {
		ImageView view = shadowOf(manager).getViewFor(7).findViewById(id);
		// The icon is compared by the drawable resource it was made from.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private void tap(int id) {
		shadowOf(manager).getViewFor(7).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void widgetButtonsSwitchTheDeviceAndItsIcons() {
		// The device state is set before the widget is added, so the first icons show wifi_on and
		// sound_vibrate.
		wifi.setWifiEnabled(true);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		addWidget();
		shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true); // a full update replaces all the widget's views
		assertEquals(R.drawable.wifi_on, icon(R.id.wifi_btn));
		assertEquals(R.drawable.sound_vibrate, icon(R.id.sound_btn));

		tap(R.id.wifi_btn);
		assertFalse(wifi.isWifiEnabled());
		assertEquals(R.drawable.wifi_off, icon(R.id.wifi_btn));
		tap(R.id.sound_btn);
		// From vibrate, the sound button moves to silent.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(R.drawable.sound_silent, icon(R.id.sound_btn));
		tap(R.id.light_btn);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
				Settings.System.getInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
		assertEquals(R.drawable.light_auto, icon(R.id.light_btn));
		tap(R.id.flashlight_btn);
		// While the torch is on, Constant.mCamera holds the open camera in torch mode. The second
		// tap releases it and leaves the field null.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Constant.mCamera.getParameters().getFlashMode());
		assertEquals(R.drawable.flashlight_on, icon(R.id.flashlight_btn));
		tap(R.id.flashlight_btn);
		assertNull(Constant.mCamera);
		assertEquals(R.drawable.flashlight_off, icon(R.id.flashlight_btn));
		tap(R.id.mobile_btn);
		assertEquals(R.drawable.mobile_off, icon(R.id.mobile_btn));
		tap(R.id.more_btn);
		// The more button starts SwitchActivity through the application context, so the intent is
		// looked for on the application.
		Intent more = shadowOf((Application) context()).getNextStartedActivity();
		assertEquals(SwitchActivity.class.getName(), more.getComponent().getClassName());
	}

	@Test
	public void torchTapOnACameraWithoutFlashLeavesItOff() {
		addWidget();
		// The widget uses the camera already held in Constant.mCamera, here one whose parameters
		// have no flash-mode.
		Constant.mCamera = Camera.open();
		Camera.Parameters noFlash = Constant.mCamera.getParameters();
		noFlash.remove("flash-mode");
		Constant.mCamera.setParameters(noFlash);
		tap(R.id.flashlight_btn);
		// When the flash mode cannot be set, the camera is dropped and the icon stays
		// flashlight_off.
		assertNull(Constant.mCamera);
		assertEquals(R.drawable.flashlight_off, icon(R.id.flashlight_btn));
	}

	@Test
	public void systemChangesRefreshTheIconsAndTheStoredSceneMode() {
		wifi.setWifiEnabled(true);
		addWidget();
		wifi.setWifiEnabled(false);
		// A connectivity broadcast makes the widget read Wi-Fi and mobile data again: wifi_off,
		// mobile_on.
		send(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		assertEquals(R.drawable.wifi_off, icon(R.id.wifi_btn));
		assertEquals(R.drawable.mobile_on, icon(R.id.mobile_btn));

		int[] modes = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
		int[] icons = {R.drawable.sound_ring, R.drawable.sound_vibrate, R.drawable.sound_silent};
		// A broadcast first makes the icon follow each mode, then a tap moves to the next mode.
		// The cycle is normal to vibrate to silent and back to normal: at i = 2 the tap goes from
		// modes[2] to modes[0].
		for (int i = 0; i < 3; i++) {
			audio.setRingerMode(modes[i]);
			send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
			assertEquals(icons[i], icon(R.id.sound_btn));
			tap(R.id.sound_btn);
			assertEquals(modes[(i + 1) % 3], audio.getRingerMode());
			assertEquals(icons[(i + 1) % 3], icon(R.id.sound_btn));
		}
	}
}
