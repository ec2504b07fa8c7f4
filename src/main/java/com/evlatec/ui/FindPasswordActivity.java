/*
 * Screen for resetting a forgotten password by mobile number. Each button starts a background
 * thread that calls one network method. That method parses the JSON reply and posts a numbered
 * Message to mHandler, which updates views and shows toasts on the thread that created the
 * activity. mVerifyCodeBmp is the only data passed between the threads outside a Message. A
 * successful reset returns the user to LoginActivity.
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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.b5m.mylauncher.R;
import com.evlatec.util.Constant;
import com.evlatec.util.NetworkUtil;
import com.evlatec.util.PwCode;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "[mylauncher][FindPasswordActivity]";
	private Context mContext;
	private SharedPreferences mPref;
	private ImageView mBack;
	private EditText mAccount;
	private EditText mVerify;
	private EditText mMobileVerify;
	private EditText mPassword;
	private EditText mPasswordAgain;
	private TextView mChangePic;
	private TextView mGetMobileCode;
	private TextView mConfirm;
	private ImageView mVerifyPic;

	//verification picture
	Bitmap mVerifyCodeBmp;
	boolean bCheck = true;

	/**
	 * Message codes: 0 means the picture could not be fetched, 1 means the picture is ready in
	 * mVerifyCodeBmp, 2 means the reset request failed, 3 means the reset succeeded, 4 means the
	 * SMS request failed, and 9 means the server sent a message in obj to show as is.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(TAG, "mHandler msg.what = " + msg.what);
			if (msg.what == 0) {
				//get verify data fail
				Toast.makeText(mContext, getResources().getString(R.string.get_verify_data_fail), 
						Toast.LENGTH_SHORT).show();
			}  else if (msg.what == 1) {
				//get verify code success
				Drawable drawable = new BitmapDrawable(mVerifyCodeBmp);
				// mVerifyCodeBmp was assigned on the worker thread before it sent code 1, so the
				// bitmap is in place by the time this runs.
				mVerifyPic.setBackgroundDrawable(drawable);
			} else if (msg.what == 2) {
				//find failed!
				Toast.makeText(mContext, getResources().getString(R.string.password_reset_fail), 
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 3) {
				//find passworld success
				Toast.makeText(mContext, getResources().getString(R.string.password_reset_done), 
						Toast.LENGTH_SHORT).show();
				//start login activity
				Intent intent = new Intent(mContext, LoginActivity.class);
				// finish() removes this screen, so pressing back from the login screen does not
				// reopen the reset form.
				startActivity(intent);
				finish();
			} else if (msg.what == 4) {
				//get mobile verify fail
				Toast.makeText(mContext, getResources().getString(R.string.get_mobile_verify_fail), 
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 9) {
				String data = (String)msg.obj;
				Toast.makeText(mContext, data, 
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.find_password_activity);
		this.mContext = this;
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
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
		mConfirm = (TextView)findViewById(R.id.confirm);
		mConfirm.setOnClickListener(this);

		// getUUID reopens the same "mylauncher" file, so this reference is not required before
		// getUUID runs.
		mPref = getSharedPreferences("mylauncher", MODE_PRIVATE);

	}

	public String getUUID()
	{
		mPref = getSharedPreferences("mylauncher", MODE_PRIVATE);
		String uid = mPref.getString("uuid", "");
		// An empty stored value means no id has been saved yet. Once one is written, every later
		// call returns that same string, so the device keeps a single equipmentId across launches.
		if(uid.equalsIgnoreCase(""))
		{
			//使用java提供的UUID生成类获得一个唯一uuid
			UUID uuid = UUID.randomUUID();
			SharedPreferences.Editor editor = mPref.edit();
			editor.putString("uuid", uuid.toString());
			// commit() writes synchronously, so the id is on disk before the network request that
			// uses it is built.
			editor.commit();
			Constant.sid = uuid.toString();
			return uuid.toString();
		}
		return uid;
	}

	// 获取验证码
	private void getVerificationCode() {
		// Called only from the change_pic click on a worker thread, so the picture is loaded only
		// when the user asks for it.
		String httpUrl = "http://account.example/sys/image/validate.htm?" +
				"equipmentId=" + getUUID();
		Log.d(TAG, "getVerificationCode() : httpUrl = " + httpUrl);
		String jsonStr = NetworkUtil.httpGet(httpUrl);
		Log.d(TAG, "getVerificationCode() : jsonStr = " + jsonStr);
		Message msg = new Message();
		if (jsonStr == null) {
			msg.what = 0;
			mHandler.sendMessage(msg);
		} else {
			try {
				JSONObject obj = new JSONObject(jsonStr);
				// getInt throws JSONException when "code" is missing or not numeric. The catch
				// below turns that into message 0, the same as a null reply.
				int code = obj.getInt("code");
				String bmpUrl = obj.getString("data");
				Log.d(TAG, "getVerificationCode() : code = " + code + ", bmpUrl = " + bmpUrl);
				if(code == 2000 && bmpUrl != null) {
					// The bitmap is downloaded here on the worker thread. The field is set before
					// message 1 is queued, so the handler reads the new image.
					mVerifyCodeBmp = NetworkUtil.urlToBitmap(bmpUrl);
					msg.what = 1;
					mHandler.sendMessage(msg);
				} else {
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

	//获取手机验证码
	private void getMobileVerifyCode() {
		// The number is trimmed, so " 123 " is sent as "123". The same trimmed value goes into the
		// MD5 input below, so the two parameters match.
		String mobile = mAccount.getText().toString().trim();
		String httpUrl = "http://account.example/user/info/findPwdByMobile1.htm?";
		httpUrl += "mobile=" + mobile;
		httpUrl += "&appType=49";
		// encryCode is the MD5 of the fixed prefix followed by the mobile number, recomputed for
		// every request.
		httpUrl += "&encryCode=" + PwCode.getMD5String("YOUR_APP_KEY" + mobile);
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
				boolean ok = obj.getBoolean("ok");
				Log.d(TAG, "getMobileVerifyCode() : code = " + code + ", data = " + data);
				// Only an ok of false produces a message here, using the server's own "data" text
				// as the toast. A JSON error or a null reply gives code 4 instead.
				if (!ok) {
					msg.what = 9;
					msg.obj = data;
					mHandler.sendMessage(msg);
				}
			} catch (JSONException exception) {
				Log.d(TAG, "getMobileVerifyCode() : exception = " + exception);
				msg.what = 4;
				mHandler.sendMessage(msg);
			}
		}
	}

	//找回密码
	private void doFind() {
		String account = mAccount.getText().toString().trim();
		// The password is not trimmed, so spaces count. onClick compared the same untrimmed text
		// with the second field.
		String password = mPassword.getText().toString();
		String verifyCode = mMobileVerify.getText().toString().trim();
		// The new password is sent as its MD5 digest, not as the typed text.
		password = PwCode.getMD5String(password);

		String httpUrl = "http://account.example/user/info/findPwdByMobile3.htm?";
		httpUrl += "mobile=" + account;
		httpUrl += "&code=" + verifyCode;
		httpUrl += "&newPassword=" + password;
		httpUrl += "&appType=49";
		httpUrl += "&encryCode=" + PwCode.getMD5String("YOUR_APP_KEY" + account);
		Log.d(TAG, "doFind() : mobile = " + account);
		String jsonStr = NetworkUtil.httpGet(httpUrl);
		Log.d(TAG, "doFind() : jsonStr = " + jsonStr);
		// obtainMessage() takes a Message from the pool and targets mHandler, unlike the new
		// Message() used in the other two methods.
		Message msg = null;
		if (jsonStr == null) {
			// find fail.
			msg = mHandler.obtainMessage();
			msg.what = 2;
			mHandler.sendMessage(msg);
		} else {
			try {
				JSONObject obj = new JSONObject(jsonStr);
				int code = obj.getInt("code");
				String data = obj.getString("data");
				boolean ok = obj.getBoolean("ok");
				Log.d(TAG, "doRegister() : code = " + code + ", data = " + data);
				// Only ok decides the outcome. code is logged but does not change the branch
				// taken.
				if (ok) {
					//reset password success
					msg = mHandler.obtainMessage();
					msg.what = 3;
					mHandler.sendMessage(msg);
				} else {
					msg = mHandler.obtainMessage();
					msg.what = 9;
					msg.obj = data;
					mHandler.sendMessage(msg);
				}
			} catch (JSONException exception) {
				Log.d(TAG, "doFind() : exception = " + exception);
				msg = mHandler.obtainMessage();
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			// Back always opens LoginActivity explicitly instead of relying on the back stack.
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.change_pic:
			// Network calls cannot run on the main thread on Android, so each request gets its own
			// thread. Any exception is caught and only logged, so the user sees no toast in that
			// case.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						getVerificationCode();
					} catch (Exception exception) {
						Log.d(TAG, "onClick(change_pic) : exception = " + exception);
					}
				}
			}).start();
			break;
		case R.id.get_mobile_verify:
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						getMobileVerifyCode();
					} catch (Exception exception) {
						Log.d(TAG, "onClick(get_mobile_verify) : exception = " + exception);
					}
				}
			}).start();
			break;
		case R.id.confirm:
			// The check is exact, so "abc" and "abc " do not match, and the toast is shown without
			// any network request.
			if (!mPassword.getText().toString().equals(
					mPasswordAgain.getText().toString())) {
				Toast.makeText(mContext, getResources().getString(R.string.password_not_match),
						Toast.LENGTH_SHORT).show();
			} else {
				// The reset runs only after both password fields match. The SMS code, account and
				// password are read from the fields inside doFind on the worker thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							doFind();
						} catch (Exception exception) {
							Log.d(TAG, "onClick(confirm) : exception = " + exception);
						}
					}
				}).start();
			}
			break;

		default:
			break;
		}
	}
}
