/*
 * Drives the quick-switch page against Robolectric's shadowed WiFi, Bluetooth, audio, telephony,
 * settings and activity managers. Each test checks that a tile shows the device state and that a
 * tap changes it. Settings.System values are read back with a -1 default, so an unwritten setting
 * fails the check. Tile state is seen through icon resource ids and text, and a new activity shows
 * what earlier taps stored. The memory cleaner, which kills background processes and closes
 * itself, is covered last.
 */
package com.evlatec.ui;

import static com.evlatec.AppTestSupport.click;
import static com.evlatec.AppTestSupport.context;
import static com.evlatec.AppTestSupport.icon;
import static com.evlatec.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.b5m.mylauncher.R;
import com.evlatec.util.Constant;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SwitchTest {

	/**
	 * These are instance fields, so each test gets them from a fresh Robolectric environment.
	 */
	private final WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
	private final AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
	private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

	static int setting(String name) {
		return Settings.System.getInt(context().getContentResolver(), name, -1);
	}

	static SwitchActivity open() {
		return Robolectric.buildActivity(SwitchActivity.class).setup().get();
	}

	@Test
	public void tilesShowTheDeviceAndTapsChangeIt() {
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(bluetooth).setEnabled(true);
		Settings.System.putInt(context().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		SwitchActivity s = open();
		assertEquals(R.drawable.switch_bluetooth_on, icon(s, R.id.bluetooth_btn));
		assertEquals(R.drawable.switch_air_on, icon(s, R.id.airplane_btn));
		// The WiFi name fills in after a delay, so the main looper is moved forward 5 seconds
		// before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("Home", text(s, R.id.wifi_txt));

		// Each tap flips the device state and updates the icon within the same click.
		click(s, R.id.wifi_layout);
		assertFalse(wifi.isWifiEnabled());
		assertEquals(R.drawable.switch_wifi_off, icon(s, R.id.wifi_btn));
		click(s, R.id.bluetooth_layout);
		assertFalse(bluetooth.isEnabled());
		assertEquals(R.drawable.switch_bluetooth_off, icon(s, R.id.bluetooth_btn));
		click(s, R.id.rotate_layout);
		assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
		assertEquals(R.drawable.switch_rotate_on, icon(s, R.id.rotate_btn));
		// The first flashlight tap opens the shared camera in Constant with torch mode. The second
		// tap releases it and sets the field to null.
		click(s, R.id.flashlight_layout);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Constant.mCamera.getParameters().getFlashMode());
		assertEquals(R.drawable.switch_flashlight_on, icon(s, R.id.flashlight_btn));
		click(s, R.id.flashlight_layout);
		assertNull(Constant.mCamera);
		assertEquals(R.drawable.switch_flashlight_off, icon(s, R.id.flashlight_btn));

		// Turning WiFi and Bluetooth back on first shows that power saving switches them off,
		// instead of finding them already off.
		wifi.setWifiEnabled(true);
		shadowOf(bluetooth).setEnabled(true);
		// Power saving also sets the ringer to silent and brightness to 30, then confirms with a
		// toast.
		click(s, R.id.savepower_layout);
		assertFalse(wifi.isWifiEnabled() || bluetooth.isEnabled());
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(30, setting(Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(context().getString(R.string.power_save_opened), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aWifiNameThatIsNotUtf8ShowsWhole() {
		wifi.setWifiEnabled(true);
		// not UTF-8: getSSID gives its hex, unquoted
		shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(new byte[] {(byte) 0xc0, (byte) 0xff, (byte) 0xee}).build());
		SwitchActivity s = open();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The unquoted hex name must appear whole, not shortened at either end.
		assertEquals("c0ffee", text(s, R.id.wifi_txt));
	}

	@Test
	public void cyclingTilesStepThroughTheirModesAndShowThemAgainOnTheNextStart() {
		SwitchActivity s = open();
		int[] ringer = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
		int[] ringerText = {R.string.ring, R.string.vibrate, R.string.silent};
		// From a fresh start the ringer cycles normal, vibrate, silent, and each tap also updates
		// the label.
		for (int i = 0; i < 3; i++) {
			click(s, R.id.scenemode_layout);
			assertEquals(ringer[i], audio.getRingerMode());
			assertEquals(context().getString(ringerText[i]), text(s, R.id.scenemode_txt));
		}
		// Brightness goes to automatic first, then to manual levels 30, 120 and 250 in turn.
		click(s, R.id.screenlight_layout);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
		for (int level : new int[] {30, 120, 250}) {
			click(s, R.id.screenlight_layout);
			assertEquals(level, setting(Settings.System.SCREEN_BRIGHTNESS));
		}
		assertEquals(R.drawable.switch_high_light, icon(s, R.id.screenlight_btn));
		// The timeout steps through six values and wraps. The seventh tap gives 15000 again and
		// the eighth gives 30000, which shows the 30 s icon.
		for (int t : new int[] {15000, 30000, 60000, 120000, 300000, 600000, 15000, 30000}) {
			click(s, R.id.timeout_layout);
			assertEquals(t, setting(Settings.System.SCREEN_OFF_TIMEOUT));
		}
		assertEquals(R.drawable.switch_timeout_30s, icon(s, R.id.timeout_btn));

		// One more tap wraps the ringer from silent to normal and brightness from 250 back to
		// automatic. The new activity must show those stored states.
		click(s, R.id.scenemode_layout);
		click(s, R.id.screenlight_layout);
		SwitchActivity next = open();
		assertEquals(context().getString(R.string.ring), text(next, R.id.scenemode_txt));
		assertEquals(R.drawable.switch_auto_light, icon(next, R.id.screenlight_btn));
		assertEquals(R.drawable.switch_timeout_30s, icon(next, R.id.timeout_btn));
	}

	@Test
	public void mobileDataTogglesOnlyWithAReadySim() {
		TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		// With a ready SIM the tile starts on, and a tap turns it off.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		SwitchActivity s = open();
		assertEquals(R.drawable.switch_mobiledata_on, icon(s, R.id.mobiledata_btn));
		click(s, R.id.mobiledata_layout);
		assertEquals(R.drawable.switch_mobiledata_off, icon(s, R.id.mobiledata_btn));

		// Without a SIM the tile shows off, and a tap changes nothing.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		s = open();
		assertEquals(R.drawable.switch_mobiledata_off, icon(s, R.id.mobiledata_btn));
		click(s, R.id.mobiledata_layout);
		assertEquals(R.drawable.switch_mobiledata_off, icon(s, R.id.mobiledata_btn));
	}

	@Test
	public void systemScreensOpenAndRebootAndShutdownAskFirst() {
		SwitchActivity s = open();
		int[] ids = {R.id.airplane_layout, R.id.gps_layout, R.id.app_btn, R.id.settings_btn};
		// Airplane mode opens the general settings screen, not a screen of its own.
		String[] actions = {Settings.ACTION_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				Settings.ACTION_APPLICATION_SETTINGS, Settings.ACTION_SETTINGS};
		for (int i = 0; i < ids.length; i++) {
			click(s, ids[i]);
			assertEquals(actions[i], shadowOf(s).getNextStartedActivity().getAction());
		}
		int[] rows = {R.id.reboot_layout, R.id.shutdown_layout};
		int[] messages = {R.string.reboot_confirm, R.string.shutdown_confirm};
		for (int i = 0; i < 2; i++) {
			click(s, rows[i]);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(context().getString(messages[i]), shadowOf(dialog).getMessage().toString());
			// The negative button dismisses without acting. Idling the main looper lets the
			// dismissal finish before isShowing is read.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void memoryCleanKillsBackgroundProcessesAndTellsHowMany() {
		ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
		int[] importance = {RunningAppProcessInfo.IMPORTANCE_FOREGROUND, RunningAppProcessInfo.IMPORTANCE_VISIBLE,
				RunningAppProcessInfo.IMPORTANCE_SERVICE, RunningAppProcessInfo.IMPORTANCE_CACHED};
		List<RunningAppProcessInfo> processes = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			// p0 to p2 each run one package, and p3 runs two, p3 and p4; importance goes from
			// foreground down to cached.
			processes.add(new RunningAppProcessInfo("p" + i, i + 1, i < 3 ? new String[] {"p" + i} : new String[] {"p3", "p4"}));
			processes.get(i).importance = importance[i];
		}
		shadowOf(am).setProcesses(processes);
		CleanMemoryActivity clean = Robolectric.buildActivity(CleanMemoryActivity.class).setup().get();
		// Looper time is moved forward so the delayed clean and its toast take place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The count 3 matches the packages of the service and cached processes, p2, p3 and p4,
		// while the foreground and visible processes are spared.
		assertEquals(context().getString(R.string.clean_memory_toast, 3, 0L), ShadowToast.getTextOfLatestToast());
		// The shadow keeps the last package killed, and p4 is the cached process's second package.
		assertEquals("p4", shadowOf(am).getBackgroundPackage());
		// After one more second the page finishes itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(clean.isFinishing());
	}
}
