/*
 * Runs a quick-settings widget with five buttons for Wi-Fi, screen brightness, mobile data, ringer
 * mode and flashlight, plus a button that opens SwitchActivity. onUpdate binds each button to a
 * broadcast sent back to this class and sets icons from live device state through initView.
 * onReceive handles those clicks and the connectivity and ringer-mode system broadcasts, calling
 * SwitchUtil to change or read state. It then partially updates every instance with only the icons
 * that changed. Brightness and sound cycle positions persist in the "mylauncher" shared
 * preferences, and the camera opened for the torch is held in Constant.mCamera.
 */
package com.evlatec.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.b5m.mylauncher.R;
import com.evlatec.ui.SwitchActivity;
import com.evlatec.util.Constant;
import com.evlatec.util.SwitchUtil;

public class SwitchWidget extends AppWidgetProvider {
    private static final String TAG = "[mylauncher][SwitchWidget]";
    
    private final String BROADCAST_MESSAGE = "com.evlatec.action.switchwidgetcall";

    /**
     * Assigned at the start of every onReceive; initView reads it, which works because onUpdate is
     * reached through super.onReceive at the end of onReceive, after this assignment.
     */
    private SharedPreferences mPref;
    
    Camera mCamera = null;
    
    public SwitchWidget() {

        super();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(TAG, "onDeleted()");
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled()");
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive() : action = " + intent.getAction());
       
        mPref = context.getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
        
        // Starts with no actions; each branch below adds only the icons it changed, so the partial
        // update at the end leaves the other buttons and all click intents as they were.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.switch_widget_layout);
        
        if(intent.getAction().equals("switchWidget.wifiClick")) {
         
            // The icon comes from the returned value rather than from a fresh read of the Wi-Fi
            // state.
            boolean result = SwitchUtil.toggleWifi(context);
            if(result) {
                remoteViews.setImageViewResource(R.id.wifi_btn, R.drawable.wifi_on);
            }
            else {
                remoteViews.setImageViewResource(R.id.wifi_btn, R.drawable.wifi_off);
            }
        } 
        else if(intent.getAction().equals("switchWidget.screenLightClick")) {
            int type;
                // The stored value is the brightness level applied on this click; by the icons
                // below, 0 is auto, 1 dark, 2 normal and 3 high, and a missing key starts at 0.
                type = mPref.getInt("screen_light_type", 0);
            Log.d(TAG, "onReceive() : type = " + type);
                SwitchUtil.setLight(context, type);
                if(type == 0) {
                    remoteViews.setImageViewResource(R.id.light_btn, R.drawable.light_auto);
                }
                else if(type == 1) {
                    remoteViews.setImageViewResource(R.id.light_btn, R.drawable.light_dark);
                }
                else if(type == 2) {
                    remoteViews.setImageViewResource(R.id.light_btn, R.drawable.light_normal);
                }
                else if(type == 3) {
                    remoteViews.setImageViewResource(R.id.light_btn, R.drawable.light_high);
                }
                // Advance to the level for the following click, wrapping after 3: for example 3
                // becomes 4 and 4 % 4 stores 0, so the cycle runs auto, dark, normal, high, auto.
                type++;
                type = type % 4;
                SharedPreferences.Editor editor = mPref.edit();
                editor.putInt("screen_light_type", type);
                editor.commit();
        }
        else if(intent.getAction().equals("switchWidget.mobileDataClick")) {
            // The current connection is read first and the opposite is requested, so the icon
            // shows the new state: connected now gives mobile_off.
            boolean isConnected = SwitchUtil.checkMobileConnect(context);
            Log.d(TAG, "onReceive() : isConnected = " + isConnected);
            SwitchUtil.toggleMobileData(context, !isConnected);
            if (isConnected) {
                remoteViews.setImageViewResource(R.id.mobile_btn, R.drawable.mobile_off);
            } else {
                remoteViews.setImageViewResource(R.id.mobile_btn, R.drawable.mobile_on);
            }
        }
        else if(intent.getAction().equals("switchWidget.soundClick")) {
            // As with brightness, the stored mode is the one applied on this click; the icons map
            // 0 to ring, 1 to vibrate and 2 to silent.
            int type = mPref.getInt("scene_mode", 0);
            SwitchUtil.toggleAudio(context, type);
            if(type == 0) {
                remoteViews.setImageViewResource(R.id.sound_btn, R.drawable.sound_ring);
            }
            else if(type == 1) {
                remoteViews.setImageViewResource(R.id.sound_btn, R.drawable.sound_vibrate);
            }
            else if(type == 2) {
                remoteViews.setImageViewResource(R.id.sound_btn, R.drawable.sound_silent);
            }
            // Store the mode for the next click, wrapping with % 3 so 2 becomes 0, giving ring,
            // vibrate, silent, ring; the ringer-mode branch and initView write this same key from
            // the real ringer mode.
            type++;
            type = type % 3;
            SharedPreferences.Editor editor = mPref.edit();
            editor.putInt("scene_mode", type);
            editor.commit();
        }
        else if(intent.getAction().equals("switchWidget.flashLightClick")) {

            Log.d(TAG, "onReceive() : Constant.mCamera = " + Constant.mCamera);
            // The handle is kept in the static Constant.mCamera because each broadcast may reach a
            // new instance of this class, and a camera opened to turn the torch on must still be
            // there when the next click turns it off.
            if (Constant.mCamera == null) {
                try {
                    Constant.mCamera = Camera.open();
                } catch (RuntimeException e) { // another app holds the camera
                    Log.d(TAG, "onReceive() : camera = " + e);
                    // Returning here skips both the partial update and super.onReceive, so the
                    // flashlight icon keeps its previous image.
                    return;
                }
            }
            int flag = SwitchUtil.toggleFlashLight(context, Constant.mCamera);
            Log.d(TAG, "onReceive() : flag = " + flag);
            // A flag of 0 shows the off icon, releases the camera and clears the static, so the
            // next click opens it again; any other flag keeps the camera open.
            if (flag == 0) {
                remoteViews.setImageViewResource(R.id.flashlight_btn, R.drawable.flashlight_off);
                Constant.mCamera.release();
                Constant.mCamera = null;
            } else {
                remoteViews.setImageViewResource(R.id.flashlight_btn, R.drawable.flashlight_on);
            }
        }
        else if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // System connectivity changes refresh the Wi-Fi and mobile icons from live state, so
            // changes made outside the widget show up on it too.
            boolean bWifi = SwitchUtil.checkWifi(context);
            Log.d(TAG, "onReceive() : bWifi = " + bWifi);
            if(bWifi) {
            remoteViews.setImageViewResource(R.id.wifi_btn, R.drawable.wifi_on);
        }
        else {
            remoteViews.setImageViewResource(R.id.wifi_btn, R.drawable.wifi_off);
        }
            boolean bMobileData = false;
            // Mobile data shows as on only when checkMobileState and checkMobileConnect both
            // report true.
            bMobileData = SwitchUtil.checkMobileState(context) && SwitchUtil.checkMobileConnect(context) ? true : false;
            Log.d(TAG, "onReceive() : bMobileData = " + bMobileData);
            if(bMobileData) {
            remoteViews.setImageViewResource(R.id.mobile_btn, R.drawable.mobile_on);
        }
        else {
            remoteViews.setImageViewResource(R.id.mobile_btn, R.drawable.mobile_off);
        }
        }
        else if(intent.getAction().equals("android.media.RINGER_MODE_CHANGED")) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int sound = am.getRingerMode();
            // the stored scene mode is the one the next sound click switches to
            int type = 0;
            // Worked example: switching the phone to vibrate shows sound_vibrate and stores 2, so
            // the next sound click applies mode 2, silent; a ringer mode not listed here sets no
            // icon and stores 0.
            switch(sound)
            {
                case AudioManager.RINGER_MODE_NORMAL:
                    type = 1;
                    remoteViews.setImageViewResource(R.id.sound_btn, R.drawable.sound_ring);
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    type = 0;
                    remoteViews.setImageViewResource(R.id.sound_btn, R.drawable.sound_silent);
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    type = 2;
                    remoteViews.setImageViewResource(R.id.sound_btn, R.drawable.sound_vibrate);
                    break;
            }
            SharedPreferences.Editor editor = mPref.edit();
            editor.putInt("scene_mode", type);
            editor.commit();
        }
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, SwitchWidget.class);
        // Runs for every action, including ones no branch handled, in which case the RemoteViews
        // carries no changes; super.onReceive then sends lifecycle actions such as the widget
        // update on to onUpdate and the other callbacks.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate()");
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.switch_widget_layout);
        
        // All five broadcasts use request code 0 but stay separate PendingIntents because their
        // actions differ; with a shared action, later calls would return the first PendingIntent
        // and every button would send the same click.
        Intent wifiIntent = new Intent("switchWidget.wifiClick", null, context, SwitchWidget.class);
        PendingIntent pWifiIntent = PendingIntent.getBroadcast(context, 0, wifiIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.wifi_btn, pWifiIntent);
        
        Intent lightIntent = new Intent("switchWidget.screenLightClick", null, context, SwitchWidget.class);
        PendingIntent pLightIntent = PendingIntent.getBroadcast(context, 0, lightIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.light_btn, pLightIntent);
        
        Intent mobileIntent = new Intent("switchWidget.mobileDataClick", null, context, SwitchWidget.class);
        PendingIntent pMobileIntent = PendingIntent.getBroadcast(context, 0, mobileIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.mobile_btn, pMobileIntent);
        
        Intent soundIntent = new Intent("switchWidget.soundClick", null, context, SwitchWidget.class);
        PendingIntent pSoundIntent = PendingIntent.getBroadcast(context, 0, soundIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.sound_btn, pSoundIntent);
        
        Intent flashLightIntent = new Intent("switchWidget.flashLightClick", null, context, SwitchWidget.class);
        PendingIntent pFlashlightIntent = PendingIntent.getBroadcast(context, 0, flashLightIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.flashlight_btn, pFlashlightIntent);
     
        Intent intent = new Intent(context, SwitchActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.more_btn, pendingIntent);
        
        // Icons are set from live state after the click handlers are bound, so each full update
        // replaces whatever images the last partial updates left.
        initView(context, remoteViews);
        
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Sets the Wi-Fi, mobile and sound icons from current device state and resyncs the stored
     * scene mode to the ringer mode; the flashlight and brightness icons keep the images the
     * layout defines.
     */
    private void initView(Context context, RemoteViews remoteViews) {
        boolean bWifi = SwitchUtil.checkWifi(context);
        Log.d(TAG, "initView() : bWifi = " + bWifi);
        if(bWifi) {
            remoteViews.setImageViewResource(R.id.wifi_btn, R.drawable.wifi_on);
        }
        else {
            remoteViews.setImageViewResource(R.id.wifi_btn, R.drawable.wifi_off);
        }
        boolean bMobileData = false;
        bMobileData = SwitchUtil.checkMobileState(context) && SwitchUtil.checkMobileConnect(context) ? true : false;
        Log.d(TAG, "onReceive() : bMobileData = " + bMobileData);
        if(bMobileData) {
            remoteViews.setImageViewResource(R.id.mobile_btn, R.drawable.mobile_on);
        }
        else {
            remoteViews.setImageViewResource(R.id.mobile_btn, R.drawable.mobile_off);
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int sound = am.getRingerMode();
        // Uses the same next-mode mapping as the ringer-mode branch of onReceive: normal stores 1,
        // silent stores 0 and vibrate stores 2.
        int type = 0;
        switch(sound)
        {
            case AudioManager.RINGER_MODE_NORMAL:
                type = 1;
                remoteViews.setImageViewResource(R.id.sound_btn, R.drawable.sound_ring);
                break;
            case AudioManager.RINGER_MODE_SILENT:
                type = 0;
                remoteViews.setImageViewResource(R.id.sound_btn, R.drawable.sound_silent);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                type = 2;
                remoteViews.setImageViewResource(R.id.sound_btn, R.drawable.sound_vibrate);
                break;
        }
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt("scene_mode", type);
        editor.commit();
    }

}
