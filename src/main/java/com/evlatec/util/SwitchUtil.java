/*
 * Static helpers that read and change device settings for quick-toggle controls. Most features
 * come as a pair: a check method returns the current state as a boolean or an int index, and a
 * toggle method writes the next state through the matching system service, the Settings provider
 * or an opened Camera. Some index schemes are shared between a getter and a setter, such as the
 * six screen-timeout slots, so callers must use the same numbering for both. Whether a write to
 * system or secure settings works depends on the permissions the app holds.
 */
package com.evlatec.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

public class SwitchUtil {
	
	private static final String TAG = "[mylauncher][SwitchUtil]";
	/**
	 * Replaced on every toggleAudio call; it holds only the manager fetched most recently.
	 */
	private static AudioManager mAudioManager;
	
	/**
	 * Reports only whether the Wi-Fi radio is enabled, not whether a network is joined.
	 */
	public static boolean checkWifi(Context context) {
		WifiManager mWm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return mWm.isWifiEnabled();
	}
	
	/**
	 * Returns true when it asked Wi-Fi to turn on and false when it asked it to turn off; the
	 * result reflects the request, not whether setWifiEnabled succeeded.
	 */
	public static boolean toggleWifi(Context context) {
		
		boolean flag = false;
		WifiManager mWm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		Log.d(TAG, "toggleWifi() : mWm.isWifiEnabled() = " + mWm.isWifiEnabled());
		if (!mWm.isWifiEnabled()) {
			mWm.setWifiEnabled(true);
			flag = true;
		} else {
			mWm.setWifiEnabled(false);
		}
		return flag;
	}
	
