/*
 * Sends HTTP GET and url-encoded form POST requests and downloads images, and stamps each GET and
 * POST with the same set of device and app headers built by addHttpHeader. Most header values come
 * from getters that first read a private preference file and, when a value is missing, fill it
 * from system services, the package manager or a file in the app's files directory, so later calls
 * reuse the stored value. The context and preferences are taken from the application object when
 * the class loads, so that context must exist before any method here is first used. The request
 * methods log the exceptions they catch and return null or -1 instead of throwing.
 */
package com.evlatec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.b5m.mylauncher.LauncherApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.util.EntityUtils;

public class NetworkUtil {
	
	private static final String TAG = "[mylauncher][NetworkUtil]";
	/**
	 * Read once during class initialisation; if getContext returns null here, the next initializer
	 * throws and the class cannot load.
	 */
	static Context mContext = LauncherApplication.getContext();
	/**
	 * Holds the userId, uuid, mac, sid, app_version and ip values that the getters read and, apart
	 * from userId, store between calls and across launches.
	 */
	static SharedPreferences mPref = mContext.getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
	/**
	 * Holds the signature string from the most recent successful getSignature call.
	 */
	static String mSign = "";
	
   /**
    * Returns the response body only for status 200; any other status, or any exception, yields
    * null. A new client is built on each call, and its connection manager is shut down on both the
    * 200 path and the non-200 path.
    */
   public static String httpGet(String url) {
        String response = null;
        Log.d(TAG, "httpGet() : url = " + url);
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet getRequest = new HttpGet(url);
            // Type 0 makes addHttpHeader use the GET argument, so the POST argument can be null.
            addHttpHeader(0, getRequest, null);
            // Splits the header values into elements and logs the name of each element; this is
            // only for diagnostics and does not change the request.
            HeaderElementIterator it = new BasicHeaderElementIterator(getRequest.headerIterator());
            while (it.hasNext()) {
            HeaderElement elem = it.nextElement();
     	    Log.d(TAG, "httpGet() : value = " + elem.getName());
            }
            // A connection failure throws here and ends in the catch, so the caller gets null.
            HttpResponse getResponse = client.execute(getRequest);
            final int statusCode = getResponse.getStatusLine().getStatusCode();              
            Log.d(TAG, "httpGet() : statusCode = " + statusCode);
            if (statusCode != HttpStatus.SC_OK) {
                client.getConnectionManager().shutdown();
                return response;
            }
            HttpEntity getResponseEntity = getResponse.getEntity();
            // The "utf-8" argument is used only when the response does not declare a charset.
            response = EntityUtils.toString(getResponseEntity,"utf-8");
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
        	Log.d(TAG, "httpGet() : exception = " + e);
        }
        return response;
    }
	
	/**
	 * Sends params as a UTF-8 url-encoded form and returns whatever HTTP status code the server
	 * sends, including error codes; the body is not read. Returns -1 only when an exception is
	 * caught, for example an unsupported encoding or a failed connection.
	 */
	public static int httpPost(String url, List<NameValuePair> params) {        
    	Log.d(TAG, "httpPost() : url = " + url);
    	try {
    		// The entity is built first, so an encoding failure throws before any request or
    		// client is created.
    		HttpEntity postRequestEntity = new UrlEncodedFormEntity(params, "utf-8");
    		final HttpPost postRequest = new HttpPost(url);
    		// Any type other than 0 selects the POST argument, so the GET argument is passed as
    		// null.
    		addHttpHeader(1, null, postRequest);
    		postRequest.removeHeaders("Content-Type"); // the form entity gives the type
    		HeaderElementIterator it = new BasicHeaderElementIterator(postRequest.headerIterator());
    		while (it.hasNext()) {
                HeaderElement elem = it.nextElement();
         	    Log.d(TAG, "httpPost() : value = " + elem.getName());
                }
        	postRequest.setEntity(postRequestEntity);
        	final HttpClient httpClient = new DefaultHttpClient();
        	HttpResponse postResponse = httpClient.execute(postRequest);
        	int code = postResponse.getStatusLine().getStatusCode();
        	Log.d(TAG, "httpPost() : code = " + code);
        	httpClient.getConnectionManager().shutdown();
        	return code;
        } catch (Exception e) {
        	Log.d(TAG, "httpPost() : exception = " + e);
        }
		return -1;
	}
    
    /**
     * Downloads the URL with a plain HttpURLConnection, without the custom headers, and decodes
     * the stream into a Bitmap. Returns null for a null or malformed URL, on an IOException, or
     * when BitmapFactory cannot decode the data.
     */
    public static Bitmap urlToBitmap(String url) {
        Bitmap bitmap = null;
        Log.d(TAG, "urlToBitmap() : url = " + url);
        if (url == null) {
            return bitmap;
        }
        URL mUrl = null;
        try {
            mUrl = new URL(url);
        } catch (MalformedURLException e) {
        	Log.d(TAG, "urlToBitmap(MalformedURLException) : exception = " + e);
            return null;
        }
        try {
            HttpURLConnection conn  = (HttpURLConnection) mUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        }catch (IOException e) {
        	Log.d(TAG, "urlToBitmap(IOException) : exception = " + e);
        }
        return bitmap;
    }
    
    /**
     * Adds one fixed list of headers to the request that type selects: 0 picks getRequest and any
     * other value picks postRequest, so the request not selected may be null. Every getter runs
     * again on each call. The uuid, mac, sid, version and ip values come from preferences once
     * they are stored, while the signature and IMEI are queried each time, and t carries the
     * current epoch time in milliseconds. A RuntimeException from getSid escapes this method and
     * is caught by httpGet or httpPost.
     */
    private static void addHttpHeader(int type, HttpGet getRequest, HttpPost postRequest) {
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("mod", android.os.Build.MODEL);
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("sign", getSignature());
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("appOs", android.os.Build.VERSION.RELEASE);
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("appKey", ""); 
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("appUserId", getUserID());
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("appImei", getImei());
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("dev", "Android");
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("uuid", getUuid());
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("mac", getLocalMacAddress());
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("did", getImei());
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("appChannel", ""); 
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("User-Agent", "");

        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("channelCode", "");
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("ck1", "");
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("pt", "1900");
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("appDevice", "Android");
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("sid", getSid());
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("t", System.currentTimeMillis()+"");
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("appVersion", getVersion());
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("Content-Type", "");
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("cookieId", "");
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("ip", getLocalIpAddress());
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("appsource", "wozhuo");
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("Age", "18");
        ((HttpRequestBase) (type == 0 ? getRequest : postRequest)).addHeader("Accept-Language", "zh-Hans;q=1");
    }
    
    /**
     * Joins the character form of every signing certificate of the named package, in array order,
     * into one string, and returns "" when that package is not installed. The package name is
     * fixed rather than taken from the context.
     */
    private static String getSignature() {
    	PackageManager pManager = mContext.getPackageManager();  
        try {
        	PackageInfo pInfo = pManager.getPackageInfo("com.b5m.mylauncher", PackageManager.GET_SIGNATURES);
        	Signature[] signatures = pInfo.signatures;
        	StringBuilder sb = new StringBuilder();
            for (Signature signature : signatures) {
              sb.append(signature.toCharsString());
            }
            mSign  = sb.toString();
            Log.d(TAG, "getSignature() : mSign = " + mSign);
            return mSign;
        } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
        }
    	return "";
    }
    
    /**
     * Returns the stored userId, or "" when none has been saved; nothing in this class writes that
     * key.
     */
    private static String getUserID() { 
    	String userId = mPref.getString("userId", "");
    	return userId;
    }
    
    /**
     * Not cached, so the TelephonyManager is asked again for every request.
     */
    private static String getImei() {
         TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
         String imei = tm.getDeviceId();      
         return imei;
    }
  
    /**
     * Creates a random UUID the first time and commits it, so every later call, including calls
     * after a restart, returns the same value until the app's data is cleared.
     */
    private static String getUuid() {
    	String mUuid = mPref.getString("uuid", "");
    	if (mUuid.equalsIgnoreCase("")) {
    		UUID uuid = UUID.randomUUID();
    		SharedPreferences.Editor editor = mPref.edit();    		
    		editor.putString("uuid", uuid.toString());
    		editor.commit();
    		mUuid = uuid.toString();
    	}
    	return mUuid;
    }

    /**
     * Stores the Wi-Fi MAC address from the first lookup. If the lookup returns null, putString
     * with null removes the key, so the next call reads "" and looks the address up again.
     */
    private static String getLocalMacAddress() {
    	String mMac = mPref.getString("mac", "");
    	if (mMac.equalsIgnoreCase("")) {
    		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE); 
    		WifiInfo info = wifi.getConnectionInfo(); 
    		SharedPreferences.Editor editor = mPref.edit();    		
    		editor.putString("mac", info.getMacAddress());
    		editor.commit();
    		mMac = info.getMacAddress();
    	}
    	return mMac;
    }
    
    /**
     * Resolves an id for this installation in three steps: the sid preference, then an
     * INSTALLATION file in the app's files directory, which is created with a random UUID if it is
     * absent. The value read from the file is copied into preferences, so later calls do not touch
     * the disk. Unlike the other getters, this one rethrows an I/O failure as a RuntimeException.
     */
    public static String getSid() {    	
    	String sid = mPref.getString("sid", "");
    	if (sid.equalsIgnoreCase("")) {    	
    	    File installation = new File(mContext.getFilesDir(), "INSTALLATION"); 
    	    try {
    	        // The file is written only when it is missing, so an existing file keeps its id
    	        // even if the preference was cleared.
    	        if(!installation.exists()) writeInstallationFile(installation); 
    	        sid =  readInstallationFile(installation);       
    	    } catch (Exception e) {
    	        throw new RuntimeException(e);
    	    }
    		SharedPreferences.Editor editor = mPref.edit();
    		editor.putString("sid", sid);
    		editor.commit();
    	}
    	return sid;
    }
    
    /**
     * Reads the whole file into an array sized by its length and decodes it with the platform
     * default charset; the int cast holds easily for the 36-character UUID that
     * writeInstallationFile stores.
     */
    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    /**
     * Writes a new random UUID in its 36-character text form and replaces any earlier content of
     * the file.
     */
    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
    
    /**
     * Stores the running package's versionName after the first successful lookup. If the lookup
     * throws, "" is returned and nothing is stored, so the next call tries again.
     */
    private static String getVersion() {
    	 String ver = mPref.getString("app_version", "");
    	 if (ver.equalsIgnoreCase("")) {
	    	try {
	    		 PackageManager manager = mContext.getPackageManager();
	    		 PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
	    		 ver = info.versionName;
	    		 SharedPreferences.Editor editor = mPref.edit();
		    	 editor.putString("app_version", ver);
		    	 editor.commit();
	    	 } catch (Exception e) {
	   		 	e.printStackTrace();
	    	 }
    	 }
    	 return ver;
    }
    
    /**
     * Stored only when Wi-Fi is enabled and has an address. Otherwise "" is returned and the next call tries again.
     * Once stored, the value is never refreshed.
     */
    private static String getLocalIpAddress(){
    	String mIp = mPref.getString("ip", "");
    	if (mIp.equalsIgnoreCase("")) {
    		WifiManager wifiManager = (WifiManager)mContext.getSystemService(
    				Context.WIFI_SERVICE);
    		if(wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getIpAddress() != 0){
    			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    			int i = wifiInfo.getIpAddress();
    			mIp = intToIp(i);
	    		SharedPreferences.Editor editor = mPref.edit();    		
	    		editor.putString("ip", mIp);
	    		editor.commit();
    		}
    	}
    	return mIp;
    }

    /**
     * Treats the lowest byte of the int as the first octet and emits the bytes from low to high;
     * for example, 0x0101A8C0 gives 192.168.1.1. Each & 0xFF also clears the sign bits that an
     * arithmetic shift copies in.
     */
    private static String intToIp(int i){
    	return (i & 0xFF ) + "." + ((i >> 8 ) & 0xFF) + "." + ((i >> 16 ) & 0xFF) + "." + (i >> 24 & 0xFF);
    }
}
