/*
 * Shows a grid of wallpaper thumbnails ranked by download count, fetched page by page from a web
 * API. onCreate starts a worker thread that works out the next page number from the shared loaded
 * count. The thread then downloads the JSON and each thumbnail and posts the finished page to
 * mHandler, which appends it to mList and refreshes the adapter on its own thread. Progress and
 * failure go as numbered messages to the activity handler given through setHandler. A message 2
 * sent to mHandler fetches one more page.
 */
package com.evlatec.ui;

import android.content.Context;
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
import com.evlatec.adapter.WallpaperRankAdapter;
import com.evlatec.struct.WallpaperStruct;
import com.evlatec.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallPaperRankFragment extends Fragment {

	private static final String TAG = "[mylauncher][WallPaperRankFragment]";
	
	/**
	 * Static, so these counts are shared by every instance of the fragment. mLoadedRank counts the
	 * items received so far and sets the next page number; onDestroy resets both to 0.
	 */
	public static int mTotalRank = 0;
	public static int mLoadedRank = 0;
	
	private WallpaperRankAdapter mRankAdapter;
	private List<WallpaperStruct> mList = new ArrayList<WallpaperStruct>();
	Context mContext;
	
	private GridView mGridView;
	Handler mActivityHandler;
	Message mActivityMsg;
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Log.d(TAG, "onCreate()");
	    loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    Log.d(TAG, "onCreateView()");
	    View view = inflater.inflate(R.layout.wallpaper_rank_fragment, container, false);
	    mContext = getActivity();
	    mGridView = (GridView) view.findViewById(R.id.wallpaper_list);
	    // The adapter is built over mList, the same list that mHandler appends pages to before it
	    // calls notifyDataSetChanged.
	    mRankAdapter = new WallpaperRankAdapter(getActivity(), mList, mActivityHandler, mHandler);
	    mGridView.setAdapter(mRankAdapter);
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
		// Resetting the static counters makes the next instance start again at page 1.
		mTotalRank = 0;
		mLoadedRank = 0;
		this.mList.removeAll(mList);
		mList = null;
	}

	private void loadData() {
		// Message 51 goes to the activity handler before the download starts, so mActivityHandler
		// must already be set through setHandler at this point. The network work then runs off the
		// calling thread.
		mActivityMsg = mActivityHandler.obtainMessage();
		mActivityMsg.what = 51;
		mActivityHandler.sendMessage(mActivityMsg);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					loadData(calPageId(mLoadedRank));
				} catch (Exception e) {
					Log.d(TAG, "onCreate() : exception = " + e);
				}
			}

		});
		t.start();
	}

	private int calPageId(int loaded) {
		// Twenty items per page, matching pagesize in the request. With 0 loaded this gives page
		// 1, with 40 it gives page 3, and a partial count of 25 gives page 2 again.
		int pageId = (loaded / 20) + 1;
		Log.d(TAG, "calPageId() : pageId = " + pageId);
		return pageId;
	}

	private void loadData(int pageId) {
		String url = "http://api.launcher-host.example/api/task?action=searchPhoto";
		url += "&page=" + pageId;
		url += "&pagesize=20";
		url += "&orderby=downnum";

		url += "&type=2";
        // This is a blocking network call, which is why it is only reached from the worker thread
        // that loadData() starts.
        String jsonOriginalStr = NetworkUtil.httpGet(url);
		Log.d(TAG, "loadData() : jsonOriginalStr = " + jsonOriginalStr);

		boolean bParseSuccess = false;
		if (jsonOriginalStr != null) {
			try {
				JSONObject obj = new JSONObject(jsonOriginalStr);
				int code = obj.getInt("code");
				JSONArray dataArray = null;
				int arrayLen = 0;
				dataArray = obj.getJSONArray("data");
				arrayLen = dataArray.length();
				Log.d(TAG, "loadData() : code = " + code + ", arrayLen = " + arrayLen);
				
				// A page counts as a success only when code is 200 and there is at least one item.
				// mLoadedRank grows by the page size before the thumbnails download, so after a
				// first page of 20, calPageId asks for page 2 next.
				if (code == 200 && dataArray.length() > 0) {
					mTotalRank = obj.optInt("total");
					mLoadedRank += dataArray.length();
					bParseSuccess = true;
					parseTypePreviewData(dataArray);
				}
			} catch (JSONException e) {
				// This also catches JSONExceptions thrown inside parseTypePreviewData, so they too
				// lead to the failure message below.
				bParseSuccess = false;
				Log.d(TAG, "loadData() : exception = " + e);
			}
		}

		Log.d(TAG, "loadData() : bParseSuccess = " + bParseSuccess);
		// Any failure sends message 0 to the activity handler, not to mHandler: a null response,
		// unparsable JSON, a code other than 200 or an empty data array.
		if (!bParseSuccess) {
			Message msg = new Message();
			msg.what = 0;
			mActivityHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs on the worker thread and downloads each thumbnail one after another. The page is handed
	 * to mHandler, which appends it to mList and refreshes the adapter on the UI thread.
	 */
	private void parseTypePreviewData(JSONArray array) throws JSONException {
		List<WallpaperStruct> tmpDetailList = new ArrayList<WallpaperStruct>();
		for (int i = 0; i < array.length(); ++i) {
			String url = array.getJSONObject(i).getString("url");
			WallpaperStruct wallpaper = new WallpaperStruct();
			wallpaper.url = url;
			// The fixed suffix is added only to the download request; the struct keeps the url
			// without it.
			wallpaper.bmp = NetworkUtil.urlToBitmap(url + "?imageView/1/w/200/h/200");
			tmpDetailList.add(wallpaper);
		}
		
		// One message carries the whole page, so mList is only touched on mHandler's thread.
		Message msg = new Message();
		msg.what = 1;
		msg.obj = tmpDetailList;
		mHandler.sendMessage(msg);
		Log.d(TAG, "parseTypePreviewData() : tmpDetailList.size() = " + tmpDetailList.size());
	}

	/**
	 * Bound to the looper of the thread that created the fragment. It handles 0 (toast and 52), 1
	 * (append the page in obj, refresh, then 52 after 2 s) and 2 (fetch the next page).
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(TAG, "mHandler msg.what = " + msg.what);
			if (msg.what == 0) {
				Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				mActivityMsg = mActivityHandler.obtainMessage();
				mActivityMsg.what = 52;
				mActivityHandler.sendMessage(mActivityMsg);
			}
			// Update UI
			else if (msg.what == 1) {
				if (mList != null) {	// null once the fragment is destroyed
					mList.addAll((List<WallpaperStruct>) msg.obj);
				}
				// Message 52 reaches the activity handler 2000 ms after the grid is refreshed.
				mRankAdapter.notifyDataSetChanged();
				mActivityMsg = mActivityHandler.obtainMessage();
				mActivityMsg.what = 52;
				mActivityHandler.sendMessageDelayed(mActivityMsg, 2000);
			}
			// Re load data
			else if (msg.what == 2) {
				loadData();
			}
		}
	};


    /**
     * Must be called before onCreate, because onCreate reaches loadData(), which uses this handler
     * straight away.
     */
    public void setHandler(Handler handler) {
        mActivityHandler = handler;
    }
	
}
