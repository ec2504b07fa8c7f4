/*
 * Runs a one-shot memory cleanup screen. onCreate starts the circle and air animations, sends an
 * analytics event on a background thread, then calls cleanMemory, which kills background processes
 * and measures the change in free memory. A Handler stages the ending: after 2 s the animations
 * stop, a toast reports the results and the rocket flies up; the rocket is hidden 400 ms later and
 * the activity finishes at 1000 ms. The kill count and the freed MB reach the handler through
 * mCount and mCleanedSpace.
 */
package com.evlatec.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.b5m.mylauncher.R;
import com.evlatec.struct.BiStruct;
import com.evlatec.util.BiToJsonUtil;

import java.util.List;

public class CleanMemoryActivity extends Activity
{
	private static final String TAG = "[myLauncher][CleanMemoryActivity]";
	
	Context mContext = this;
	ImageView mCircle, mAir;
	Animation mCircleAnim, mRocketAnim;
	AnimationDrawable mAirAnim;
	RelativeLayout mRocketLayout;
	ImageView mRocket;
	
	// Device screen size
	int mScreenWidth  = 0;
	int mScreenHeight = 0;
	
	int mCount = 0;
	long mCleanedSpace  = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.clean_memory_activity);
	    
	    WindowManager wm = getWindowManager();
		Display display  = wm.getDefaultDisplay();
		mScreenWidth  = display.getWidth();
		mScreenHeight = display.getHeight();
		Log.d(TAG, "onCreate() : mScreenWidth = " + mScreenWidth + ", mScreenHeight = " + mScreenHeight);
	    
	    mCircle = (ImageView)findViewById(R.id.circle_img);
	    mCircleAnim = AnimationUtils.loadAnimation(this, R.anim.acce_circle_anim);
	    mCircle.startAnimation(mCircleAnim);
	    
	    mAir = (ImageView) findViewById(R.id.air_img);
	    mAir.setBackgroundResource(R.anim.acce_air_anim);
	    mAirAnim = (AnimationDrawable)mAir.getBackground();
	    // AnimationDrawable.start() does nothing while the drawable counts as running, so stopping
	    // it first makes the start take effect.
	    mAirAnim.stop();
	    mAirAnim.start();
	    
	    mRocketLayout = (RelativeLayout) findViewById(R.id.rocket_layout);
	    mRocket = (ImageView) findViewById(R.id.rocket_img);
	    
	    // The analytics record is built and sent off the main thread, alongside cleanMemory, and
	    // nothing waits for it to finish.
	    new Thread(new Runnable() {
	    	  @Override
	    	  public void run() {
		    	BiStruct bi = new BiStruct();
		    	BiToJsonUtil util = new BiToJsonUtil(mContext);
		    	bi.l1 = mContext.getResources().getString(R.string.wozhuo_clean);
		    	bi.l2 = mContext.getResources().getString(R.string.wozhuo_clean);
		    	bi.et = "1007";
		    	bi.ei = "";
		    	bi.li = "";
		    	util.doBI(bi);
	    	  }
	    }).start();
	    
	    // Runs on the main thread, so onCreate returns only after every kill request and both
	    // memory reads are done.
	    cleanMemory();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Message 0 ends the cleanup display and schedules 1 and 2; message 1 hides the rocket 400 ms
	 * later, while its 500 ms flight is still running; message 2 finishes the activity 1000 ms
	 * after message 0.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Log.d(TAG, "mHandler msg.what = " + msg.what);
			if (msg.what == 0)
			{
				mCircle.clearAnimation();
		    	mAirAnim.stop();
		    	
		    	String strFormat = getResources().getString(R.string.clean_memory_toast);
				String str = String.format(strFormat, mCount, mCleanedSpace);
		    	Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
		    	
		    	activeRocket();
		    	
		    	Message hideRocketMsg = new Message();
		    	hideRocketMsg.what = 1;
		    	sendMessageDelayed(hideRocketMsg, 400);
		    	
		    	Message finishMsg = new Message();
		    	finishMsg.what = 2;
		    	sendMessageDelayed(finishMsg, 1000);
			}
			else if (msg.what == 1)
			{
				mRocketLayout.setVisibility(View.GONE);
			}
			else if (msg.what == 2)
			{
				finish();
			}
		}
	};
	
	/**
	 * Clean up the memory
	 */
	private void cleanMemory()
	{
		Log.d(TAG, "Enter cleanMemory()");
		
		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> infoList = am.getRunningAppProcesses();
		am.getRunningServices(100);
		
		long beforeMem = getAvailMemory(this);
		Log.d(TAG, "cleanMemory() : beforeMem = " + beforeMem);
		
		int count = 0;
		if (infoList != null)
		{
			for (int i = 0; i < infoList.size(); i++)
			{
				RunningAppProcessInfo appProcessInfo = infoList.get(i);
				Log.d(TAG, "process name : " + appProcessInfo.processName);
				Log.d(TAG, "importance : " + appProcessInfo.importance);
				
				// A larger importance value means less important, so foreground and visible
				// processes are skipped and only processes below visible are killed.
				if (appProcessInfo.importance > RunningAppProcessInfo.IMPORTANCE_VISIBLE)
				{
					String[] pkgList = appProcessInfo.pkgList;
					for (int j = 0; j < pkgList.length; j++)
					{
						Log.d(TAG, "It will be killed, package name : " + pkgList[j]);
						am.killBackgroundProcesses(pkgList[j]);
						// This counts packages, not processes: a process holding 3 packages adds
						// 3, and a package listed under two processes is counted twice.
						count ++;
					}
				}
			}
		}
		
		long afterMem = getAvailMemory(this);
		Log.d(TAG, "cleanMemory() : afterMem = " + afterMem);
		
		mCount = count;
		// The result is in whole MB; for example, 812 before and 930 after gives 118. Memory taken
		// by others in the meantime can make it zero or negative.
		mCleanedSpace = afterMem - beforeMem;
		stopAnimExit();
	}
	
	/**
	 * Get the available memory in MB
	 */
	private long getAvailMemory(Context context)
	{
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		Log.d(TAG, "getAvailMemory() : " + mi.availMem / (1024 * 1024));
		// Integer division truncates to whole MB: 1,610,612,735 bytes gives 1535, not 1536.
		return mi.availMem / (1024 * 1024);
	}
	
	/**
	 * Exit this activity
	 */
	private void stopAnimExit()
	{
		Message msg = new Message();
		msg.what = 0;
		// The fixed 2 s delay keeps the animations on screen however quickly cleanup itself
		// finished.
		mHandler.sendMessageDelayed(msg, 2000);
	}
	
	/**
	 * Rocket filled animation 
	 */
	private void activeRocket()
	{
		// Moves the rocket layout one full screen height upward over 500 ms, which puts it past
		// the top edge.
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -(float)mScreenHeight);
		anim.setDuration(500);
		mRocketLayout.startAnimation(anim);
	}
}
