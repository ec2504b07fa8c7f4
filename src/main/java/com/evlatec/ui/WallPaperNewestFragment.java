/*
 * Shows the newest wallpapers in a grid, fetched from the remote API twenty at a time and ordered
 * by creation time. onCreate starts the first load on a worker thread. Each page is parsed into
 * WallpaperStruct items with 200x200 thumbnails and handed to mHandler, which appends them to
 * mList and refreshes the adapter on the handler's thread. The adapter receives both mHandler and
 * the activity handler, and a code 2 message to mHandler starts the next page. mTotalNewest and
 * mLoadedNewest are static, shared by every instance and reset in onDestroy. setHandler must be
 * called before onCreate, which uses the activity handler at once.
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
import com.evlatec.adapter.WallpaperNewestAdapter;
import com.evlatec.struct.WallpaperStruct;
import com.evlatec.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallPaperNewestFragment extends Fragment {

	private static final String TAG = "[mylauncher][WallPaperNewestFragment]";
	private List<WallpaperStruct> mList = new ArrayList<WallpaperStruct>();
	private GridView mGridView;
	private WallpaperNewestAdapter mNewestAdapter;

	Context mContext;
	Handler mActivityHandler;
	Message mActivityMsg;

	/**
	 * mTotalNewest holds the server's total; mLoadedNewest counts the items received so far and
	 * decides which page is requested next.
	 */
	public static int mTotalNewest = 0;
	public static int mLoadedNewest = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate()");
		// Code 51 is sent first; the matching 52 comes from mHandler after a page arrives or a
		// failure is shown.
		mActivityMsg = mActivityHandler.obtainMessage();
		mActivityMsg.what = 51;
		mActivityHandler.sendMessage(mActivityMsg);

		//loading wallpaper
		new Thread(new Runnable() {
			public void run() {

				try {
					loadData();
				} catch (Exception exception) {
					Log.d(TAG, "onCreate() : exception = " + exception);
				}
			}
		}).start();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.wallpaper_newest_fragment, container, false);
		mContext = this.getActivity();
		mGridView = (GridView)view.findViewById(R.id.wallpaper_list);
		mNewestAdapter = new WallpaperNewestAdapter(getActivity(), mList, mActivityHandler, mHandler);
		mGridView.setAdapter(mNewestAdapter);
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

		mTotalNewest = 0;
		mLoadedNewest = 0;

		// Emptying and then nulling mList lets the null check in mHandler drop pages that arrive
		// after destruction.
		mList.removeAll(mList);
		mList = null;
	}

	public void setHandler(Handler handler) {
		mActivityHandler = handler;
	}

	private void loadData() {

		mActivityMsg = mActivityHandler.obtainMessage();
		mActivityMsg.what = 51;
		mActivityHandler.sendMessage(mActivityMsg);

		new Thread(new Runnable() {
			public void run() {

				try {
					loadData(calPageId(mLoadedNewest));
				} catch (Exception exception) {
					Log.d(TAG, "onCreate() : exception = " + exception);
				}
			}
		}).start();
	}

	private int calPageId(int loadedCount) {

		// Integer division picks the page: 0 loaded gives page 1, 20 gives page 2, and 39 still
		// gives page 2.
		int pageId = loadedCount / 20 + 1;
		Log.d(TAG, "calPageId() : pageId = " + pageId);

		return pageId;
	}

	private void loadData(int pageId) {

		String storeUrl = "http://m.launcher-api.example/api/task?action=searchPhoto";
		storeUrl = storeUrl + "&page=" + pageId;
		storeUrl = storeUrl + "&pagesize=" + "20";
		storeUrl = storeUrl + "&orderby=" + "createtime";
		storeUrl = storeUrl + "&type=" + "2";

		String jsonOriginalStr = NetworkUtil.httpGet(storeUrl);
		Log.d(TAG, "loadData() : jsonOriginalStr = " + jsonOriginalStr);
		boolean bParseSuccess = false;

		if (jsonOriginalStr != null) {

			try {
				JSONObject obj = new JSONObject(jsonOriginalStr);
				int code = obj.getInt("code");
				JSONArray dataArray = obj.getJSONArray("data");
				int arrayLen = dataArray.length();
				Log.d(TAG, "loadData() : code = " + code + ", arrayLen = " + arrayLen);

				// A page counts only with code 200 and at least one item; optInt leaves the total
				// at 0 when the server omits it.
				if (code == 200 && dataArray.length() > 0) {
					mTotalNewest = obj.optInt("total");
					// The count is raised before the thumbnails download, so a request started in
					// the meantime already asks for the following page.
					mLoadedNewest += dataArray.length();
					bParseSuccess = true;
					parseTypePreviewData(dataArray);
				}

			} catch (JSONException exception) {
				Log.d(TAG, "loadData() : exception = " + exception);
				bParseSuccess = false;
			}
		}

		Log.d(TAG, "loadData() : bParseSuccess = " + bParseSuccess);
		if (!bParseSuccess) {
			//fail to get the data

			Message msg = new Message();
			// Failure is reported to the activity handler as code 0 with no text attached.
			msg.what = 0;
			mActivityHandler.sendMessage(msg);
		}

	}

	private void parseTypePreviewData(JSONArray array) throws JSONException {

		List<WallpaperStruct> tmpDetailList = new ArrayList<WallpaperStruct>();

		for (int i = 0; i < array.length(); i++) {
			String url = array.getJSONObject(i).getString("url");
			WallpaperStruct wallpaper = new WallpaperStruct();
			wallpaper.url = url;
			// Thumbnails download one after another on this worker thread; a failed download
			// leaves bmp null while url stays set.
			wallpaper.bmp = NetworkUtil.urlToBitmap(url + "?imageView/1/w/200/h/200");

			tmpDetailList.add(wallpaper);
		}

		// mHandler appends the page on the UI thread, where the adapter reads mList
		Message msg = new Message();
		msg.what = 1;
		msg.obj = tmpDetailList;
		mHandler.sendMessage(msg);

		Log.d(TAG, "parseTypePreviewData() : tmpDetailList.size() = " + tmpDetailList.size());
	}

	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			Log.d(TAG, "mHandler msg.what = " + msg.what);
			if (msg.what == 0) {
				// toString is called on msg.obj, so any code 0 sent here must carry text.
				Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();

				mActivityMsg = mActivityHandler.obtainMessage();
				mActivityMsg.what = 52;
				mActivityHandler.sendMessage(mActivityMsg);
			} else if (msg.what == 1) {

				if (mList != null) {	// null once the fragment is destroyed
					mList.addAll((List<WallpaperStruct>) msg.obj);
				}
				mNewestAdapter.notifyDataSetChanged();

				mActivityMsg = mActivityHandler.obtainMessage();
				mActivityMsg.what = 52;

				// The progress end signal is held back 2000 ms after the grid refresh.
				mActivityHandler.sendMessageDelayed(mActivityMsg, 2000);

			} else if (msg.what == 2) {

				// Code 2 loads the next page, based on mLoadedNewest.
				loadData();
			}

		}

		;
	};

}
