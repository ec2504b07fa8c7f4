/*
 * Shows wallpaper categories in a grid loaded from a remote service and relays results and picks
 * to the hosting activity's handler. onCreate sends what 51 to that handler and starts a worker
 * thread running loadTypePreview. That method fetches the category JSON and, through
 * parseTypePreviewData, downloads each preview image and posts a growing snapshot list to
 * mHandler. mHandler copies each snapshot into mList on the main thread and refreshes the adapter
 * built over that same list in onCreateView. setHandler must be called before onCreate, because
 * getWallpaperTypePreview uses mActivityHandler at once.
 */
package com.evlatec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.b5m.mylauncher.R;
import com.evlatec.adapter.WallpaperCategoryAdapter;
import com.evlatec.struct.WallpaperTypePreviewStruct;
import com.evlatec.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallPaperCategoryFragment extends Fragment {
	private static final String TAG = "[mylauncher][WallPaperCategoryFragment]";
	
	Context mContext;
	
	private GridView mGridView;

	private WallpaperCategoryAdapter mCategoryAdapter;
	
	/**
	 * Shared with the adapter and changed only on the main thread; onDestroy sets it to null so
	 * later snapshots from the worker are no longer copied in.
	 */
	private List<WallpaperTypePreviewStruct> mList = new ArrayList<WallpaperTypePreviewStruct>();
	
	Handler mActivityHandler;
	Message mActivityMsg;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
        
        mContext = getActivity();
        
        getWallpaperTypePreview();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");

		View view = inflater.inflate(R.layout.wallpaper_category_fragment, container, false);
		
		mGridView = (GridView) view.findViewById(R.id.wallpaper_list);
		
        // mHandler is passed to the adapter; any what 2 message with a category id in arg1 is
        // forwarded to the activity by startSearch.
        mCategoryAdapter= new WallpaperCategoryAdapter(getActivity(), mList, mHandler);
        mGridView.setAdapter(mCategoryAdapter);
        
        return view;
    }

    @Override
	public void onResume() {
		Log.d(TAG, "Enter onResume()");
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Enter onDestroy()");
		super.onDestroy();
		
		mList = null;
	}
	
    // Handler:处理加载结果及分类点击
    Handler mHandler = new Handler() {
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
			Log.d(TAG, "mHandler msg.what = " + msg.what);
			
			if (msg.what == 0) {
            	Toast.makeText(mContext, mContext.getResources().getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
				
				// On failure the activity still receives what 52 at once, the same code it gets
				// after each successful snapshot.
				mActivityMsg = mActivityHandler.obtainMessage();
				mActivityMsg.what = 52;
				mActivityHandler.sendMessage(mActivityMsg);
            } else if (msg.what == 1) {
            	if (mList != null) {	// null once the fragment is destroyed
            		mList.clear();
            		mList.addAll((List<WallpaperTypePreviewStruct>) msg.obj);
            	}
            	mCategoryAdapter.notifyDataSetChanged();
            	
            	mActivityMsg = mActivityHandler.obtainMessage();
				mActivityMsg.what = 52;
				// Every snapshot re-sends what 52 after 2000 ms; with three categories
				// parseTypePreviewData posts four snapshots (one empty, then one per item), so the
				// activity gets four of these.
				mActivityHandler.sendMessageDelayed(mActivityMsg, 2000);
            } else if (msg.what == 2) {
            	int id = msg.arg1;
            	startSearch(id);
            }
        }
    };
    
    // Activity线程重新设置一个Handler用于Fragment和Activity之间的通信
    public void setHandler(Handler handler) {
        mActivityHandler = handler;
    }
    
	/**
	 * Forwards the chosen category to the activity as what 3 with arg1 = id and arg2 = 0.
	 */
	private void startSearch(int id) {
		Message msg = mActivityHandler.obtainMessage();
		msg.what = 3;
		msg.arg1 = id;
		msg.arg2 = 0;
		mActivityHandler.sendMessage(msg);
	}
	
	//从服务器获取
	private void getWallpaperTypePreview() {
		//进入开始阶段
		mActivityMsg = mActivityHandler.obtainMessage();
		// what 51 is sent on the calling thread before the worker thread is started.
		mActivityMsg.what = 51;
		mActivityHandler.sendMessage(mActivityMsg);
		
		new Thread(new Runnable() {
			public void run() {
				try {
					loadTypePreview();
				} catch (Exception exception) {
					Log.d(TAG, "getWallpaperTypePreview() : exception = " + exception);
				}
			}
		}).start();
    }
	
	// 采用http通讯获取json数据并解析
	private void loadTypePreview() {
    	String url = "http://m.launcher-api.example/api/task?action=getCategory";
    	
	 	String jsonOriginalStr = NetworkUtil.httpGet(url);
	 	
		Log.d(TAG, "loadTypePreview() : jsonOriginalStr = " + jsonOriginalStr);
		boolean bParseSuccess = false;
		
		if (jsonOriginalStr != null) {
			try {
				JSONObject obj = new JSONObject(jsonOriginalStr);		
				int code = obj.getInt("code");
				JSONArray dataArray = obj.getJSONArray("data");
				int arrayLen = dataArray.length();
				
				Log.d(TAG, "loadTypePreview() : code = " + code + ", arrayLen = " + arrayLen);
				
				// Success needs code 200 and a non-empty data array; both are read before the
				// check, so a reply missing either throws JSONException and counts as failure.
				if (code == 200) {
					if (dataArray.length() != 0) {
						bParseSuccess = true;
					
						//解析json
						parseTypePreviewData(dataArray);
					} 
				}
				
			} catch (JSONException exception) {
				Log.d(TAG, "loadTypePreview() : exception = " + exception);
				bParseSuccess = false;
			} 
		} 
		
		Log.d(TAG, "loadTypePreview() : bParseSuccess = " + bParseSuccess);

		// A JSONException thrown inside parseTypePreviewData after some items were posted also
		// ends here, so the grid can keep the items parsed so far while the error toast shows.
		if (!bParseSuccess) {
			// 提示错误
			Message msg = new Message();
			msg.what = 0;
			mHandler.sendMessage(msg);
		}
    }
	
	//解析json
	private void parseTypePreviewData(JSONArray array) throws JSONException {
		// Each message carries a copy of the previews parsed so far; mList changes only on the UI
		// thread, where the grid reads it.
		List<WallpaperTypePreviewStruct> list = new ArrayList<WallpaperTypePreviewStruct>();
		
		// The first message carries an empty copy, so the grid is cleared and the activity gets a
		// what 52 before any image download starts.
		Message msg = new Message();
        msg.what = 1;
        msg.obj = new ArrayList<WallpaperTypePreviewStruct>(list);
        mHandler.sendMessage(msg);
        
        //下载数据
		for (int i = 0; i < array.length(); i++) {
			JSONObject objItem = array.getJSONObject(i);
			int categoryId = objItem.getInt("categoryid");
			String categoryName = objItem.getString("categoryname");
			String photoUrl = objItem.getString("photourl");
			// Images are fetched one after another on this worker thread; the item is added with
			// whatever urlToBitmap returned, even if the fetch failed.
			Bitmap bmp = NetworkUtil.urlToBitmap(photoUrl);
			
			Log.d(TAG, "loadTypePreview() : categoryId = " + categoryId + ", categoryName = " + categoryName + ", photoUrl = " + photoUrl);
			
			WallpaperTypePreviewStruct preview = new WallpaperTypePreviewStruct();
			preview.categoryId = categoryId;
			preview.categoryName = categoryName;
			preview.photoUrl = photoUrl;
			preview.bmp = bmp;
			list.add(preview);
			
			msg = mHandler.obtainMessage();
			msg.what = 1;
			// A new copy per message keeps the worker's list apart from the one the main thread
			// reads; after the second item, for example, the message holds two previews and the
			// handler replaces mList's contents with them.
			msg.obj = new ArrayList<WallpaperTypePreviewStruct>(list);
			mHandler.sendMessage(msg);
		}
    }
}
