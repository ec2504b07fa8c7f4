/*
 * Shows the ranked wallpapers as rows inflated from wallpaper_rank_layout. Each row shows the
 * entry's bmp at a height of 35% of the screen width, plus a rank badge on the first three rows.
 * The paging and tap messages match WallpaperNewestAdapter's. mHandler gets what=2 when the last
 * row is bound while WallPaperRankFragment.mTotalRank exceeds mLoadedRank. mActivityHandler gets
 * what=4 with the url on a tap. The constructor needs an Activity context so it can read the
 * display size.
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
import com.evlatec.ui.WallPaperRankFragment;

import java.util.List;

public class WallpaperRankAdapter extends BaseAdapter {
	private Context mContext;
	private List<WallpaperStruct> mWallpapers;
	private LayoutInflater mInflater;
	private static final String TAG = "[mylauncher][WallpaperRankAdapter]";
	int mScreenWidth = 0;
	int mScreenHeight = 0;
	Handler mHandler;
	Handler mActivityHandler;

	class ChildViewHolder {
		ImageView mImg;
		ImageView mRankImg;
	}

	public WallpaperRankAdapter(Context context, List<WallpaperStruct> wallpapers, Handler activityHandler, Handler handler) {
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
		Log.d(TAG, "WallpaperRankAdapter() : mScreenWidth = " + mScreenWidth + ", mScreenHeight = " + mScreenHeight);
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
			view = mInflater.inflate(R.layout.wallpaper_rank_layout, null);
			view.setTag(holder);

			holder.mImg = (ImageView) view.findViewById(R.id.img);
			holder.mRankImg = (ImageView) view.findViewById(R.id.rank_img);
		} else {
			holder = (ChildViewHolder) view.getTag();
		}

		final WallpaperStruct wallpaper = mWallpapers.get(position);
		Drawable drawable = new BitmapDrawable(wallpaper.bmp);
		holder.mImg.setBackgroundDrawable(drawable);
		Log.d(TAG, "getView() : name = " + wallpaper.name + ", bmp = " + wallpaper.bmp);
		
		// img's parent in the row layout must be a FrameLayout for this cast to hold.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.mImg.getLayoutParams();		
		// For example, a 1080-wide screen gives a height of (int) 378.0 = 378.
		lp.height = (int) (mScreenWidth*0.35);
		holder.mImg.setLayoutParams(lp);
		
		Log.d(TAG, "getView() : lp.width = " + lp.width + ", lp.height = " + lp.height);
		Log.d(TAG, "getView() : position = " + position + ", mWallpapers.size() = " + mWallpapers.size() + ", total = " + WallPaperRankFragment.mTotalRank + ", loaded = " + WallPaperRankFragment.mLoadedRank);
		// A request is sent each time the last row is bound while the total exceeds the loaded
		// count. For example, with 20 items, position 19, a total of 50 and 20 loaded, what=2 is
		// sent. Rebinding row 19 before the loaded count changes sends it again.
		if(position == mWallpapers.size() - 1 && WallPaperRankFragment.mTotalRank > WallPaperRankFragment.mLoadedRank) {
			final Message message = mHandler.obtainMessage();
			message.what = 2;
			mHandler.sendMessage(message);
		}

		// The final wallpaper is captured, so a tap sends the url of the entry bound now, even on
		// a recycled view.
		holder.mImg.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View arg0) {
				Message msg = new Message();
				msg.what = 4;
				msg.obj = wallpaper.url;
				mActivityHandler.sendMessage(msg);
			}
		});
		
		Log.d(TAG, "getView() : position = " + position);
		// Positions 0, 1 and 2 get badges rank_01, rank_02 and rank_03, so the badge depends on
		// list order alone.
		if(position == 0) {
			holder.mRankImg.setBackgroundResource(R.drawable.rank_01);
		} else if (position == 1) {
			holder.mRankImg.setBackgroundResource(R.drawable.rank_02);
		} else if (position == 2) {
			holder.mRankImg.setBackgroundResource(R.drawable.rank_03);
		} else {
			// The badge is cleared so that a recycled view which once showed a top-three badge
			// does not carry it to position 3 or later.
			holder.mRankImg.setBackgroundDrawable(null);
		}

		return view;
	}
}
