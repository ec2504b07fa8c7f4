/*
 * Shows the newest wallpapers as image-only rows inflated from wallpaper_newest_layout. Each row
 * shows the entry's bmp and is given a height of 35% of the screen width. It works with two
 * handlers. mHandler gets a what=2 request when the last row is bound and
 * WallPaperNewestFragment's static counters show more items than have loaded. mActivityHandler
 * gets a what=4 message carrying the wallpaper url when an image is tapped. The constructor reads
 * the display size from the context, so that context must be an Activity.
 */
package com.evlatec.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.b5m.mylauncher.R;
import com.evlatec.struct.WallpaperStruct;
import com.evlatec.ui.WallPaperNewestFragment;

import java.util.List;

public class WallpaperNewestAdapter extends BaseAdapter {
	private Context mContext;
	private List<WallpaperStruct> mWallpapers;
	private LayoutInflater mInflater;
	private static final String TAG = "[mylauncher][WallpaperNewestAdapter]";
	int mScreenWidth = 0;
	int mScreenHeight = 0;
	/**
	 * Receives the what=2 requests for more items, built with obtainMessage in getView.
	 */
	Handler mHandler;
	/**
	 * Receives the what=4 tap messages, whose obj is the tapped wallpaper's url.
	 */
	Handler mActivityHandler;

	class ChildViewHolder {
		ImageView mImg;
	}

	public WallpaperNewestAdapter(Context context, List<WallpaperStruct> wallpapers, Handler activityHandler, Handler handler) {
		mContext = context;
		mWallpapers = wallpapers;
		mInflater = LayoutInflater.from(context);
		mActivityHandler = activityHandler;
		mHandler = handler;

		// Throws ClassCastException if the context is not an Activity.
		WindowManager wm = ((Activity) mContext).getWindowManager();
		Display display = wm.getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		Log.d(TAG, "WallpaperNewestAdapter() : mScreenWidth = " + mScreenWidth + ", mScreenHeight = " + mScreenHeight);
	}

	public int getCount() {
		return mWallpapers.size();
	}

	public Object getItem(int i) {
		return mWallpapers.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View view, ViewGroup viewGroup) {

		ChildViewHolder holder;
		if (view == null) {
			holder = new ChildViewHolder();
			view = mInflater.inflate(R.layout.wallpaper_newest_layout, null);
			view.setTag(holder);

			holder.mImg = (ImageView) view.findViewById(R.id.img);
		} else {
			holder = (ChildViewHolder) view.getTag();
		}

		final WallpaperStruct wallpaper = mWallpapers.get(position);
		Drawable drawable = new BitmapDrawable(wallpaper.bmp);
		holder.mImg.setBackgroundDrawable(drawable);
		Log.d(TAG, "getView() : name = " + wallpaper.name + ", url = " + wallpaper.url + ", bmp = " + wallpaper.bmp);
		
		// The cast holds only while img's parent in the row layout is a FrameLayout, since the
		// parent decides the LayoutParams type.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.mImg.getLayoutParams();		
		// Height follows width so tiles keep the same proportion on any screen: a width of 1080
		// gives 378.0, and 720 gives 252. The int cast drops any fraction.
		lp.height = (int) (mScreenWidth*0.35);
		// The params are set back so that the view lays itself out again with the new height.
		holder.mImg.setLayoutParams(lp);
		
		Log.d(TAG, "getView() : lp.width = " + lp.width + ", lp.height = " + lp.height);
		Log.d(TAG, "getView() : position = " + position + ", mWallpapers.size() = " + mWallpapers.size() + ", total = " + WallPaperNewestFragment.mTotalNewest + ", loaded = " + WallPaperNewestFragment.mLoadedNewest);
		// Posts what=2 each time the last row is bound while the fragment's static mTotalNewest
		// exceeds mLoadedNewest. The receiver can therefore get repeated requests until mLoadedNewest
		// catches up.
		if(position == mWallpapers.size() - 1 && WallPaperNewestFragment.mTotalNewest > WallPaperNewestFragment.mLoadedNewest) {
			final Message message = mHandler.obtainMessage();
			message.what = 2;
			mHandler.sendMessage(message);
		}

		// wallpaper is final so the listener sends the url of the entry bound now. Replacing the
		// listener on each bind keeps recycled views from sending an old url.
		holder.mImg.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View arg0) {
				Message msg = new Message();
				msg.what = 4;
				msg.obj = wallpaper.url;
				mActivityHandler.sendMessage(msg);
			}
		});

		return view;
	}
}
