/*
 * Drives a mobile-number sign-up screen. Each time the screen resumes, a worker thread fetches a
 * captcha image tied to a per-device id kept in shared preferences. The user then requests an SMS
 * code with the number and the captcha text, and finally submits the form. All network calls run
 * on background threads and report back only through mHandler, whose message codes decide whether
 * to show a toast, paint the captcha, reload it or finish. A successful registration stores the
 * account and the returned user id in the preferences file that TaskActivity reads.
 */
package com.evlatec.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {
	private ImageView mBack;
	private EditText  mAccount;
	private EditText  mVerify;
	private EditText  mMobileVerify;
	private EditText  mPassword;
	private EditText  mPasswordAgain;
	private ImageView mVerifyPic;
	private TextView  mChangePic;
	private TextView  mGetMobileCode;
	private TextView  mRegister;
	private ImageView mCheck;
	private TextView  mProtocal;
	
	private static final String TAG = "[mylauncher][RegisterActivity]";
	private Context mContext;
	private SharedPreferences mPref;
	/**
	 * Whether the agreement box is ticked. It starts true and is flipped by the check view, and
	 * registration is refused while it is false.
	 */
	boolean bCheck = true;
	/**
	 * Written by a worker thread in getVerificationCode before it posts what 1; the handler then
	 * reads it on the main thread to paint the captcha.
	 */
	Bitmap mVerifyCodeBmp;
	/**
	 * Entry flag from the launching intent, -1 when the extra is absent. Only the value 5 makes a
	 * successful registration open Launcher before finishing.
	 */
	int mFlag = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_activity);
		mContext = this;
		mFlag = getIntent().getIntExtra("login_entrance_flag", -1);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The captcha is reloaded on every resume, not only in onCreate, so returning from another
		// screen shows a fresh image; the request runs off the main thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					getVerificationCode();
				} catch (Exception e) {
					Log.d(TAG, "onResume() : exception = " + e);
				}				    
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


    private void initView() {
    	mBack = (ImageView)findViewById(R.id.back);
    	mBack.setOnClickListener(this);
    	
    	mAccount = (EditText)findViewById(R.id.account);
    	mVerify = (EditText)findViewById(R.id.verification);
    	mMobileVerify = (EditText)findViewById(R.id.mobile_verify);
    	mPassword = (EditText)findViewById(R.id.password);
    	mPasswordAgain = (EditText)findViewById(R.id.password_again);
    	
    	mVerifyPic = (ImageView)findViewById(R.id.verification_pic);
    	mChangePic = (TextView)findViewById(R.id.change_pic);
    	mChangePic.setOnClickListener(this);
    	mGetMobileCode = (TextView)findViewById(R.id.get_mobile_verify);
    	mGetMobileCode.setOnClickListener(this);
    	mRegister = (TextView)findViewById(R.id.register);
    	mRegister.setOnClickListener(this);
    	
    	mCheck = (ImageView)findViewById(R.id.check);
    	mCheck.setOnClickListener(this);
    	
    	mProtocal = (TextView)findViewById(R.id.protocal);
    	mProtocal.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
    	mProtocal.setOnClickListener(this);
    	
    	// getUUID fetches this same preferences file again itself, so it does not depend on
    	// initView having run.
    	mPref = getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
	}
	
    // Returns the device id, creating and storing one on first use
    public String getUUID() {
    	mPref = getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
    	// An empty string is the default when no id is stored, and that empty value is what
    	// triggers creating a new one.
    	String uuid = mPref.getString("uuid", "");
    	if (uuid.equalsIgnoreCase("")) {
    		UUID id = UUID.randomUUID();
    		SharedPreferences.Editor editor = mPref.edit();
    		editor.putString("uuid", id.toString());
    		// commit writes synchronously, so the new id is stored before it is put into any
    		// request.
    		editor.commit();
    		// Constant.sid is set only when a new id is generated here; later calls return the
    		// stored id without touching it.
    		Constant.sid = id.toString();
    		uuid = id.toString();
    	}
    	
    	return uuid;
    }
    
    // Loads the captcha image for this device
    private void getVerificationCode() {
    	// The device id ties the captcha to this device; getMobileVerifyCode later sends the same
    	// id with the typed captcha text.
    	String httpUrl = "http://ucenter.acme.example/sys/image/validate.htm?equipmentId=" + getUUID();
		Log.d(TAG, "getVerificationCode() : httpUrl = " + httpUrl);
		
		String jsonStr = NetworkUtil.httpGet(httpUrl);
		Log.d(TAG, "getVerificationCode() : jsonStr = " + jsonStr);
		// Codes posted here: what 0 makes the handler show a failure toast, what 1 tells it the
		// bitmap is ready.
		Message msg = new Message();
		if (jsonStr == null) {
			msg.what = 0;
			mHandler.sendMessage(msg);
		} else {
			try {
				JSONObject obj = new JSONObject(jsonStr);
				int code = obj.getInt("code");
				String bmpUrl = obj.getString("data");
				Log.d(TAG, "getVerificationCode() : code = " + code + ", bmpUrl = " + bmpUrl);
				
				// Only code 2000 is treated as success; any other code, a parse error or a null
				// body all end as what 0.
				if(code == 2000 && bmpUrl!=null){
					// The image is downloaded here on the worker thread before the message is
					// posted, so the handler never waits on the network.
					mVerifyCodeBmp = NetworkUtil.urlToBitmap(bmpUrl);
					msg.what = 1;
					mHandler.sendMessage(msg);
				}else{
					msg.what = 0;
					mHandler.sendMessage(msg);
				}
				
			} catch (JSONException e) {
				Log.d(TAG, "getVerificationCode() : exception = " + e);
				msg.what = 0;
				mHandler.sendMessage(msg);
			}			
		}	    	
    }
    
    // Requests an SMS code using the mobile number and the captcha
    private void getMobileVerifyCode() {
		String httpUrl = "http://ucenter.acme.example/user/info/mobile/sendMsgByImageCode.htm?";
		// Query values are appended as typed: the number from mAccount and the captcha text from
		// mVerify.
		httpUrl += "mobile=" + mAccount.getText().toString();
		httpUrl += "&code=" + mVerify.getText().toString();
		httpUrl += "&equipmentId=" + getUUID();
		httpUrl += "&appType=49";
		
		Log.d(TAG, "getMobileVerifyCode() : httpUrl = " + httpUrl);
		
		String jsonStr = NetworkUtil.httpGet(httpUrl);
		Log.d(TAG, "getMobileVerifyCode() : jsonStr = " + jsonStr);
		Message msg = new Message();
		if (jsonStr == null) {
			msg.what = 4;
			mHandler.sendMessage(msg);
		} else {
			try {
				JSONObject obj = new JSONObject(jsonStr);
				int code = obj.getInt("code");
				String data = obj.getString("data");
				Log.d(TAG, "getMobileVerifyCode() : code = " + code + ", data = " + data);
				// Any code other than 1004 posts what 9 with the server's data text, which the
				// handler shows as a toast; for 1004 nothing is posted at all.
				if (code != 1004) {
					msg.what = 9;
					msg.obj = data;
					mHandler.sendMessage(msg);
				}	
			} catch (JSONException e) {
				Log.d(TAG, "getMobileVerifyCode() : exception = " + e);
				msg.what = 4;
				mHandler.sendMessage(msg);
			}
		}	    	
    }    
    
    // Registers with the SMS code; the password is sent as an MD5 hash
    private void doRegister() {
    	// Read from the worker thread after onClick has checked that no field is blank and that
    	// the two passwords match.
    	String account = mAccount.getText().toString();
    	String password = mPassword.getText().toString();
    	String verifyCode = mMobileVerify.getText().toString();
    	
		// Hashed before it goes into the URL and into encryCode, so both carry the hash rather
		// than the typed text.
		password = PwCode.getMD5String(password);
    	
    	String httpUrl = "http://ucenter.acme.example/user/info/data/register2.htm?";
		httpUrl += "mobile=" + account;
		httpUrl += "&password=" + password;
		httpUrl += "&mobileCode=" + verifyCode;
		httpUrl += "&appType=49";
		// encryCode is computed by PwCode.getPassWordCode over a fixed prefix, the number and the
		// hashed password, joined in that order.
		httpUrl += "&encryCode=" + PwCode.getPassWordCode("acme" + account + password);
		
		Log.d(TAG, "doRegister() : sending register request");
		
		String jsonStr = NetworkUtil.httpGet(httpUrl);
		Log.d(TAG, "doRegister() : jsonStr = " + jsonStr);
		
		if (jsonStr == null) {
			Message msg = mHandler.obtainMessage();
			msg.what = 2;
			mHandler.sendMessage(msg);    					
		} else {
			try {
				JSONObject obj = new JSONObject(jsonStr);
				int code = obj.getInt("code");
				String data = obj.getString("data");
				
				// Success is decided by the ok flag, not by code; a missing ok key throws and
				// lands in the JSONException branch as a failure.
				boolean ok = obj.getBoolean("ok");
				Log.d(TAG, "doRegister() : code = " + code + ", data = " + data);
				
				if (ok == false) {
					Message msg = mHandler.obtainMessage();
					msg.what = 2;
					mHandler.sendMessage(msg);    					
				} else {
					// On success the number and the returned user id are saved and any stored
					// password is removed; TaskActivity reads account and userId from this file to
					// show the user and gate the daily task.
					SharedPreferences.Editor editor = mPref.edit();
					editor.putString("account", account);
					editor.remove("password");
					editor.putString("userId", data);
					editor.commit();
					Message msg = mHandler.obtainMessage();
					msg.what = 3;
					mHandler.sendMessage(msg);
				}				
			} catch (JSONException e) {
				Log.d(TAG, "doRegister() : exception = " + e);
				Message msg = mHandler.obtainMessage();
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
		}	    	
    }       

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
			
		case R.id.change_pic:
			new Thread(new Runnable() {
				public void run() {
					try {
						getVerificationCode();
					} catch (Exception e) {
						Log.d(TAG, "onClick(change_pic) : exception = " + e);
					}				    
				}
			}).start();			
			break;
			
		case R.id.get_mobile_verify:
			new Thread(new Runnable() {
				public void run() {
					try {
						getMobileVerifyCode();
					} catch (Exception e) {
						Log.d(TAG, "onClick(get_mobile_verify) : exception = " + e);
					}				    
				}
			}).start();			
			break;
			
		case R.id.register:
			// Each field is trimmed first, so one holding only spaces counts as empty. The checks
			// run in order, so an incomplete form is reported before an unticked agreement or a
			// password mismatch.
			if (mAccount.getText().toString().trim().equalsIgnoreCase("") ||
				mVerify.getText().toString().trim().equalsIgnoreCase("") ||
				mMobileVerify.getText().toString().trim().equalsIgnoreCase("") || 
				mPassword.getText().toString().trim().equalsIgnoreCase("") || 
				mPasswordAgain.getText().toString().trim().equalsIgnoreCase("")) {
				Toast.makeText(mContext, getResources().getString(R.string.register_content_incomplete), Toast.LENGTH_SHORT).show();
			} else if (!bCheck) {
				Toast.makeText(mContext, getResources().getString(R.string.not_agree_protocal_fail), Toast.LENGTH_SHORT).show();
			} else if (!mPassword.getText().toString().equals(mPasswordAgain.getText().toString())) {
				Toast.makeText(mContext, getResources().getString(R.string.password_not_match), Toast.LENGTH_SHORT).show();
			} else {     
				new Thread(new Runnable() {
					public void run() {
						try {
							doRegister();
						} catch (Exception e) {
							Log.d(TAG, "onClick(register) : exception = " + e);
						}				    
					}
				}).start();
			}
			break;
			
		case R.id.check:
			if (bCheck) {
				mCheck.setImageResource(R.drawable.check_off);				
			} else {
				mCheck.setImageResource(R.drawable.check_on);				
			}
			// The image is switched from the old value before the flag flips, so check_off shows
			// exactly when bCheck becomes false.
			bCheck = !bCheck;
			break;
			
		case R.id.protocal:
			intent = new Intent(this, TxtActivity.class);
			intent.putExtra("txt_type", 0);
			startActivity(intent);			
			break;
			
			 
		}	
	}
	
    /**
     * Runs on the main thread, so every view and toast update from the worker threads passes
     * through here. Codes: 0 captcha failed, 1 captcha ready, 2 registration failed, 3 success, 4
     * SMS request failed, 9 server text.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "mHandler msg.what = " + msg.what);
            if (msg.what == 0) {
            	Toast.makeText(mContext, getResources().getString(R.string.get_verify_data_fail), Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
				Drawable drawable = new BitmapDrawable(mVerifyCodeBmp);  
				mVerifyPic.setBackgroundDrawable(drawable);      		
            } else if (msg.what == 2) {
            	// A failed registration also starts a new captcha load, so the image shown is
            	// replaced after the failure toast.
            	Toast.makeText(mContext, getResources().getString(R.string.register_fail), Toast.LENGTH_SHORT).show();
            	// Load a new captcha after a failed registration
    			new Thread(new Runnable() {
    				public void run() {
    					try {
    						getVerificationCode();
    					} catch (Exception e) {
    						Log.d(TAG, "mHandler : exception = " + e);
    					}				    
    				}
    			}).start();            	            	
            } else if (msg.what == 3) {
            	Toast.makeText(mContext, getResources().getString(R.string.register_success), Toast.LENGTH_SHORT).show();
				// Only entry flag 5 also starts Launcher; in every case the screen finishes after
				// a successful registration.
				if (mFlag == 5) {
					Intent intent = new Intent(mContext, Launcher.class); 
					startActivity(intent);
				} 				
            	finish();            	
            } else if (msg.what == 4) {
            	Toast.makeText(mContext, getResources().getString(R.string.get_mobile_verify_fail), Toast.LENGTH_SHORT).show();           	            	
            } else if (msg.what == 9) {
            	Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();           	            	
            }            
        }
    };    
}
