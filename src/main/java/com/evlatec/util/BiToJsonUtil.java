/*
 * doBI takes a BiStruct that already holds its event fields and overwrites the device and account
 * fields on it. Those come from the "mylauncher" preferences, BiChannel, the package info, Build,
 * NetworkUtil, Wi-Fi and telephony. It then copies every public field of BiStruct into one
 * JSONObject by reflection and posts it with NetworkUtil.httpPost as the form parameter "data".
 */
package com.evlatec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evlatec.struct.BiChannel;
import com.evlatec.struct.BiStruct;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Reports a BI event: fills the device fields the callers leave to it and posts the whole
 * BiStruct as one JSON object to the BI collector.
 */
public class BiToJsonUtil {

	private static final String TAG = "[mylauncher][BiToJsonUtil]";
	private static final String URL = "http://bi.launcher.example/bi/collect";
	private Context mContext;

	public BiToJsonUtil(Context context) {
		mContext = context;
	}

	public void doBI(BiStruct bi) {
		// These are the preferences where sign-in keeps "userId" and "uuid". Both fields become
		// empty strings when they are absent.
		SharedPreferences pref = mContext.getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
		bi.uid = pref.getString("userId", "");
		bi.mid = pref.getString("uuid", "");
		bi.cl = BiChannel.channel_id;
		// If the version lookup fails, ver keeps whatever the caller put there, and the report
		// still goes out.
		try {
			bi.ver = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.d(TAG, "doBI() : exception = " + e);
		}
		bi.dev = Build.MODEL;
		bi.mod = Build.VERSION.RELEASE;
		// Epoch milliseconds, as a decimal string.
		bi.ut = System.currentTimeMillis() + "";
		bi.os = "android";
		// Filled from NetworkUtil.getSid. The tests expect it to be non-empty in a sent event.
		bi.ldfa = NetworkUtil.getSid();
		WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		bi.mac = wifi.getConnectionInfo().getMacAddress();
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		bi.pt = tm.getNetworkOperator();

		JSONObject obj = new JSONObject();
		try {
			// getFields returns the public fields of BiStruct, inherited ones included, so a field
			// added there is sent without further changes here. org.json drops a key whose value
			// is null, so unset fields do not appear at all.
			for (Field field : BiStruct.class.getFields()) {
				obj.put(field.getName(), field.get(bi));
			}
		} catch (Exception e) {
			Log.d(TAG, "doBI() : exception = " + e);
			// If any field fails to convert, nothing is posted for this event.
			return;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The whole event travels as one form parameter holding the JSON text.
		params.add(new BasicNameValuePair("data", obj.toString()));
		NetworkUtil.httpPost(URL, params);
	}
}
