/*
 * Shows the stored user's name, point total and avatar, and routes taps to login or to the
 * daily-task screen. onCreate and the login tap each send a BI event from a worker thread through
 * BiToJsonUtil. Every resume rereads account and userId from the shared preferences written by
 * RegisterActivity. Two worker threads then fetch the point summary and the avatar, store the
 * results in mBz and mUserBmp, and post codes to mHandler, which updates views on the main thread.
 * An empty userId skips both fetches and blocks the daily task.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b5m.mylauncher.R;
import com.evlatec.struct.BiStruct;
import com.evlatec.util.BiToJsonUtil;
import com.evlatec.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskActivity extends Activity implements View.OnClickListener {
	private TextView mBangZuan;
	private TextView mVipDay;
	private ImageView mUserPic; 
	private TextView mUserName;
	private RelativeLayout mDailyTaskLayout;
	private static final String TAG = "[mylauncher][TaskActivity]";
	Context mContext;
	/**
	 * Empty means no user is stored; refreshBzVip, refreshUserPic and the daily-task tap all test
	 * for this.
	 */
	String mUserId = "";
	/**
	 * Text shown for the point total. It starts at 0 and is overwritten with tradeAmount before
	 * what 0 is posted.
	 */
	String mBz = "0";
	SharedPreferences mPref;
	Bitmap mUserBmp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.task_activity);
		
	    mUserPic = (ImageView) findViewById(R.id.user_pic);
	    mUserPic.setOnClickListener(this);
	    mUserName = (TextView) findViewById(R.id.user_name);
	    mUserName.setOnClickListener(this);
		mBangZuan = (TextView) findViewById(R.id.bangzuan);
		mDailyTaskLayout = (RelativeLayout) findViewById(R.id.dailytask_layout);
		mDailyTaskLayout.setOnClickListener(this);
		
		mContext = this;
		
		// Sends the screen-open event with empty ei and li; the login tap sends the same labels
		// with those two filled in.
		new Thread(new Runnable() {
			public void run() {
				BiStruct biValues = new BiStruct();
				BiToJsonUtil biUtil = new BiToJsonUtil(mContext);
				
				biValues.l1 = mContext.getResources().getString(R.string.wozhuo_task);
				biValues.l2 = mContext.getResources().getString(R.string.wozhuo_task);
				biValues.et = "1007";
				biValues.ei = "";
				biValues.li = "";
				biUtil.doBI(biValues);				
			}
		}).start();		
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reread on each resume, so a login or registration finished on another screen shows up on
		// return. When account is empty, the name view keeps its previous text.
		mPref = getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
		String accnt = mPref.getString("account", "");
		
		if (!"".equals(accnt)) {
			mUserName.setText(accnt);
		} 
		
		mPref = getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
		// Must be read before the threads start, since both fetches build their query from this
		// field.
		mUserId = mPref.getString("userId", "");
		Log.d(TAG, "onResume() : mUserId = " + mUserId);
		// The two fetches run in parallel and post independently, so either result can arrive
		// first.
		new Thread(new Runnable() {
			public void run() {
				try {
					refreshBzVip();
				} catch (Exception e) {
					Log.d(TAG, "onResume.refreshBzVip() : exception = " + e);
				}				    
			}
		}).start();
		
		new Thread(new Runnable() {
			public void run() {
				try {
					refreshUserPic();
				} catch (Exception e) {
					Log.d(TAG, "onResume.refreshUserPic() : exception = " + e);
				}				    
			}
		}).start();		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// Loads the user's point summary
	private void refreshBzVip() {
		if (!"".equals(mUserId)) {
			String httpUrl = "http://bps.acme.example:8080/bz-query/MyPointSummary.htm?";
			httpUrl += "userId=" + mUserId;
			Log.d(TAG, "refreshBzVip() : httpUrl = " + httpUrl);
			
			String jsonStr = NetworkUtil.httpGet(httpUrl);
			Log.d(TAG, "refreshBzVip() : jsonStr = " + jsonStr);
			if (jsonStr == null) {
				Message msg = mHandler.obtainMessage();
				msg.what = 1;
				mHandler.sendMessage(msg);
			} else {
				try {
					JSONObject obj = new JSONObject(jsonStr);
					int code = obj.getInt("code");
					String jmsg = obj.getString("msg");
					Log.d(TAG, "refreshBzVip() : code = " + code + ", jmsg = " + jmsg);
					
					// Only code 100 counts as success; any other code posts the server's msg text
					// as what 2 for a toast.
					if (code != 100) {
						Message msg = mHandler.obtainMessage();
						msg.what = 2;
						msg.obj = jmsg;
						mHandler.sendMessage(msg);
					} else {
						String data = obj.getString("data");
						Log.d(TAG, "refreshBzVip() : data = " + data);
						
						JSONObject objData = new JSONObject(data);
						// tradeAmount is kept as a string and put on the view unchanged.
						mBz = objData.getString("tradeAmount");
						Message msg = mHandler.obtainMessage();
						msg.what = 0;
						mHandler.sendMessage(msg);
					}					
				} catch (JSONException e) {
					Log.d(TAG, "refreshBzVip() : exception = " + e);
					Message msg = mHandler.obtainMessage();
					msg.what = 1;
					mHandler.sendMessage(msg);
				}
			}			
		}
	}
	
	// Loads the user's avatar
	private void refreshUserPic() {
		if (!"".equals(mUserId)) {
			String httpUrl = "http://ucenter.acme.example/user/user/data/info.htm?identifier=" + mUserId;
			httpUrl += "&params=avatar";
			Log.d(TAG, "refreshUserPic() : httpUrl = " + httpUrl);
			
			String jsonStr = NetworkUtil.httpGet(httpUrl);
			Log.d(TAG, "refreshUserPic() : jsonStr = " + jsonStr);
			if (jsonStr == null) {
				Message msg = mHandler.obtainMessage();
				msg.what = 4;
				mHandler.sendMessage(msg);
			} else {
				try {
					JSONObject obj = new JSONObject(jsonStr);
					int code = obj.getInt("code");
					Log.d(TAG, "refreshUserPic() : code = " + code);
					
					// Avatar success is code 1, not the 100 the point query uses. Any other code,
					// a parse error or a failed image download all post what 4.
					if (code != 1) {
						Message msg = mHandler.obtainMessage();
						msg.what = 4;
						mHandler.sendMessage(msg);
					} else {
						String data = obj.getString("data");
						Log.d(TAG, "refreshUserPic() : data = " + data);
						
						JSONObject objData = new JSONObject(data);
						String pic = objData.getString("avatar");
						Log.d(TAG, "refreshUserPic() : pic = " + pic);
						mUserBmp = NetworkUtil.urlToBitmap(pic);
						Message msg = mHandler.obtainMessage();
						// Checked because the image download can fail even after the JSON reports
						// success.
						if (mUserBmp == null) {
							msg.what = 4;
						} else {
							msg.what = 3;
						}
						mHandler.sendMessage(msg);
					}					
				} catch (JSONException e) {
					Log.d(TAG, "refreshUserPic() : exception = " + e);
					Message msg = mHandler.obtainMessage();
					msg.what = 4;
					mHandler.sendMessage(msg);
				}
			}			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_pic:
		case R.id.user_name:
			new Thread(new Runnable() {
				public void run() {
					BiStruct biValues = new BiStruct();
					BiToJsonUtil biUtil = new BiToJsonUtil(mContext);
					
					biValues.l1 = mContext.getResources().getString(R.string.wozhuo_task);
					biValues.l2 = mContext.getResources().getString(R.string.wozhuo_task);
					biValues.et = "1007";
					biValues.ei = mContext.getResources().getString(R.string.login_register_model);
					biValues.li = mContext.getResources().getString(R.string.login_register);
					biUtil.doBI(biValues);				
				}
			}).start();					
			// Login opens whether or not a user is already stored.
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);			
			break;
			
		case R.id.dailytask_layout:
			// Without a stored userId the daily task is refused with a toast instead of being
			// opened.
			if ("".equals(mUserId)) {
				Toast.makeText(this, getResources().getString(R.string.not_login), Toast.LENGTH_SHORT).show();
			} else {
				Intent dailyTaskIntent = new Intent(this, TaskDailyActivity.class);
				startActivity(dailyTaskIntent);
			}
			break;
		}
	}

	/**
	 * Runs on the main thread. Codes: 0 shows mBz, 1 points failed, 2 server message, 3 paints
	 * mUserBmp, 4 avatar failed.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(TAG, "mHandler msg.what = " + msg.what);
			if (msg.what == 0) {   // points loaded
				mBangZuan.setText(mBz);
			} else if (msg.what == 1) {
				Toast.makeText(mContext, getResources().getString(R.string.get_bz_data_fail),
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 2) {
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 3) {
				Drawable drawable = new BitmapDrawable(mUserBmp);
				mUserPic.setBackgroundDrawable(drawable);
			} else if (msg.what == 4) {
				Toast.makeText(mContext, getResources().getString(R.string.get_user_pic_fail),
						Toast.LENGTH_SHORT).show();
			}			
		}
	};
}
