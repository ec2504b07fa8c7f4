/*
 * A quick-settings panel that shows one tile per device setting and repaints each tile from
 * current state. The tiles are wifi, mobile data, flashlight, ring mode, auto-rotate, airplane,
 * brightness, screen timeout, GPS, bluetooth, power saving, reboot and shutdown, plus app and
 * settings buttons. onCreate inflates the layout, opens the "mylauncher" preferences and binds the
 * views; every onResume runs checkStates, which reads state through SwitchUtil, the shared
 * Constant.mCamera or stored indices; onClick dispatches taps by view id. The ring mode,
 * brightness and timeout tiles cycle, and each stores in preferences the index of the next setting
 * to apply, so their check methods step back one to show the current one. Once wifi is on, message
 * 0 is posted to mHandler with a 5000 ms delay to put the connected SSID in the wifi caption.
 */
package com.evlatec.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b5m.mylauncher.R;
import com.evlatec.util.Constant;
import com.evlatec.util.SwitchUtil;

import java.io.DataOutputStream;

public class SwitchActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "[mylauncher][SwitchActivity]";
	
	/**
	 * The same activity as this, kept so the dialog button listeners can pass it to Toast, where
	 * this would mean the listener itself.
	 */
	private Context mContext;
	
	/**
	 * Holds the three cycle indices "scene_mode" (0..2), "screen_light_type" (0..3) and
	 * "screen_timeout_type" (0..5), each naming the setting the next tap will apply.
	 */
	private SharedPreferences mPref;
	/**
	 * A single editor made in onCreate and reused; every putInt in onClick is followed at once by
	 * commit, so the index is saved before the next read.
	 */
	private SharedPreferences.Editor editor;
	
	/**
	 * Each tile has a layout that takes the tap, an image showing the on or off icon, and a
	 * caption whose colour is white when on and switch_off when off.
	 */
	LinearLayout mWifiLayout;
	ImageView mWifiImg;
	TextView mWifiTxt;
	
	LinearLayout mMobileDataLayout;
	ImageView mMobileDataImg;
	TextView mMobileDataTxt;
	
	LinearLayout mFlashLightLayout;
	ImageView mFlashLightImg;
	TextView mFlashLightTxt;
	
	LinearLayout mSceneModeLayout;
	ImageView mSceneModeImg;
	TextView mSceneModeTxt;
	
	LinearLayout mAutoRotateLayout;
	ImageView mAutoRotateImg;
	TextView mAutoRotateTxt;
	
	LinearLayout mAirPlaneLayout;
	ImageView mAirPlaneImg;
	TextView mAirPlaneTxt;
	
	LinearLayout mScreenLightLayout;
	ImageView mScreenLightImg;
	TextView mScreenLightTxt;

	LinearLayout mScreenTimeoutLayout;
	ImageView mScreenTimeoutImg;
	TextView mScreenTimeoutTxt;

	LinearLayout mGpsLayout;
	ImageView mGpsImg;
	TextView mGpsTxt;
	
	LinearLayout mBluetoothLayout;
	ImageView mBluetoothImg;
	TextView mBluetoothTxt;
	
	LinearLayout mSavePowerLayout;
	ImageView mSavePowerImg;
	TextView mSavePowerTxt;
	
	LinearLayout mRebootLayout;
	ImageView mRebootImg;
	TextView mRebootTxt;
	
	LinearLayout mShutDownLayout;
	ImageView mShutDownImg;
	TextView mShutDownTxt;
	
	/**
	 * These two buttons are clicked directly instead of through a tile layout.
	 */
	ImageView mAppImg, mSettingsImg;
	
	/**
	 * Built with the no-argument Handler constructor, so it uses the Looper of the thread creating
	 * the activity, and handleMessage runs on that thread, where it may change the wifi caption.
	 */
	public Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			Log.d(TAG, "handleMessage() : msg.what = " + msg.what);
			
			switch (msg.what) {
			case 0: // show the connected wifi's SSID
				// Connection info is read when the message arrives, 5000 ms after wifi was seen or
				// switched on, not at the moment it was posted.
				WifiManager wifiMgr = (WifiManager) SwitchActivity.this.getSystemService(Context.WIFI_SERVICE);
				wifiMgr.getWifiState();
				WifiInfo info = wifiMgr.getConnectionInfo();
				// For a UTF-8 name, getSSID returns it wrapped in double quotes, so "\"Home\""
				// becomes Home after the substring below. Other names come unquoted, as they are.
				String wifiId = info != null ? info.getSSID() : null;
				// With no connection info or no SSID, the caption keeps whatever text it had.
				if (wifiId == null)
					break;
				// strip the surrounding quotes
				if (wifiId.startsWith("\"") && wifiId.endsWith("\""))
					wifiId = wifiId.substring(1, wifiId.length() - 1);
				Log.d(TAG, "handleMessage() : wifiId = " + wifiId);
				// This replaces the caption text; the off branches elsewhere change only its
				// colour.
				mWifiTxt.setText(wifiId);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		// The layout must be inflated before initView, since findViewById looks up views in it.
		setContentView(R.layout.switch_activity); 
		
		mContext = this;
		
		// The preferences and editor have to exist before onResume, whose checkStates reads the
		// stored indices.
		mPref = getSharedPreferences("mylauncher", MODE_PRIVATE);
		editor = mPref.edit();
		
		initView();
	}
	
	@Override 
	public void onResume() {
		Log.d(TAG, "Enter onResume()");
		super.onResume();
		
	    // Repainting on every resume picks up changes made outside this panel, such as in the
	    // settings screens the airplane and GPS tiles open.
	    checkStates();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Only the tile layouts and the two buttons get this activity as click listener, matching the
	 * ids onClick switches on; icons and captions are only bound for painting. If any id is
	 * missing from the layout, findViewById returns null and the next call on it throws.
	 */
	private void initView() {
		mWifiLayout = (LinearLayout) findViewById(R.id.wifi_layout);
		mWifiLayout.setOnClickListener(this);
		
		mMobileDataLayout = (LinearLayout) findViewById(R.id.mobiledata_layout);
		mMobileDataLayout.setOnClickListener(this);
		
		mFlashLightLayout = (LinearLayout) findViewById(R.id.flashlight_layout);
		mFlashLightLayout.setOnClickListener(this);
		
		mSceneModeLayout = (LinearLayout) findViewById(R.id.scenemode_layout);
		mSceneModeLayout.setOnClickListener(this);
		
		mAutoRotateLayout = (LinearLayout) findViewById(R.id.rotate_layout);
		mAutoRotateLayout.setOnClickListener(this);
		
		mAirPlaneLayout = (LinearLayout) findViewById(R.id.airplane_layout);
		mAirPlaneLayout.setOnClickListener(this);
		
		mScreenLightLayout = (LinearLayout) findViewById(R.id.screenlight_layout);
		mScreenLightLayout.setOnClickListener(this);
		
		mScreenTimeoutLayout = (LinearLayout) findViewById(R.id.timeout_layout);
		mScreenTimeoutLayout.setOnClickListener(this);
		
		mGpsLayout = (LinearLayout) findViewById(R.id.gps_layout);
		mGpsLayout.setOnClickListener(this);
		
		mBluetoothLayout = (LinearLayout) findViewById(R.id.bluetooth_layout);
		mBluetoothLayout.setOnClickListener(this);
		
		mSavePowerLayout = (LinearLayout) findViewById(R.id.savepower_layout);
		mSavePowerLayout.setOnClickListener(this);
		
		mRebootLayout = (LinearLayout) findViewById(R.id.reboot_layout);
		mRebootLayout.setOnClickListener(this);
		
		mShutDownLayout= (LinearLayout) findViewById(R.id.shutdown_layout);
		mShutDownLayout.setOnClickListener(this);
		
		mAppImg = (ImageView) findViewById(R.id.app_btn);
		mAppImg.setOnClickListener(this);
		
		mSettingsImg = (ImageView) findViewById(R.id.settings_btn);
		mSettingsImg.setOnClickListener(this);
		
		mWifiImg = (ImageView) findViewById(R.id.wifi_btn);
		mMobileDataImg = (ImageView) findViewById(R.id.mobiledata_btn);
		mFlashLightImg = (ImageView) findViewById(R.id.flashlight_btn);
		mSceneModeImg = (ImageView) findViewById(R.id.scenemode_btn);
		mAutoRotateImg = (ImageView) findViewById(R.id.rotate_btn);
		mAirPlaneImg = (ImageView) findViewById(R.id.airplane_btn);
		mScreenLightImg = (ImageView) findViewById(R.id.screenlight_btn);
		mScreenTimeoutImg = (ImageView) findViewById(R.id.timeout_btn);
		mGpsImg = (ImageView) findViewById(R.id.gps_btn);
		mBluetoothImg = (ImageView) findViewById(R.id.bluetooth_btn);
		mSavePowerImg = (ImageView) findViewById(R.id.savepower_btn);
		mRebootImg = (ImageView) findViewById(R.id.reboot_btn);
		mShutDownImg = (ImageView) findViewById(R.id.shutdown_btn);
		
		mWifiTxt = (TextView) findViewById(R.id.wifi_txt);
		mMobileDataTxt = (TextView) findViewById(R.id.mobiledata_txt);
		mFlashLightTxt = (TextView) findViewById(R.id.flashlight_txt);
		mSceneModeTxt = (TextView) findViewById(R.id.scenemode_txt);
		mAutoRotateTxt = (TextView) findViewById(R.id.rotate_txt);
		mAirPlaneTxt = (TextView) findViewById(R.id.airplane_txt);
		mScreenLightTxt = (TextView) findViewById(R.id.screenlight_txt);
		mScreenTimeoutTxt = (TextView) findViewById(R.id.timeout_txt);
		mGpsTxt = (TextView) findViewById(R.id.gps_txt);
		mBluetoothTxt = (TextView) findViewById(R.id.bluetooth_txt);
		mSavePowerTxt = (TextView) findViewById(R.id.savepower_txt);
		mRebootTxt = (TextView) findViewById(R.id.reboot_txt);
		mShutDownTxt = (TextView) findViewById(R.id.shutdown_txt);
	}
	
	/**
	 * Ten tiles are repainted; power saving, reboot and shutdown keep no state of their own, so
	 * they have no check.
	 */
	private void checkStates() {
		checkWifiState();
		
		checkMobileDataState();
		
		checkFlashLightState();
		
		checkSceneModeState();
		
		checkAutoRotateState();
		
		checkAirPlaneState();
		
		checkScreenLightState();
		
		checkScreenTimeoutState();
		
		checkGpsState();
		
		checkBluetoothState();
	}
	
	/**
	 * Each time wifi is found on, a new delayed message 0 is posted; several resumes within 5000
	 * ms queue several, and each just sets the caption again.
	 */
	private void checkWifiState() {
		boolean result = SwitchUtil.checkWifi(this);
		if (result) {
			mWifiImg.setImageResource(R.drawable.switch_wifi_on);
			mWifiTxt.setTextColor(getResources().getColor(R.color.white));
			
			Message msg = mHandler.obtainMessage();
    		msg.what = 0;
    		mHandler.sendMessageDelayed(msg, 5000);
		} else {
			mWifiImg.setImageResource(R.drawable.switch_wifi_off);
			mWifiTxt.setTextColor(getResources().getColor(R.color.switch_off));
		}
	}
	
	private void checkMobileDataState() {
		// The tile shows on only when both the mobile data state and the mobile connection check
		// return true.
		boolean result = (SwitchUtil.checkMobileState(this) && SwitchUtil.checkMobileConnect(this)) ? true : false;
		if (result) {
			mMobileDataImg.setImageResource(R.drawable.switch_mobiledata_on);
			mMobileDataTxt.setTextColor(getResources().getColor(R.color.white));
		} else {
			mMobileDataImg.setImageResource(R.drawable.switch_mobiledata_off);
			mMobileDataTxt.setTextColor(getResources().getColor(R.color.switch_off));
		}
	}
	
	private void checkFlashLightState() {
		// Within this file, Constant.mCamera is non-null only while the flashlight tile has left
		// the light on; onClick releases and nulls it when the toggle reports off.
		if (Constant.mCamera != null) {
			mFlashLightImg.setImageResource(R.drawable.switch_flashlight_on);
			mFlashLightTxt.setTextColor(getResources().getColor(R.color.white));
		} else {
			mFlashLightImg.setImageResource(R.drawable.switch_flashlight_off);
			mFlashLightTxt.setTextColor(getResources().getColor(R.color.switch_off));
		}
	}
	
	private void checkSceneModeState() {
		// the stored value is the next mode, step back to the current one
		int type = mPref.getInt("scene_mode", 0);
		// For example, a stored 0 gives (0+2)%3 = 2, silent, and a stored 1 gives 0, normal.
		// Before any tap the default 0 makes the tile show silent, whatever the device mode is.
		type = (type + 2) % 3;
		
		if (type == 0) { // Normal mode
			mSceneModeImg.setImageResource(R.drawable.sound_ring);
			mSceneModeTxt.setText(getResources().getString(R.string.ring));
			mSceneModeTxt.setTextColor(getResources().getColor(R.color.white));
		} else if (type == 1) { // Vibrate mode
			mSceneModeImg.setImageResource(R.drawable.sound_vibrate);
			mSceneModeTxt.setText(getResources().getString(R.string.vibrate));
			mSceneModeTxt.setTextColor(getResources().getColor(R.color.switch_off));			
		} else if (type == 2) { // Silent mode
			mSceneModeImg.setImageResource(R.drawable.sound_silent);
			mSceneModeTxt.setText(getResources().getString(R.string.silent));
			mSceneModeTxt.setTextColor(getResources().getColor(R.color.switch_off));
		}
	}
	
	private void checkAutoRotateState() {
		int flag = SwitchUtil.checkAutoRotate(this);
		// Only 0 counts as off; any other value from checkAutoRotate shows the tile on.
		if (flag == 0) {
			mAutoRotateImg.setImageResource(R.drawable.switch_rotate_off);
			mAutoRotateTxt.setTextColor(getResources().getColor(R.color.switch_off));
		} else {
			mAutoRotateImg.setImageResource(R.drawable.switch_rotate_on);
			mAutoRotateTxt.setTextColor(getResources().getColor(R.color.white));
		}
	}
	
	private void checkAirPlaneState() {
		int flag = SwitchUtil.checkAirPlane(this);
		// As with rotation, 0 is off and any other value on; this tile is only painted here, since
		// tapping it opens settings.
		if (flag == 0) {
			mAirPlaneImg.setImageResource(R.drawable.switch_air_off);
			mAirPlaneTxt.setTextColor(getResources().getColor(R.color.switch_off));
		} else {
			mAirPlaneImg.setImageResource(R.drawable.switch_air_on);
			mAirPlaneTxt.setTextColor(getResources().getColor(R.color.white));
		}
	}
	
	private void checkScreenLightState() {
		// the stored value is the next level, step back to the current one
		int type = mPref.getInt("screen_light_type", 0);
		// For example, a stored 0 gives (0+3)%4 = 3, high, and the 2 that power saving stores
		// gives 1, dark. Only the icon changes; this tile's caption colour is never set.
		type = (type + 3) % 4;
		
		if (type == 0) { // Auto Light
			mScreenLightImg.setImageResource(R.drawable.switch_auto_light);
		} else if (type == 1) { // Dark Light
			mScreenLightImg.setImageResource(R.drawable.switch_dark_light);
		} else if (type == 2) { // Normal Light
			mScreenLightImg.setImageResource(R.drawable.switch_normal_light);
		} else if (type == 3) { // High Light
			mScreenLightImg.setImageResource(R.drawable.switch_high_light);
		} 
	}
	
	private void checkScreenTimeoutState() {
		// the stored value is the next timeout, step back to the current one
		int type = mPref.getInt("screen_timeout_type", 0);
		// For example, a stored 0 gives (0+5)%6 = 5, ten minutes, and a stored 3 gives 2, one
		// minute.
		type = (type + 5) % 6;
		
		if (type == 0) { // 15s
			mScreenTimeoutImg.setImageResource(R.drawable.switch_timeout_15s);
		} else if (type == 1) { // 30s
			mScreenTimeoutImg.setImageResource(R.drawable.switch_timeout_30s);
		} else if (type == 2) { // 1m
			mScreenTimeoutImg.setImageResource(R.drawable.switch_timeout_1m);
		} else if (type == 3) { // 2m
			mScreenTimeoutImg.setImageResource(R.drawable.switch_timeout_2m);
		} else if (type == 4) { // 5m
			mScreenTimeoutImg.setImageResource(R.drawable.switch_timeout_5m);			
		} else if (type == 5) { // 10m
			mScreenTimeoutImg.setImageResource(R.drawable.switch_timeout_10m);			
		} 
	}
	
	private void checkGpsState() {
		boolean result = SwitchUtil.checkGPS(this);
		if (result) {
			mGpsImg.setImageResource(R.drawable.switch_gps_on);
			mGpsTxt.setTextColor(getResources().getColor(R.color.white));
		} else {
			mGpsImg.setImageResource(R.drawable.switch_gps_off);
			mGpsTxt.setTextColor(getResources().getColor(R.color.switch_off));
		}
	}
	
	private void checkBluetoothState() {
		boolean result = SwitchUtil.checkBlueTooth(this);
		if (result) {
			mBluetoothImg.setImageResource(R.drawable.switch_bluetooth_on);
			mBluetoothTxt.setTextColor(getResources().getColor(R.color.white));
		} else {
			mBluetoothImg.setImageResource(R.drawable.switch_bluetooth_off);
			mBluetoothTxt.setTextColor(getResources().getColor(R.color.switch_off));
		}
	}
	
	/**
	 * Each case changes a setting and then paints the tile from what it asked for or from state
	 * read before the change, without reading the setting back afterwards.
	 */
	public void onClick(View v) {
		int id = v.getId();
		
		boolean result;
		int flag, type;
		switch (id) {
		case R.id.wifi_layout:
			// The value returned by toggleWifi is taken as the new state; on true the tile turns
			// on and the same delayed SSID message as in checkWifiState is posted.
			if(SwitchUtil.toggleWifi(this)){
				mWifiImg.setImageResource(R.drawable.switch_wifi_on);
				mWifiTxt.setTextColor(getResources().getColor(R.color.white));
				
				Message msg = mHandler.obtainMessage();
	    		msg.what = 0;
	    		mHandler.sendMessageDelayed(msg, 5000);
			}else{
				mWifiImg.setImageResource(R.drawable.switch_wifi_off);
				mWifiTxt.setTextColor(getResources().getColor(R.color.switch_off));
			}
			break;
		case R.id.mobiledata_layout: {
			// If the mobile data state reads false, the tile is painted off and nothing is
			// toggled.
			boolean mobileDataState = SwitchUtil.checkMobileState(this);
			if(!mobileDataState){
				mMobileDataImg.setImageResource(R.drawable.switch_mobiledata_off);
				mMobileDataTxt.setTextColor(getResources().getColor(R.color.switch_off));
				break;
			}
			
			boolean isConnected = SwitchUtil.checkMobileConnect(this);
			// The request is the opposite of the connection: connected asks toggleMobileData for
			// false, not connected asks for true, and the tile shows that requested state.
			mobileDataState = !isConnected;
			SwitchUtil.toggleMobileData(this, mobileDataState);
			if(isConnected){
				mMobileDataImg.setImageResource(R.drawable.switch_mobiledata_off);
				mMobileDataTxt.setTextColor(getResources().getColor(R.color.switch_off));
			}else{
				mMobileDataImg.setImageResource(R.drawable.switch_mobiledata_on);
				mMobileDataTxt.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		} 
		case R.id.flashlight_layout:
			Log.d(TAG, "onClick() : Constant.mCamera = " + Constant.mCamera);
			// The camera is opened only when none is held, so repeated taps reuse one instance.
			// Held by another app, or no back camera: nothing is opened and the tile stays off.
			if (Constant.mCamera == null) {
				try {
					Constant.mCamera = Camera.open();
				} catch (RuntimeException e) {
					// in use elsewhere: mCamera stays null
				}
				if (Constant.mCamera == null)
					break;
			}
			// The open camera is passed in so SwitchUtil can drive its light. A return of 0 means
			// off: the camera is released and nulled so the next tap opens a fresh one and
			// checkFlashLightState shows off. Any other value keeps the camera held in the shared
			// static so the light stays on.
			flag = SwitchUtil.toggleFlashLight(this, Constant.mCamera);
			Log.d(TAG, "onClick(screenlight_layout) : flag = " + flag);
			if(flag == 0){
				mFlashLightImg.setImageResource(R.drawable.switch_flashlight_off);
				mFlashLightTxt.setTextColor(getResources().getColor(R.color.switch_off));
				Constant.mCamera.release();
				Constant.mCamera = null;
			}else{
				mFlashLightImg.setImageResource(R.drawable.switch_flashlight_on);
				mFlashLightTxt.setTextColor(getResources().getColor(R.color.white));
			}	
			break;
			
		case R.id.scenemode_layout:		
			// The stored index is applied first, then the tile shows that mode, then the next
			// index is saved. For example, a stored 1 applies vibrate and saves 2, so the next tap
			// applies silent.
			type = mPref.getInt("scene_mode", 0);
			SwitchUtil.toggleAudio(this, type);
			
			if (type == 0) { // switch to Normal mode
				mSceneModeImg.setImageResource(R.drawable.sound_ring);
				mSceneModeTxt.setText(R.string.ring);
				mSceneModeTxt.setTextColor(getResources().getColor(R.color.white));
			} else if (type == 1) { // switch to Vibrate mode
				mSceneModeImg.setImageResource(R.drawable.sound_vibrate);
				mSceneModeTxt.setText(R.string.vibrate);
				mSceneModeTxt.setTextColor(getResources().getColor(R.color.switch_off));
			} else if (type == 2) { // switch to Silent mode
				mSceneModeImg.setImageResource(R.drawable.sound_silent);
				mSceneModeTxt.setText(R.string.silent);
				mSceneModeTxt.setTextColor(getResources().getColor(R.color.switch_off));
			}
			
			type++;
			type %= 3;
			editor.putInt("scene_mode", type);
			editor.commit();
			break;
			
		case R.id.rotate_layout:
			// The current flag is passed to toggleAutoRotate and the tile shows the opposite of
			// it: a flag of 0 paints on, anything else paints off.
			flag = SwitchUtil.checkAutoRotate(this);
			SwitchUtil.toggleAutoRotate(this, flag);
			if (flag == 0) {
				mAutoRotateImg.setImageResource(R.drawable.switch_rotate_on);
				mAutoRotateTxt.setTextColor(getResources().getColor(R.color.white));
			} else {
				mAutoRotateImg.setImageResource(R.drawable.switch_rotate_off);
				mAutoRotateTxt.setTextColor(getResources().getColor(R.color.switch_off));
			}
			break;
			
		case R.id.airplane_layout:			
			// This tile toggles nothing; it opens the system settings, and onResume repaints the
			// tile when the user comes back.
			Intent mIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			startActivity(mIntent);
			break;
			
		case R.id.screenlight_layout:
			// Same apply-then-advance cycle over four levels: a stored 3 sets high light and saves
			// 0, so the next tap applies auto.
			type = mPref.getInt("screen_light_type", 0);
			Log.d(TAG, "onClick(screenlight_layout) : type = " + type);
			SwitchUtil.setLight(this, type);
			
			if (type == 0) { // switch to Auto Light
				mScreenLightImg.setImageResource(R.drawable.switch_auto_light);
			} else if (type == 1) { // switch to Dark Light
				mScreenLightImg.setImageResource(R.drawable.switch_dark_light);
			} else if (type == 2) { // switch to Normal Light
				mScreenLightImg.setImageResource(R.drawable.switch_normal_light);
			} else if (type == 3) { // switch to High Light
				mScreenLightImg.setImageResource(R.drawable.switch_high_light);
			} 
			
			type++;
			type %= 4;
			editor.putInt("screen_light_type", type);
			editor.commit();
			break;
			
		case R.id.timeout_layout:
			// Same cycle over six timeouts: a stored 5 applies ten minutes and saves 0, so the
			// next tap applies fifteen seconds.
			type = mPref.getInt("screen_timeout_type", 0);
			Log.d(TAG, "onClick(timeout_layout) : type = " + type);
			SwitchUtil.toggleScreenTimeOut(this, type);
			
			if (type == 0) { // switch to 15s
				mScreenTimeoutImg.setImageResource(R.drawable.switch_timeout_15s);
			} else if (type == 1) { // switch to 30s
				mScreenTimeoutImg.setImageResource(R.drawable.switch_timeout_30s);
			} else if (type == 2) { // switch to 1m
				mScreenTimeoutImg.setImageResource(R.drawable.switch_timeout_1m);
			} else if (type == 3) { // switch to 2m
				mScreenTimeoutImg.setImageResource(R.drawable.switch_timeout_2m);
			} else if (type == 4) { // switch to 5m
				mScreenTimeoutImg.setImageResource(R.drawable.switch_timeout_5m);			
			} else if (type == 5) { // switch to 10m
				mScreenTimeoutImg.setImageResource(R.drawable.switch_timeout_10m);			
			} 
			
			type++;
			type %= 6;
			editor.putInt("screen_timeout_type", type);
			editor.commit();
			break;
			
		case R.id.gps_layout:
		    // Opens the system location settings by action string; the GPS tile is repainted by
		    // onResume on return.
		    Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
		    startActivity(intent);
			break;
			
		case R.id.bluetooth_layout:
			// The state is read before toggling, and the tile shows its inverse at once rather
			// than waiting for the adapter to finish turning on or off.
			result = SwitchUtil.checkBlueTooth(this);
			SwitchUtil.toggleBlueTooth(this);
			if (result) {
				mBluetoothImg.setImageResource(R.drawable.switch_bluetooth_off);
				mBluetoothTxt.setTextColor(getResources().getColor(R.color.switch_off));
			} else {
				mBluetoothImg.setImageResource(R.drawable.switch_bluetooth_on);
				mBluetoothTxt.setTextColor(getResources().getColor(R.color.white));
			}
			break;
			
		case R.id.savepower_layout:
			// Wifi and bluetooth are turned off only if they are on, and their tiles are painted
			// off only in that case.
			WifiManager mWm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (mWm.isWifiEnabled()) {
				mWm.setWifiEnabled(false);
				
				mWifiImg.setImageResource(R.drawable.switch_wifi_off);
				mWifiTxt.setTextColor(getResources().getColor(R.color.switch_off));
			}
			
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
	        	mBluetoothAdapter.disable();
						
				mBluetoothImg.setImageResource(R.drawable.switch_bluetooth_off);
				mBluetoothTxt.setTextColor(getResources().getColor(R.color.switch_off));
	        }
	        
	        // Silent is applied directly, and 0 is stored after it, so the next ring tap applies
	        // normal while checkSceneModeState shows (0+2)%3 = 2, silent.
	        type = 2;
	        SwitchUtil.toggleAudio(this, type);
	        
	        mSceneModeImg.setImageResource(R.drawable.sound_silent);
	        mSceneModeTxt.setTextColor(getResources().getColor(R.color.switch_off));
	        
	        // store the mode that follows silent
	        type = 0;
	        editor.putInt("scene_mode", type);
			editor.commit();
			
			type = 1;
			// Level 1, dark, is applied and 2 is stored, so the next brightness tap applies normal
			// and checkScreenLightState shows (2+3)%4 = 1, dark. The screen timeout is left
			// unchanged.
			SwitchUtil.setLight(this, type);
			
			mScreenLightImg.setImageResource(R.drawable.switch_dark_light);
			
			// store the level that follows dark
			editor.putInt("screen_light_type", 2);
			editor.commit();
			
			Toast.makeText(this, getResources().getString(R.string.power_save_opened), Toast.LENGTH_SHORT).show();
			break;
			
		case R.id.reboot_layout:
			// The reboot runs only from the dialog's positive button.
			AlertDialog.Builder rebootBuilder = new AlertDialog.Builder(this);
			rebootBuilder.setTitle(getResources().getString(R.string.one_key_reboot));
			rebootBuilder.setMessage(getResources().getString(R.string.reboot_confirm));
			rebootBuilder.setPositiveButton(getResources().getString(R.string.reboot), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {   
	        		// The catch runs only if the command cannot be started; the process is not
	        		// waited on, so its exit status is not read.
	        		String cmd = "su -c reboot";
	        		try {
	        			Runtime.getRuntime().exec(cmd);
				} catch (Exception e) {
					Log.d(TAG, "onClick(reboot_layout) : e = " + e);
					Toast.makeText(mContext, getResources().getString(R.string.reboot_fail), Toast.LENGTH_SHORT).show();
				}
	        	}
	        });
			// A null listener lets the abort button just close the dialog.
			rebootBuilder.setNegativeButton(getResources().getString(R.string.abort), null);
			rebootBuilder.show();
			break;
			
		case R.id.shutdown_layout:
			AlertDialog.Builder shutdownBuilder = new AlertDialog.Builder(this);
			shutdownBuilder.setTitle(getResources().getString(R.string.one_key_shutdown));
			shutdownBuilder.setMessage(getResources().getString(R.string.shutdown_confirm));
			shutdownBuilder.setPositiveButton(getResources().getString(R.string.shutdown), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {   
	        		try {
	    	        	// A root shell is started and given commands on its standard input: reboot
	    	        	// -p powers the device off, and exit ends the shell if that command
	    	        	// returns.
	    	        	Process process = Runtime.getRuntime().exec("su");
	    	        	DataOutputStream out = new DataOutputStream(process.getOutputStream());
	    	        	out.writeBytes("reboot -p\n");
	    	        	out.writeBytes("exit\n");
	    	        	// The bytes are flushed before closing so both commands reach the shell.
	    	        	out.flush();
	    	        	out.close();
				} catch (Exception e) {
					Log.d(TAG, "onClick(shutdown_layout) : e = " + e);
					Toast.makeText(mContext, getResources().getString(R.string.shutdown_fail), Toast.LENGTH_SHORT).show();
				}
	        	}
	        });
			shutdownBuilder.setNegativeButton(getResources().getString(R.string.abort), null);
			shutdownBuilder.show();
			break;
			
		case R.id.app_btn:			
			// Opens the system list of application settings.
			Intent mAppIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
			startActivity(mAppIntent);
			break;
			
		case R.id.settings_btn:			
			// Opens the system settings, the same screen the airplane tile opens.
			Intent mSettingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			startActivity(mSettingsIntent);
			break;

		default:
			break;
		}
	}
}
