/*
 * Builds a launcher page of shortcut tiles, all routed through one click handler that opens
 * activities, launches or downloads two apps, opens the system calendar, or fetches a new
 * wallpaper. The wallpaper path runs in order: showLoadingAnim on the UI thread, then loadData on
 * a worker thread, then setWallPaper, which reports back through mHandler so the loading cover,
 * preview and toast change on the handler's thread. The last wallpaper address is kept in
 * SharedPreferences and sent with the next request. A calendar tile shows the current month and
 * day and is refreshed on every resume.
 */
package com.evlatec.ui;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b5m.mylauncher.Launcher;
import com.b5m.mylauncher.R;
import com.evlatec.util.Constant;
import com.evlatec.util.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class FunctionPageFragment extends Fragment implements View.OnClickListener{
	
	private static final String TAG = "[mylauncher][FunctionPageFragment]";
	Context mContext;
	/**
	 * Preferences file "mylauncher"; it holds "wallpaper_single_url", read before each request and
	 * overwritten after each successful parse.
	 */
	SharedPreferences mPref;
	/**
	 * Overlay over the preview that is visible only while a wallpaper request is in flight.
	 */
	RelativeLayout mPreviewCover;
	
	// below for wallpaper changing
	ImageView mPreviewImg, mRefreshCircle;
	/**
	 * Non-null once a load has started, and used by hideLoadingAnim to decide whether an animation
	 * needs clearing.
	 */
	Animation mCircleAnim;
	
	// function layout
	LinearLayout mWallpaperMarketLayout, mSwitchLayout, mSearchLayout, mWallpaperLayout, mMemoryCleanLayout, mB5mLayout, mBhpLayout;
	LinearLayout mTaskLayout, mCalendarLayout, mDeskSettingLayout;
	
	// calendar part
	String[] mMonth;
	/**
	 * mMonth is indexed by the zero-based Calendar.MONTH value, so the array is expected to hold
	 * twelve names, January first.
	 */
	TextView mMonthTxt, mDateTxt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Cached once; mHandler, the network code and the toasts all use it later, including from
		// worker threads.
		mContext = getActivity();
		mPref = mContext.getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.function_page_fragment, container, false);
		
		// function layout
		mWallpaperMarketLayout = (LinearLayout) view.findViewById(R.id.wallpaper_market_layout);
		mWallpaperMarketLayout.setOnClickListener(this);
				
		mSwitchLayout = (LinearLayout) view.findViewById(R.id.switch_layout);
		mSwitchLayout.setOnClickListener(this);
				
		mSearchLayout = (LinearLayout) view.findViewById(R.id.search_layout);
		mSearchLayout.setOnClickListener(this);
				
		mWallpaperLayout = (LinearLayout) view.findViewById(R.id.wallpaper_layout);
		mWallpaperLayout.setOnClickListener(this);
				
		mMemoryCleanLayout = (LinearLayout) view.findViewById(R.id.memory_clean_layout);
		mMemoryCleanLayout.setOnClickListener(this);
		
		// below app shortcuts
		mB5mLayout = (LinearLayout) view.findViewById(R.id.b5m_layout);
		mB5mLayout.setOnClickListener(this);
		
		mBhpLayout = (LinearLayout) view.findViewById(R.id.bhp_layout);
		mBhpLayout.setOnClickListener(this);
		
		// below task
		mTaskLayout = (LinearLayout) view.findViewById(R.id.task_layout);
		mTaskLayout.setOnClickListener(this);
		
		mCalendarLayout = (LinearLayout) view.findViewById(R.id.calendar_layout);
		mCalendarLayout.setOnClickListener(this);
				
		mDeskSettingLayout = (LinearLayout) view.findViewById(R.id.desk_setting_layout);
		mDeskSettingLayout.setOnClickListener(this);
		
		// below part for wallpaper changing		
		mPreviewImg = (ImageView) view.findViewById(R.id.preview_img);
		mPreviewCover = (RelativeLayout) view.findViewById(R.id.preview_cover);
		mRefreshCircle = (ImageView) view.findViewById(R.id.refresh_circle);
		
		// below calendar
		mMonthTxt = (TextView) view.findViewById(R.id.month_txt);
		mDateTxt = (TextView) view.findViewById(R.id.date_txt);
		// Loaded here rather than in onCreate because getResources needs the fragment attached,
		// and updateCalendar relies on it being set before onResume.
		mMonth = getResources().getStringArray(R.array.month_of_year);
		
		return view;
	}
	
	@Override
    public void onResume() {
    	Log.d(TAG, "Enter onResume()");
    	super.onResume();
    	// Refreshing on every resume keeps the tile correct when the launcher returns after
    	// midnight.
    	updateCalendar();
	}
	
	private void updateCalendar(){
		Calendar c = Calendar.getInstance();
		// The zone is fixed rather than taken from the device, so the shown day follows GMT+8
		// whatever the phone's setting.
		c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		String month = String.valueOf(c.get(Calendar.MONTH));
		String date = String.valueOf(c.get(Calendar.DATE));
		Log.d(TAG, "updateCalendar() : month = "+month+", date = "+date);
		// Month goes int to String and back to int for the index; for example, in March
		// Calendar.MONTH is 2, so mMonth[2] is shown, while DATE is already 1-based and printed as
		// is, such as "15".
		mMonthTxt.setText(mMonth[Integer.parseInt(month)]);
		mDateTxt.setText(date);
	}
	
	// below part for wallpaper changing
	private void showLoadingAnim(){
		mPreviewCover.setVisibility(View.VISIBLE);
		// A fresh animation is loaded on every tap, replacing any earlier one held in mCircleAnim.
		mCircleAnim = AnimationUtils.loadAnimation(mContext, R.anim.acce_circle_anim);
		mRefreshCircle.startAnimation(mCircleAnim);
	}
	
	private void hideLoadingAnim(){
		if (mCircleAnim != null) {
			mRefreshCircle.clearAnimation();
		}
		mPreviewCover.setVisibility(View.GONE);
	}
	
	private void getWallpaperFromServer(){
		// Network and wallpaper work must stay off the UI thread; every exception, including from
		// setWallPaper, is only logged, so a crash there would leave the loading cover showing.
		new Thread( new Runnable(){
			@Override
			public void run() {
				try{
					loadData();
				}catch (Exception exception) {
					Log.d(TAG, "getWallpaperFromServer() : exception = " + exception);
				}
			}
		}).start();
	}
	
	private void loadData(){
		String url = "http://m.shop.example/api/task/?action=getPhoto&url=";
		
		// The previous picture address is appended to the request, presumably so the server can
		// return a different one; a fixed default is sent before any success.
		String lastPicUrl = mPref.getString("wallpaper_single_url", "hello_rifle");
		String jsonOriginalStr = NetworkUtil.httpGet(url+lastPicUrl);
		Log.d(TAG, "loadData() : jsonOriginalStr = "+jsonOriginalStr);
		boolean bParseSuccess = false;
		String picUrl = null;
		if (jsonOriginalStr != null) {
			try {
				JSONObject obj = new JSONObject(jsonOriginalStr);
				int code = obj.getInt("code");
				Log.d(TAG, "loadData() : code = "+code);
				// Only code 2000 counts as success; any other code, a null response or a JSON
				// error all fall through to the failure messages.
				if (code == 2000) {
					String data = obj.getString("data");
					// "data" is read as a string and parsed again as its own object before "url"
					// is taken from it.
					JSONObject dataObj = new JSONObject(data);
					picUrl = dataObj.getString("url");					
					Log.d(TAG, "loadData() : picUrl = "+picUrl);
					if (picUrl != null) {
						bParseSuccess = true;
					}
				}
			}catch (JSONException exception) {
				Log.d(TAG, "loadData() : exception = "+exception);
			}
		}
		Log.d(TAG, "loadData() : bParseSuccess = "+bParseSuccess);
		// The new address is committed before the download, so it is saved even if the bitmap or
		// the wallpaper call later fails.
		if (bParseSuccess) {
			SharedPreferences.Editor editor = mPref.edit();
			editor.putString("wallpaper_single_url", picUrl);
			editor.commit();
			setWallPaper(picUrl);
		}else {
			// Hide (2) is sent before the toast (0), so the cover is gone when the failure message
			// appears.
			Message msg = new Message();
			msg.what = 2;
			mHandler.sendMessage(msg);
			msg = mHandler.obtainMessage();
			msg.what = 0;
			mHandler.sendMessage(msg);
		}
	}
	
	// 0: loading failed, 1: show preview, 2: hide loading animation
	Handler mHandler = new Handler() {
		// The handler is bound to the looper of the thread that creates the fragment. Worker
		// threads send it messages so all view changes and toasts happen on that thread.
		public void handleMessage(Message msg) {			
			super.handleMessage(msg);
			Log.d(TAG, "mHandler msg.what = "+msg.what);
			if (msg.what == 0) {
				Toast.makeText(mContext, getResources().getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
			}else if (msg.what == 1) {
				startPreview((Bitmap) msg.obj);
			}else if (msg.what == 2) {
				hideLoadingAnim();
			}
		};
	};	
	
	private void setWallPaper(final String url){
		Log.d(TAG, "setWallPaper() : url = "+url);
		Message msg = new Message();
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
		// The download is blocking; it runs on the worker thread started by
		// getWallpaperFromServer.
		Bitmap bmp = NetworkUtil.urlToBitmap(url);
		if (bmp != null) {
			boolean bSuccess = true;
			try {
				wallpaperManager.setBitmap(bmp);
			} catch (IOException exception) {
				Log.d(TAG, "setWallPaper() : exception io = "+exception);
				bSuccess = false;
			}
			// The cover is hidden whether or not setBitmap succeeded. After an IOException no
			// toast is sent, so the user only sees the cover disappear.
			msg = mHandler.obtainMessage();
			msg.what = 2;
			mHandler.sendMessage(msg);
			if (bSuccess) {
				msg = mHandler.obtainMessage();
				msg.what = 1;
				msg.obj = bmp;
				mHandler.sendMessage(msg);
				
				// The task counter update is another network step on its own thread; its failure
				// is logged and does not affect the wallpaper already set.
				new Thread( new Runnable() {
					@Override
					public void run() {
						try{
							  Constant.updateTaskNum(mContext, "changeWallAdd");
						} catch (Exception exception) {
							 Log.d(TAG, "setWallPaper() : exception 02 = "+exception);
						}
					}
				}).start();
			}
		}else {
			msg = mHandler.obtainMessage();
			msg.what = 2;
			mHandler.sendMessage(msg);
			
			msg = mHandler.obtainMessage();
			msg.what = 0;
			mHandler.sendMessage(msg);
		}
	}
	
	private void startPreview(Bitmap bmp){
		Log.d(TAG, "startPreview() : bmp = "+bmp);
		android.graphics.drawable.Drawable drawable = new BitmapDrawable(bmp);
		mPreviewImg.setBackground(drawable);
		// Fades the preview from transparent to opaque over 1000 ms; setFillAfter keeps it fully
		// opaque once the fade ends.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(1000);
		alphaAnimation.setFillAfter(true);
		mPreviewImg.startAnimation(alphaAnimation);
	}
	
	private int checkLocalFileCount(){
		String path = WallPaperDownloadedActivity.getInnerSDCardPath()+"/wozhuo/wallpaper/";
		File[] files = new File(path).listFiles();
		// Counts the entries in the wallpaper folder under the inner SD card path returned by
		// WallPaperDownloadedActivity.
		int count = files.length;
		Log.d(TAG, "checkLocalFileCount() : path = "+path+", count = "+count);
		
		return count;
	}
	// above part for wallpaper changing	
    
    private void startActivity(Class cls){
    	// Class-based overload for the fragment's own screens, which are opened with an explicit
    	// intent in this package.
    	Intent intent = new Intent(mContext, cls);
    	startActivity(intent);
    }
    
    // below start app
    public void startAPPByName(String appPackageName){
		// Any exception while resolving or launching the package falls back to downloading it, so
		// a missing app leads to its download page instead of a crash.
		try{
			Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(appPackageName);
			startActivity(intent);
		}catch(Exception exception){
			Log.d(TAG, "startAPP() : exception = "+exception);
			downloadAPPByName(appPackageName);
		}
	}
    
    private void downloadAPPByName(String appPackageName) {
       	try{
    		// Only these two package names have a download address; any other name does nothing
    		// and shows no message.
    		if (appPackageName.equalsIgnoreCase("com.b5mandroid")) {
    			Uri uri = Uri.parse("http://dl.shop.example/shop/app/shop.apk");  
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
		        startActivity(intent);
			}else if(appPackageName.equalsIgnoreCase("com.b5m.korea")){
				Uri uri = Uri.parse("http://dl.shop.example/mobile/apk/korea_guanwang.apk");  
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
		        startActivity(intent);
			}
    	}catch(Exception exception){
    		Log.d(TAG, "downloadAPPByName() : exception = "+exception);
    		Toast.makeText(mContext, getResources().getString(R.string.download_app_fail), Toast.LENGTH_SHORT).show();
    	}
	}
    
    private void openCalendar(){
    	try{
	    	Intent i = new Intent();
	    	ComponentName cn = null;
	    	// Chooses the AOSP calendar component from Froyo onward and the older component before
	    	// it; only ActivityNotFoundException is caught, so other launch errors propagate.
	    	if(Integer.parseInt(Build.VERSION.SDK)>=Build.VERSION_CODES.FROYO) {
	    		cn = new ComponentName("com.android.calendar", "com.android.calendar.LaunchActivity");
	    	}else {
	    		cn = new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity");
	    	}
	    	i.setComponent(cn);
	    	startActivity(i);
    	}catch(ActivityNotFoundException exception){
			Log.d(TAG, "openCalendar() : exception = "+exception);
		}
    }
    
    @SuppressWarnings("rawtypes")
	@Override
    public void onClick(View v) {
        // Tiles are told apart by view id, and each id is registered in onCreateView with this
        // fragment as its listener.
        switch (v.getId()) {
        case R.id.wallpaper_market_layout:
        	startActivity(WallPaperMarketActivity.class);
        	break;
        case R.id.switch_layout:
        	startActivity(SwitchActivity.class);
        	break;
        case R.id.search_layout:
        	startActivity(GuideSearchActivity.class);
        	break;
        case R.id.wallpaper_layout:
        	// The cover must be shown before the worker starts, because the handler's hide message
        	// can arrive as soon as the request fails.
        	showLoadingAnim();
        	getWallpaperFromServer();
        	break;
        	
        case R.id.memory_clean_layout:
        	startActivity(CleanMemoryActivity.class);
        	break;
        	
        // below app shortcuts
        case R.id.b5m_layout:
        	startAPPByName("com.b5mandroid");
        	break;
        case R.id.bhp_layout:
        	startAPPByName("com.b5m.korea");
        	break;
        
        // below task
        case R.id.task_layout:
        	startActivity(TaskActivity.class);
        	break;
        	
        case R.id.calendar_layout:
        	openCalendar();
        	// Runs after openCalendar even when the calendar could not be found, because
        	// openCalendar catches that case itself.
        	Launcher.finishLauncher();
        	break;
        	
        case R.id.desk_setting_layout:
        	startActivity(DeskSettingActivity.class);
        	break;
        	
        default:
        	break;
        }
    }

}
