/*
 * Fetches one wallpaper image from a remote service, applies it, then closes itself. onCreate
 * sends a usage record on one background thread and calls getWallpaperFromServer, whose worker
 * thread runs loadData. loadData sends the last stored picture URL, parses the JSON reply, stores
 * the new URL and calls setWallPaper(String) on that same worker thread. Every outcome ends in
 * finish(), either directly or through mHandler or runOnUiThread on the main thread. The
 * preferences file "mylauncher" is the only state kept between runs.
 */
package com.evlatec.ui;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.b5m.mylauncher.R;
import com.evlatec.struct.BiStruct;
import com.evlatec.util.BiToJsonUtil;
import com.evlatec.util.Constant;
import com.evlatec.util.NetworkUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WallPaperActivity extends Activity{
	private static final String TAG = "[myLauncher][WallPaperActivity]";
	
    Context mContext;
	
	SharedPreferences mPref;
	
	/**
	 * Drawables picked by setWallPaper(int); the index wraps modulo 3, so this array needs at
	 * least three entries.
	 */
	int[] mResources = new int[] {R.drawable.wallpaper_01, R.drawable.wallpaper_01, R.drawable.wallpaper_01};
	int mIndex = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mContext = this;
        
    	// mPref must be assigned before getWallpaperFromServer starts, because loadData reads the
    	// last URL from it on the worker thread.
    	mPref = getSharedPreferences("mylauncher", Context.MODE_PRIVATE); 
    	mPref.getInt("WallPaperIndex", 0);
        
        /*  数据记录 changeWall  */
        new Thread(new Runnable() {
			@Override
			public void run() {
				// The usage record is built and handed to BiToJsonUtil.doBI on its own thread,
				// separate from the download, so the two finish in no fixed order.
				BiStruct bi = new BiStruct();
				BiToJsonUtil util = new BiToJsonUtil(mContext);
				bi.l1 = mContext.getResources().getString(R.string.wozhuo_wallpaper);
				bi.l2 = mContext.getResources().getString(R.string.wozhuo_wallpaper);
				bi.et = "1007";
				bi.ei = "";
				bi.li = "";
				util.doBI(bi);
			}
		}).start();
        
		getWallpaperFromServer();
		
    }
	
	@Override 
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void setWallPaper(int index) {
    	WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
    	
        try {
        	wallpaperManager.setResource(mResources[index]);
        	// Advances the stored index cyclically: with index 2 the stored value is (2 + 1) % 3 =
        	// 0, so the next call starts again at the first resource.
        	index = (index + 1) % 3;
			Log.d(TAG, "setWallPaper() : index = " + index);
        	
        	Editor editor = mPref.edit();
        	editor.putInt("WallPaperIndex", index);
        	editor.commit();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        
        // finish() runs whether or not setResource threw.
        finish();
	}
	
	/**
	 * Called from loadData's worker thread, so the network decode in urlToBitmap stays off the
	 * main thread; only the failure toast is posted back to it.
	 */
	private void setWallPaper(String url) {
		Log.d(TAG, "setWallPaper() : url = " + url);
		
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
    	
		Bitmap bmp = NetworkUtil.urlToBitmap(url);
        
        if (bmp != null) {
        	boolean bSuccess = true;
	        try {
	        	wallpaperManager.setBitmap(bmp);
	        } catch (IOException exception) {
	        	Log.d(TAG, "setWallPaper() : exception io = " + exception);
	        	bSuccess = false;
	        }
	        
	    	// The task counter is updated only after setBitmap succeeded; it runs on another
	    	// thread and its errors are only logged.
	    	if (bSuccess) {
	    		//更新任务
	    		new Thread(new Runnable() {
	    			public void run() {
	    				try {
	    					Constant.updateTaskNum(mContext, "changeWallAdd");
	    				} catch (Exception exception) {
	    					Log.d(TAG, "setWallPaper() : exception = " + exception);
	    				}
	    			}
	    		}).start();
	    		
	        } 
        } else {
        	// 在工作线程中调用，提示需切换到UI线程
        	runOnUiThread(new Runnable() {
        		public void run() {
        			Toast.makeText(WallPaperActivity.this, getResources().getString(R.string.get_pic_fail), Toast.LENGTH_SHORT).show();
        		}
        	});
        }
        
        //结束activity
	    finish();
	}

	private void getWallpaperFromServer() {
		new Thread(new Runnable() {
			public void run() {
				// An unchecked exception from loadData is only logged here, so that path shows no
				// toast and does not call finish().
				try {
					loadData();	
				} catch(Exception exception) {
					Log.d(TAG, "getWallpaperFromServer() : exception = " + exception);
				}
			}
		}).start();
    }
	
	// 加载数据
    private void loadData() {
        // 采用http通讯获取json数据并解析
    	String url = "http://m.launcher-api.example/api/task/?action=getPhoto&url=";
    	// The previously applied URL is appended as is to the query; on the first run, with
    	// nothing stored, a fixed default string is sent instead.
    	String lastPicUrl = mPref.getString("wallpaper_single_url", "hello_rifle");
		String jsonOriginalStr = NetworkUtil.httpGet(url + lastPicUrl);

		//解析json
		Log.d(TAG, "loadData() : jsonOriginalStr = " + jsonOriginalStr);
		boolean bParseSuccess = false;
		String picUrl = null;
		
		if(jsonOriginalStr != null) {
			try{
				JSONObject obj = new JSONObject(jsonOriginalStr);		
				int code = obj.getInt("code");
				Log.d(TAG, "loadData() : code = " + code);
				
				// Only code 2000 counts as success; any other code, a null reply or a
				// JSONException leaves bParseSuccess false and takes the failure branch.
				if (code == 2000) {
					// data is read as text and parsed again, so the field may be a JSON object or
					// a string that holds one.
					String data = obj.getString("data");
					JSONObject picObj = new JSONObject(data);
					picUrl = picObj.getString("url");
					Log.d(TAG, "loadData() : picUrl = " + picUrl);
					if (picUrl != null) {
						bParseSuccess = true;
					}
				}
			} catch (JSONException exception) {
				Log.d(TAG, "loadData() : exception = " + exception);
			} 
		}

		Log.d(TAG, "loadData() : bParseSuccess = " + bParseSuccess);

		//获取数据成功，则设置壁纸
		if (bParseSuccess) {
			// The new URL is committed before the picture is applied, so the next request sends it
			// even if setting the wallpaper then fails.
			Editor editor = mPref.edit(); 
	    	editor.putString("wallpaper_single_url", picUrl); 
	    	editor.commit();
	    	
	    	setWallPaper(picUrl);
		} else {//获取数据失败
			// 提示错误
			Message msg = new Message();
			msg.what = 0;
			// The failure goes through mHandler because Toast and finish() must run on the main
			// thread, while loadData runs on a worker.
			mHandler.sendMessage(msg);
		}
    }
    
    // Handler:获取数据失败时提示并结束
    Handler mHandler = new Handler() {
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
			Log.d(TAG, "mHandler msg.what = " + msg.what);
            
            // Only what 0 is handled; it is sent when loadData got no usable picture URL.
            if (msg.what == 0) {
            	Toast.makeText(mContext, getResources().getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
        		finish();
            }
        }
    };    
}
