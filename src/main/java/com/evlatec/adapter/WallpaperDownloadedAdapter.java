/*
 * Shows downloaded wallpapers as rows inflated from wallpaper_downloaded_layout, each with the
 * entry's compressBmp as the image background and its name as the label. A tap on a row's item
 * layout reaches the caller as a Message on the handler passed in, with what set to 1 and arg1 set
 * to the row position. The adapter reads size and items straight from the list it was given, so
 * changes the caller makes to that list show up on the next bind. The constructor reads the
 * display size, so it needs an Activity as its context.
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
import android.widget.TextView;

import com.b5m.mylauncher.R;
import com.evlatec.struct.WallpaperStruct;

import java.util.List;

public class WallpaperDownloadedAdapter extends BaseAdapter {
	private Context mContext;
	private List<WallpaperStruct> mWallpapers;
	private LayoutInflater mInflater;
	private static final String TAG = "[mylauncher][WallpaperDownloadedAdapter]";
	int mScreenWidth = 0;
	int mScreenHeight = 0;
	private Handler mHandler;

	class ChildViewHolder {
		FrameLayout mItem;
		ImageView mImg;
		TextView mTxt;
	}

	public WallpaperDownloadedAdapter(Context context, List<WallpaperStruct> wallpapers, Handler handler) {
		mContext = context;
		mWallpapers = wallpapers;
		mInflater = LayoutInflater.from(context);
		mHandler = handler;

		// The context must be an Activity, or this cast throws ClassCastException.
		WindowManager wm = ((Activity) mContext).getWindowManager();
		Display display = wm.getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		Log.d(TAG, "WallpaperCategoryAdapter() : mScreenWidth = " + mScreenWidth + ", mScreenHeight = " + mScreenHeight);
		
	}

	public int getCount() {
		return mWallpapers.size();
	}

	public Object getItem(int i) {
		return mWallpapers.get(i);
	}

	public long getItemId(int i) {
		// The id is the position, so a row's id changes when entries before it are added or
		// removed.
		return i;
	}

	public View getView(final int position, View view, ViewGroup viewGroup) {

		ChildViewHolder holder;
		// The holder is made once per inflated view and stored as its tag, so a recycled view
		// skips the findViewById lookups.
		if (view == null) {
			holder = new ChildViewHolder();
			view = mInflater.inflate(R.layout.wallpaper_downloaded_layout, null);
			view.setTag(holder);

			holder.mItem = (FrameLayout) view.findViewById(R.id.item_layout);
			holder.mImg = (ImageView) view.findViewById(R.id.img);
			holder.mTxt = (TextView) view.findViewById(R.id.txt);
		} else {
			holder = (ChildViewHolder) view.getTag();
		}

		WallpaperStruct wallpaper = mWallpapers.get(position);
		Log.d(TAG, "getView() : name = " + wallpaper.name);
		Drawable drawable = new BitmapDrawable(wallpaper.compressBmp);
		holder.mImg.setBackgroundDrawable(drawable);

		holder.mTxt.setText(wallpaper.name);

		// The listener is set again on every bind so that a recycled view reports the position it
		// shows now, not the one it was first bound to.
		holder.mItem.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = position;
				mHandler.sendMessage(msg);
			}
		});

		return view;
	}
}
