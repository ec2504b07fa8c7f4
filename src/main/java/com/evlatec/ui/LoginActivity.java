/*
 * Shows a login screen that fetches a verification image and submits the account, the hashed
 * password and the typed code to a remote user service. Network calls run on background threads
 * started from onResume, the refresh link and the login button. Each call reports its outcome to
 * mHandler by message number: 0 and 1 for the image, 2, 3 and 9 for login. The handler then
 * updates views and shows toasts on the main thread. Both requests send the device id from
 * getUUID, which is created once and then read back from the "mylauncher" preferences.
 */
package com.evlatec.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.b5m.mylauncher.Launcher;
import com.b5m.mylauncher.R;
import com.evlatec.util.Constant;
import com.evlatec.util.NetworkUtil;
import com.evlatec.util.PwCode;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "[mylauncher][LoginActivity]";
	/**
	 * Set in initView and again in getUUID; doLogin relies on it already being set, which onCreate
	 * ensures before any click can happen.
	 */
	private SharedPreferences mPref;
	private EditText mAccount,mPassword,mVerify;
	private ImageView mBack,mShowPassword,mVerifyCode,mQQ,mWeixin;
	private TextView mChangePic,mLogin,mRegister,mForget;
	private Context mContext;
	/**
	 * Written by getVerificationCode on a worker thread and read by mHandler for message 1, which
	 * is sent only after this field has been assigned.
	 */
	Bitmap mVerifyCodeBmp;
	
	/**
	 * True while the password is shown as plain text; it flips on every tap of the show_password
	 * icon.
	 */
	boolean bShowPassword = false;
	/**
	 * Entry flag from the launching intent, -1 when the extra is absent. With value 5, a
	 * successful login opens Launcher. The flag is also passed on to RegisterActivity.
	 */
	int mFlag = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity);
		
		mContext = this;
		mFlag = getIntent().getIntExtra("login_entrance_flag", -1);
		
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A fresh image is fetched every time the screen comes back to the foreground. The fetch
		// runs off the main thread because getVerificationCode blocks on network calls; any
		// exception is only logged.
		new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					getVerificationCode();
				}catch(Exception ex){
					Log.d(TAG, "onResume() : exception = " + ex);
				}
			}
		}).start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
			
	}
	
	private void initView(){
		mBack = (ImageView)findViewById(R.id.back);
		mBack.setOnClickListener(this);
		
		mAccount = (EditText)findViewById(R.id.account);
		
		mPassword = (EditText)findViewById(R.id.password);
		mShowPassword = (ImageView)findViewById(R.id.show_password);
		mShowPassword.setOnClickListener(this);
		
		mVerify = (EditText)findViewById(R.id.verification);
		mVerifyCode = (ImageView)findViewById(R.id.verification_pic);
		mChangePic = (TextView)findViewById(R.id.change_pic);
		mChangePic.setOnClickListener(this);
		
		mLogin = (TextView)findViewById(R.id.login);
		mLogin.setOnClickListener(this);
		
		mRegister = (TextView)findViewById(R.id.register);
		mRegister.setOnClickListener(this);
		
		mForget = (TextView)findViewById(R.id.forget);
		mForget.setOnClickListener(this);
		
		mQQ = (ImageView)findViewById(R.id.qq);
		mQQ.setOnClickListener(this);
		
		mWeixin = (ImageView)findViewById(R.id.weixin);
		mWeixin.setOnClickListener(this);
		
		mPref = getSharedPreferences("mylauncher",Context.MODE_PRIVATE);
		// Prefills the account saved by the last successful login, empty the first time, and puts
		// the cursor after its last character.
		mAccount.setText(mPref.getString("account", ""));
		mAccount.setSelection(mAccount.getText().length());
	}
	
	/**
	 * Returns the stored "uuid" value if it is non-empty. Otherwise it creates a random UUID,
	 * commits it and returns it, so later calls get the same id. Constant.sid is assigned only on
	 * this creation path.
	 */
	public String getUUID(){
		String uuid = "";
		mPref = getSharedPreferences("mylauncher",Context.MODE_PRIVATE);
		uuid = mPref.getString("uuid","");
		if(uuid.equalsIgnoreCase("")){
			UUID uu = UUID.randomUUID();
			SharedPreferences.Editor editor = mPref.edit();
			editor.putString("uuid", uu.toString());
			editor.commit();
			Constant.sid = uu.toString();
			uuid = uu.toString();
		}
		return uuid;
	}
	
	/**
	 * Fetches JSON whose "data" field is an image URL. When code is 2000, the bitmap is downloaded
	 * into mVerifyCodeBmp and message 1 is sent. A null response, any other code or a JSON error
	 * sends message 0. Call it only from worker threads, since both the request and the download
	 * block.
	 */
	private void getVerificationCode(){
		String httpUrl = "http://ucenter.example/sys/image/validate.htm?equipmentId=" + getUUID();
		Log.d(TAG, "getVerificationCode() : httpUrl = " + httpUrl);
		String jsonStr = NetworkUtil.httpGet(httpUrl);
		Log.d(TAG, "getVerificationCode() : jsonStr = " + jsonStr);
		Message msg = new Message();
    	if(jsonStr == null){
    		msg.what = 0;
            mHandler.sendMessage(msg);
    	}else{
			try {
				JSONObject obj = new JSONObject(jsonStr);
	    		int code = obj.getInt("code");
	    		String bmpUrl = obj.getString("data");
				Log.d(TAG, "getVerificationCode() : code = " + code + ", bmpUrl = " + bmpUrl);
				
				if(code == 2000 && bmpUrl != null){
	    			mVerifyCodeBmp = NetworkUtil.urlToBitmap(bmpUrl);
		    		msg.what = 1;
					mHandler.sendMessage(msg);
	    		}else{
	    			msg.what = 0;
	                mHandler.sendMessage(msg);
	    		}
			} catch (JSONException exception) {
				Log.d(TAG, "getVerificationCode() : exception = " + exception);
				msg.what = 0;
				mHandler.sendMessage(msg);
			}
    	}
	}
	
	/**
	 * Builds a GET query from the URL-encoded account, the hashed password, a fixed appType, a
	 * signature, the encoded verification code and the device id. A null response or unparsable
	 * JSON gives message 2. Code 2000 saves the user and gives 3. Anything else gives 9, carrying
	 * the server's "msg" text.
	 */
	private void doLogin() throws ClientProtocolException, IOException{
		String account = mAccount.getText().toString();
		String password = mPassword.getText().toString();
		String verifyCode = mVerify.getText().toString();
		
		// From here on, password holds the MD5 string, so both the query and the signature use the
		// hashed form.
		password = PwCode.getMD5String(password);
		
		String httpUrl = "http://ucenter.example/user/user/data/login.htm?";
		httpUrl += "account="+URLEncoder.encode(account, "UTF-8");
		httpUrl += "&password="+password;
		httpUrl += "&appType=49";
		
		// request signature: MD5 of the app salt, the account and the hashed password
		httpUrl += "&encryCode="+PwCode.getMD5String("APP_SALT_PLACEHOLDER"+account+password);
		httpUrl += "&code="+URLEncoder.encode(verifyCode, "UTF-8");
		httpUrl += "&equipmentId="+getUUID();
		Log.d(TAG, "doLogin() : account = " + account);
		
		String jsonStr = NetworkUtil.httpGet(httpUrl);
		Log.d(TAG, "doLogin() : jsonStr = " + jsonStr);
		Message msg = new Message();
    	if(jsonStr == null){
    		msg.what = 2;
            mHandler.sendMessage(msg);
    	}else{
			try {
				JSONObject obj = new JSONObject(jsonStr);
				int code = obj.getInt("code");
				String jmsg = obj.getString("msg");
	    		String data = obj.getString("data");
	    		Log.d(TAG, "doLogin() : code = " + code + ", jmsg = " + jmsg + ", data = " + data);
	    		
	    		// On success the account is kept for prefilling next time, any stored "password"
	    		// key is removed, and the server's data string is saved as "userId".
	    		if(code == 2000 && data != null){
	    			SharedPreferences.Editor editor = mPref.edit();
					editor.putString("account", account);
					editor.remove("password");
					editor.putString("userId", data);
					editor.commit();
					
					msg.what = 3;
		    		mHandler.sendMessage(msg);
	    		}else{
	    			msg.what = 9;
	    			msg.obj = jmsg;
	                mHandler.sendMessage(msg);
	    		}
			} catch (JSONException exception) {
				Log.d(TAG, "doLogin() : exception = " + exception);
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
    	}
	}
	
	/**
	 * Created by the no-argument constructor during activity construction, so it runs on the main
	 * thread's looper. This lets the worker threads hand results to code that may touch views.
	 */
	Handler mHandler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "mHandler msg.what = " + msg.what);
            if(msg.what == 0){
            	Toast.makeText(mContext, getResources().getString(R.string.get_verify_data_fail), Toast.LENGTH_SHORT).show();
            }else if(msg.what == 1){
            	Drawable bmpDrawable=new BitmapDrawable(mVerifyCodeBmp);
            	mVerifyCode.setBackgroundDrawable(bmpDrawable);
            }else if(msg.what == 2){
            	// A failed login, whether message 2 or 9, also starts a new image fetch, so the
            	// next attempt is made against a fresh picture.
            	Toast.makeText(mContext, getResources().getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
            	
            	//failure.
            	new Thread(new Runnable(){
    				@Override
    				public void run() {
    					try{
    						getVerificationCode();
    					}catch(Exception ex){
    						Log.d(TAG, "mHandler() : exception = " + ex);
    					}
    				}
    			}).start();
            }else if(msg.what == 3){
            	Toast.makeText(mContext, getResources().getString(R.string.login_success), Toast.LENGTH_SHORT).show();
            	
            	//go to desk.
            	Log.d(TAG, "mHandler mFlag = " + mFlag);
            	// Launcher is opened only when the entry flag is 5; in every case the screen
            	// finishes after a successful login.
            	if(mFlag == 5){
            		Intent intent = new Intent(mContext, Launcher.class);
            		startActivity(intent);
            	}
            	
            	finish();
            }else if(msg.what == 9){
            	// Unlike message 2, this toast shows the server's own "msg" text instead of a
            	// fixed string.
            	Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
            	
            	//failure.
            	new Thread(new Runnable(){
    				@Override
    				public void run() {
    					try{
    						getVerificationCode();
    					}catch(Exception ex){
    						Log.d(TAG, "mHandler() : exception = " + ex);
    					}
    				}
    			}).start();
            }
		}
	};

	@Override
	public void onClick(View v) {
		// Dispatches on the view id; every clickable view was registered with this listener in
		// initView.
		int id = v.getId();
		switch(id){
			case R.id.back:
				finish();
				break;
			case R.id.show_password:
				if(bShowPassword){
					// PasswordTransformationMethod masks the text and
					// HideReturnsTransformationMethod reveals it, and the icon is swapped to match
					// the new state.
					mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
					mShowPassword.setImageResource(R.drawable.show_password_normal);
				}else{
					mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					mShowPassword.setImageResource(R.drawable.show_password_pressed);
				}
				bShowPassword = !bShowPassword;
				break;
				
			case R.id.change_pic:
				new Thread(new Runnable(){
					@Override
					public void run() {
						try{
							getVerificationCode();
						}catch(Exception ex){
							Log.d(TAG, "onClick(change_pic) : exception = " + ex);
						}
					}
				}).start();
				break;
				
			case R.id.login:
				// doLogin does network I/O, so it runs on a worker thread and reports back only
				// through mHandler.
				new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							doLogin();
						} catch (Exception e) {
						}
					}
				}).start();
				break;
				
			case R.id.forget:
				//go to the find password activity.
				Intent intent = new Intent(this, FindPasswordActivity.class);
	    		startActivity(intent);
				break;
				
			case R.id.register:
				//go to the register activity.
				Intent registerIntent = new Intent(this, RegisterActivity.class);
				// The registration screen receives the same entry flag, and this screen then
				// finishes, so leaving registration does not return here.
				registerIntent.putExtra("login_entrance_flag", mFlag);
	    		startActivity(registerIntent);
	    		finish();
				break;
		}
	}
}