	/**
	 * Maps a brightness preset index: 0 switches to automatic brightness, 1 switches to manual and
	 * sets a low level, 2 and 3 set 120 and 250 without changing the mode, and any other index
	 * does nothing. For index 1, 255 * 0.118 = 30.09, which the cast truncates to 30.
	 */
	public static void setLight(Context context, int index) {
		Log.d(TAG, "setLight() : type = " + index);
		if (index == 0) {
			SwitchUtil.setScreenMode(context, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}else if (index == 1) {
			SwitchUtil.setScreenMode(context, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			SwitchUtil.setScreenBrightness(context, (int)(255 * 0.118));
		}else if (index == 2) {
			SwitchUtil.setScreenBrightness(context, 120);
		}else if (index == 3) {
			SwitchUtil.setScreenBrightness(context, 250);
		}
	}
	
	public static int getScreenMode(Context context) {
		// An unreadable setting reads as manual.
		int screenMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
		try {
			screenMode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Exception e) {
		}
		return screenMode;
	}
	
	/**
	 * An unreadable setting reads as 255.
	 */
	public static int getScreenBrightness(Context context) {
		int screenBrightness = 255;
		try {
			screenBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
		}
		return screenBrightness;
	}

	/**
	 * Failures, such as a missing permission to write settings, are printed and swallowed, so the
	 * caller gets no signal.
	 */
	public static void setScreenMode(Context context, int mode) {
		try {
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles errors the same way as setScreenMode; the value is written as given, with no
	 * clamping.
	 */
	public static void setScreenBrightness(Context context, int brightness) {
		try {
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the screen-off timeout in milliseconds to an index from 0 to 5 (15 s, 30 s, 1 min, 2
	 * min, 5 min, 10 min), the reverse of toggleScreenTimeOut. Any other timeout and a missing
	 * setting both give 0, so a result of 0 does not tell 15 s apart from an unknown value.
	 */
	public static int checkScreenTimeOut(Context context) {
		int index = 0;
		try {
			long timeout = Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT);
			if (timeout == 15000) {
				index = 0;
			} else if (timeout == 30000) {
				index = 1;
			} else if (timeout == 60000) {
				index = 2;
			} else if (timeout == 120000) {
				index = 3;
			} else if (timeout == 300000) {
				index = 4;
			} else if (timeout == 600000) {
				index = 5;
			} else {
				index = 0;
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return index;
	}

	/**
	 * Writes the timeout for an index from the same six-slot table; for example, index 3 writes
	 * 120000 ms, and an index outside 0 to 5 falls back to 15000. A write failure here is not
	 * caught and reaches the caller.
	 */
	public static void toggleScreenTimeOut(Context context, int index) {
		int timeout = 15000;
		if (index == 0) {
			timeout = 15000;
		} else if (index == 1) {
			timeout = 30000;
		} else if (index == 2) {
			timeout = 60000;
		} else if (index == 3) {
			timeout = 120000;
		} else if (index == 4) {
			timeout = 300000;
		} else if (index == 5) {
			timeout = 600000;
		} else {
			timeout = 15000;
		}
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
	}
	
	/**
	 * True only when the SIM state is READY; absent, unknown, network-locked, PIN- or PUK-required
	 * and any other state give false. This reflects the SIM, not whether mobile data is on.
	 */
	public static boolean checkMobileState(Context context) {
		
		boolean state = false;
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		switch (tm.getSimState()) {
			case TelephonyManager.SIM_STATE_ABSENT:
				state = false;
				break;
			case TelephonyManager.SIM_STATE_READY:
				state = true;
				break;
			case TelephonyManager.SIM_STATE_UNKNOWN:
				state = false;
				break;
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				state = false;
			default:
				break;
		}
		return state;
	}
	
	/**
	 * True when the active network is connected or connecting, whatever its type, so Wi-Fi counts
	 * as well; false when there is no active network.
	 */
	public static boolean checkMobileConnect(Context context) {
		
		boolean state = false;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting())
		{
			state = true;
		}
		return state;
	}
	
	/**
	 * If the reflected method is absent or the invocation throws, the error is only printed and
	 * the method returns normally with nothing changed.
	 */
	public static void toggleMobileData(Context context, boolean state) {

		try {
            final ConnectivityManager conman = (ConnectivityManager)context.
            		getSystemService(Context.CONNECTIVITY_SERVICE);
            // hidden API, reached through reflection
            Method setMobileDataEnabledMethod = conman.getClass().
            		getMethod("setMobileDataEnabled", boolean.class);
            setMobileDataEnabledMethod.invoke(conman, state);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Index 0 sets normal ringing with vibration on for ringer and notifications, 1 sets
	 * vibrate-only with vibration on, and 2 sets silent with vibration off; any other index leaves
	 * the settings unchanged.
	 */
	public static void toggleAudio(Context context, int index) {
		Log.d(TAG, "toggleAudio() : type = " + index);
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if (index == 0) {
			mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, 
					AudioManager.VIBRATE_SETTING_ON);
			mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, 
					AudioManager.VIBRATE_SETTING_ON);
		} else if (index == 1) {
			mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, 
					AudioManager.VIBRATE_SETTING_ON);
			mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, 
					AudioManager.VIBRATE_SETTING_ON);
		}	else if (index == 2) {
			mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, 
					AudioManager.VIBRATE_SETTING_OFF);
			mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, 
					AudioManager.VIBRATE_SETTING_OFF);
		}
	}
	
	/**
	 * Returns 1 when auto-rotate is on, and 0 when it is off or the setting is missing.
	 */
	public static int checkAutoRotate(Context context) {
		int flag = android.provider.Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
		return flag;	
	}
	
	/**
	 * Expects the current state and writes its opposite: (0 + 1) % 2 = 1 turns rotation on, and (1
	 * + 1) % 2 = 0 turns it off, so passing in checkAutoRotate's result flips the setting.
	 */
	public static void toggleAutoRotate(Context context, int state) {
		int flag = (state + 1) % 2;
		android.provider.Settings.System.putInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, flag);
	}
	
	/**
	 * The caller owns the opened Camera. Flips between torch and off and returns 1 when the torch
	 * was turned on; a camera without a flash unit returns 0.
	 */
	public static int toggleFlashLight(Context context, Camera camera) {
		
		int flag = 0;
		Camera.Parameters parameters = camera.getParameters();
		String flashMode =  parameters.getFlashMode();
		Log.d(TAG, "toggleFlashLight() : state = " + flashMode);
		if (flashMode == null) { // no flash unit: the torch stays off
			return flag;
		}
		// Any mode other than torch, including off or auto, switches to torch.
		if (flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH)) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
			flag = 0;
		} else {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(parameters);
			flag = 1;
		}
		return flag;
	}
	
	/**
	 * Returns 1 when airplane mode is on, and 0 when it is off or the setting is missing.
	 */
	public static int checkAirPlane(Context context) {
		int flag = android.provider.Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);
		return flag;
	}
	
	
	/**
	 * Reads the flag, flips it with (flag + 1) % 2, writes it back, then broadcasts
	 * ACTION_AIRPLANE_MODE_CHANGED with a boolean state extra so listeners see the new value.
	 * Returns the new flag; for example, 0 becomes 1.
	 */
	public static int toggleAirPlane(Context context) {
		int flag = android.provider.Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);
		flag = (flag + 1) % 2;
		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, flag);
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", flag == 1);
		context.sendBroadcast(intent);
		return flag;
	}
	
	public static boolean checkGPS(Context context) {
		boolean enable = Settings.Secure.isLocationProviderEnabled(
		    context.getContentResolver(),
		    LocationManager.GPS_PROVIDER);
		return enable;
	}
	
	
	/**
	 * Flips the GPS provider through the secure setting and returns the requested new state: true
	 * when it asked for the provider to be enabled.
	 */
	public static boolean toggleGPS(Context context) {
		
		boolean flag = false;
		boolean enable = Settings.Secure.isLocationProviderEnabled(context.getContentResolver(),
                LocationManager.GPS_PROVIDER);
		Log.d(TAG, "toggleGPS() : enable = " + enable);
		if (enable) {
			Settings.Secure.setLocationProviderEnabled(context.getContentResolver(),
					LocationManager.GPS_PROVIDER, false);
			flag = false;
		} else {
			Settings.Secure.setLocationProviderEnabled(context.getContentResolver(),
					LocationManager.GPS_PROVIDER, true);
			flag = true;
		}
		return flag;
	}
	
	/**
	 * False both when the device has no Bluetooth adapter and when the adapter is off.
	 */
	public static boolean checkBlueTooth(Context context) {
		
		boolean enable = false;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null 
				&& mBluetoothAdapter.isEnabled()) {
			enable = true;
		}
		return enable;
	}
	
	/**
	 * Returns true only when it asked the adapter to enable; a disable request, or a device with
	 * no adapter, gives false. enable and disable start asynchronous changes, so a check made
	 * right afterwards may still see the old state.
	 */
	public static boolean toggleBlueTooth(Context context) {
		
		boolean flag = false;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
        	if (mBluetoothAdapter.isEnabled()) {
        		mBluetoothAdapter.disable();       
        		flag = false;
        	} else {
        		mBluetoothAdapter.enable();
        		flag = true;
        	}
        }
        return flag;
	}

}
