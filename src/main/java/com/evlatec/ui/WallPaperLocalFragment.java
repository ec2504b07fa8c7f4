/*
 * Lets the user change the wallpaper three ways: by picking an image through the system content
 * picker, by fetching one picture from the remote API, or by opening the downloaded-wallpaper
 * screen when files exist. Network and decode work runs on plain threads. Those threads report
 * back through mHandler with code 0 for toast text, 1 for a preview bitmap and 2 to hide the
 * loading cover. The URL of the last fetched picture is stored in the "mylauncher" preferences and
 * sent with the next request. The owning activity must call setHandler before a picked image is
 * processed, because that path posts codes 51 and 52 to it.
 */
package com.evlatec.ui;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.Toast;

import com.b5m.mylauncher.R;
import com.evlatec.util.Constant;
import com.evlatec.util.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class WallPaperLocalFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "[mylauncher][WallPaperLocalFragment]";

	/**
	 * Each area forwards taps to onClick, which switches on the view id.
	 */
	LinearLayout mArea_01;
	LinearLayout mArea_02;
	LinearLayout mArea_03;
	LinearLayout mArea_04;
	LinearLayout mArea_05;

	ImageView mPreviewImg;
	RelativeLayout mPreviewCover;
	ImageView mRefreshCircle;
	/**
	 * Kept only so hideLoadingAnim can tell whether an animation was ever started.
	 */
	Animation mCircleAnim;

	/**
	 * The hosting activity, captured in onCreate and also used from worker threads for
	 * WallpaperManager and resources.
	 */
	Context mContext;
	SharedPreferences mPref;
	/**
	 * Supplied by the activity through setHandler and used without a null check, so it must be set
	 * before onActivityResult runs.
	 */
	Handler mActivityHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this.getActivity();
		mPref = mContext.getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.wallpaper_local_fragment, container, false);

		mArea_01 = (LinearLayout)view.findViewById(R.id.area_01);
		mArea_01.setOnClickListener(this);
		mArea_02 = (LinearLayout)view.findViewById(R.id.area_02);
		mArea_02.setOnClickListener(this);
		mArea_03 = (LinearLayout)view.findViewById(R.id.area_03);
		mArea_03.setOnClickListener(this);
		mArea_04 = (LinearLayout)view.findViewById(R.id.area_04);
		mArea_04.setOnClickListener(this);
		mArea_05 = (LinearLayout)view.findViewById(R.id.area_05);
		mArea_05.setOnClickListener(this);

		mPreviewImg = (ImageView)view.findViewById(R.id.preview_img);
		mPreviewCover = (RelativeLayout)view.findViewById(R.id.preview_cover);
		mRefreshCircle = (ImageView)view.findViewById(R.id.refresh_circle);

		return view;
	}

	@Override
	public void onResume() {
		Log.d(TAG, "Enter onResume()");
		super.onResume();
	}

	public void setHandler(Handler handler) {
		mActivityHandler = handler;
	}

	/**
	 * show cycle cover anim
	 */
	private void showLoadingAnim(){

		mPreviewCover.setVisibility(View.VISIBLE);

		// The animation is reloaded on every show, so repeated taps each start a fresh rotation.
		mCircleAnim = AnimationUtils.loadAnimation(mContext, R.anim.acce_circle_anim);
		mRefreshCircle.startAnimation(mCircleAnim);
	}

	/**
	 * hide cycle cover anim
	 */
	private void hideLoadingAnim(){

		// If nothing was ever shown, only the cover is hidden and no animation is cleared.
		if(mCircleAnim != null)
		{
			mRefreshCircle.clearAnimation();
		}
		mPreviewCover.setVisibility(View.GONE);
	}

	/**
	 * get a wallpaper from the server in a background thread
	 */
	private void getWallpaperFromServer(){

		// The request and the image download block, so they run off the UI thread; any exception
		// is only logged.
		new Thread(new Runnable() {

			public void run() {

				//loading wallpaper
				try{
					loadData();
				}catch (Exception e) {
					Log.d(TAG, "getWallpaperFromServer() : exception = "+e);
				}

			}
		}).start();

	}

	private void loadData(){

		String storeUrl = "http://m.launcher-api.example/api/task/?action=getPhoto&url=";

		// On the first run nothing is stored, so the fixed default string is appended to the
		// request instead.
		String lastPicUrl = mPref.getString("wallpaper_single_url", "hello_rifle");
		String jsonOriginalStr = NetworkUtil.httpGet(storeUrl + lastPicUrl);

		Log.d(TAG, "loadData() : jsonOriginalStr = "+jsonOriginalStr);
		boolean bParseSuccess = false;
		String picUrl = null;

		if(jsonOriginalStr != null){

			try {
				JSONObject obj = new JSONObject(jsonOriginalStr);
				int code = obj.getInt("code");
				Log.d(TAG, "loadData() : code = "+code);
				// Only code 2000 counts as success; any other code, or a parse error, leaves
				// bParseSuccess false.
				if(code == 2000){

					// The data field is read as a string and parsed again, so a response such as
					// {"code":2000,"data":"{\"url\":\"...\"}"} yields the inner url.
					String data = obj.getString("data");
					obj = new JSONObject(data);
					picUrl = obj.getString("url");
					Log.d(TAG, "loadData() : picUrl = "+picUrl);

					if(picUrl != null){
						bParseSuccess = true;
					}
				}
			} catch (JSONException exception) {

				//parse json error
				Log.d(TAG, "loadData() : exception = "+exception);
			}
		}

		Log.d(TAG, "loadData() : bParseSuccess = "+bParseSuccess);
		if(bParseSuccess){

			// The URL is saved before the download, so the next request sends it even if setting
			// the wallpaper then fails.
			SharedPreferences.Editor editor = mPref.edit();
			editor.putString("wallpaper_single_url", picUrl);
			editor.commit();

			setWallPaper(picUrl);

		}else{
			//fail to get the data

			Message msg = new Message();
			// Code 2 is queued before code 0, so the cover is hidden before the failure toast
			// appears.
			msg.what = 2;
			mHandler.sendMessage(msg);

			msg = mHandler.obtainMessage();//detail desc when error
			msg.what = 0;
			msg.obj = this.getResources().getString(R.string.get_data_fail);
			mHandler.sendMessage(msg);
		}
	}

	private void setWallPaper(String url){

		Log.d(TAG, "setWallPaper() : url = " + url);

		Message msg = new Message();

		WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
		// A null bitmap from the download leads to the same hide-then-toast sequence as a parse
		// failure.
		Bitmap bmp = NetworkUtil.urlToBitmap(url);
		if(bmp != null)
		{
			boolean bSuccess = true;
			try
			{
				wallpaperManager.setBitmap(bmp);

			}catch (IOException exception) {
				Log.d(TAG, "setWallPaper() : exception io = " + exception);

				bSuccess = false;
			}

			// The cover is hidden whether or not setBitmap succeeded; an IO failure then returns
			// with no toast and no preview.
			msg = mHandler.obtainMessage();
			msg.what = 2;
			mHandler.sendMessage(msg);

			//fail to set wallpaper
			if (!bSuccess) {
				return;
			}

			//show the preview of the new wallpaper
			msg = mHandler.obtainMessage();
			msg.what = 1;
			// The bitmap goes to the handler thread, which shows it through startPreview.
			msg.obj = bmp;
			mHandler.sendMessage(msg);

			//add click time
			new Thread(new Runnable() {
				public void run() {
					try{
						Constant.updateTaskNum(mContext, "changeWallAdd");
					}catch (Exception exception) {
						Log.d(TAG, "setWallPaper() : exception 02 = " + exception);
					}
				}
			}).start();
		}
		else
		{
			msg = mHandler.obtainMessage();
			msg.what = 2;
			mHandler.sendMessage(msg);

			msg = mHandler.obtainMessage();
			msg.what = 0;
			msg.obj = this.getResources().getString(R.string.get_data_fail);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * open the preview of wallpaper after set wallpaper
	 */
	private void startPreview(Bitmap bmp){

		Log.d(TAG, "startPreview() : bmp = "+bmp);
		Drawable drawable = new BitmapDrawable(bmp);
		mPreviewImg.setBackground(drawable);

		// Fades the preview in from transparent over 1000 ms; fillAfter keeps it opaque when the
		// animation ends.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
		alphaAnimation.setDuration(1000);
		alphaAnimation.setFillAfter(true);
		mPreviewImg.startAnimation(alphaAnimation);
	}

	/**
	 * just for downloaded wallpaper
	 */
	private int checkLocalFileCount(){

		String path = WallPaperDownloadedActivity.getInnerSDCardPath() + "/wozhuo/wallpaper/";
		File file = new File(path);
		File[] files = file.listFiles();
		// listFiles returns null when the directory is missing or is not a directory, so that case
		// counts as 0.
		int count = files == null ? 0 : files.length;

		Log.d(TAG, "checkLocalFileCount() : path = " + path + ", count = " + count);
		return count;
	}

	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.area_01:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			// Request code 1 is the only one onActivityResult acts on.
			startActivityForResult(intent, 1);
			break;

		case R.id.area_02:
			// The cover is shown before the thread starts so it spans the whole fetch; code 2 on
			// mHandler hides it on every outcome except an exception.
			showLoadingAnim();
			getWallpaperFromServer();
			break;

		case R.id.area_03:
			if (checkLocalFileCount() > 0) {
				Intent i = new Intent(getActivity(), WallPaperDownloadedActivity.class);
				startActivity(i);
			} else {
				Toast.makeText(mContext, this.getResources().getString(R.string.wallpaper_downloaded_null), Toast.LENGTH_SHORT).show();
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Created without a Looper argument, so it binds to the thread that constructs the fragment,
	 * and every view change from worker threads is routed through it.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);

			Log.d(TAG, "mHandler msg.what = " + msg.what);
			if(msg.what == 0)
			{
				Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
			}
			else if(msg.what == 1)
			{
				Bitmap bmp = (Bitmap)msg.obj;
				startPreview(bmp);
			}
			else if(msg.what == 2)
			{
				hideLoadingAnim();
			}
		};
	};

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		Log.d(TAG, "onActivityResult() : requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
		// resultCode is not checked; any result for request 1 that carries an Intent is processed.
		if (requestCode == 1 && data != null) {

			final Uri uri = data.getData();
			Log.d(TAG, "onActivityResult() : uri = " + uri);

			// The resolver is fetched on the calling thread and captured for the worker.
			final ContentResolver cr = mContext.getContentResolver();

			new Thread(new Runnable() {
				public void run() {

					boolean bSuccess = false;

					//set progress show
					Message msgActivity = new Message();
					msgActivity.what = 51;
					mActivityHandler.sendMessage(msgActivity);

					try {
						// Decoding and setBitmap both run on the worker thread; any exception
						// along the way leaves bSuccess false.
						InputStream in = cr.openInputStream(uri);
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();

						WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
						wallpaperManager.setBitmap(bitmap);
						bSuccess = true;
					} catch (Exception e) {
						Log.d(TAG, "onActivityResult() : exception = " + e);
					}

					// The outcome text is delivered as code 0, so the toast is shown on the
					// handler thread.
					Message msg = new Message();
					msg.what = 0;
					if (bSuccess) {
						msg.obj = getResources().getString(R.string.set_wallpaper_success);
					} else {
						msg.obj = getResources().getString(R.string.set_wallpaper_fail);
					}
					mHandler.sendMessage(msg);

					//set progress hide
					msgActivity = mActivityHandler.obtainMessage();
					msgActivity.what = 52;
					mActivityHandler.sendMessage(msgActivity);
				}
			}).start();

			Log.d(TAG, "onActivityResult() : end");

		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
