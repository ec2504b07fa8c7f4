/*
 * Shows wallpaper thumbnails in rows sized from the screen width, and also triggers paging. When
 * the last row of a list whose size is a multiple of 20 is drawn, it asks the activity's handler
 * for more. The request goes by category or by keyword, depending on what setArgs stored. A tap
 * posts the wallpaper url to the same handler. setArgs must be called before the last row is
 * bound, since mType is read there, and the context must be an Activity.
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
import com.evlatec.ui.WallPaperMarketActivity;

import java.util.List;

public class WallpaperDetailAdapter extends BaseAdapter {

    private static final String TAG = "[mylauncher][WallpaperDetailAdapter]";

    /**
     * Holds the single thumbnail view found once per inflated row.
     */
    class ChildViewHolder {
        ImageView mImg;
    }

    private Context mContext;
    private LayoutInflater mInflater;

    private List<WallpaperStruct> mWallpapers;

    /**
     * Receives both the next-page requests and the click messages.
     */
    Handler mActivityHandler;

    int mScreenWidth = 0;
    int mScreenHeight = 0;
    
    /**
     * Set by setArgs; these decide which kind of next-page request getView sends.
     */
    String mType;
    int mCategoryId;
    String mKeyword;
    
    public WallpaperDetailAdapter(Context c, List<WallpaperStruct> wallpapers, Handler h) {
        mContext = c;

        mWallpapers = wallpapers;

        mInflater = LayoutInflater.from(c);

        mActivityHandler = h;
        
        // The context must be an Activity, or this cast throws.
        WindowManager wm = ((Activity)mContext).getWindowManager();
        Display display = wm.getDefaultDisplay();
        
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();

        
        Log.d(TAG, "WallpaperNewestAdapter() : mScreenWidth = " + mScreenWidth 
        		+ ", mScreenHeight = " + mScreenHeight);
    }
    
    /**
     * Stores the query that produced the current list; the next-page request repeats it with the
     * current list size in arg2.
     */
    public void setArgs(String type, int categoryId, String keyword){
    	mType = type;
    	mCategoryId  = categoryId;
    	mKeyword = keyword;
    }

    public int getCount() {

        return mWallpapers.size();
    }

    public Object getItem(int position) {
        return mWallpapers.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ChildViewHolder childHolder = null;
        if (convertView == null) {
            childHolder = new ChildViewHolder();
            convertView = mInflater.inflate(R.layout.wallpaper_newest_layout, null);
            convertView.setTag(childHolder);

            childHolder.mImg = (ImageView)convertView.findViewById(R.id.img);
        } else {
            childHolder = (ChildViewHolder)convertView.getTag();
        }

        final WallpaperStruct wallpaper = mWallpapers.get(position);

        // Rebinding replaces the drawable, so a recycled row shows this entry's bitmap.
        Drawable d = new BitmapDrawable(wallpaper.bmp);
        childHolder.mImg.setBackgroundDrawable(d);
        Log.d(TAG, "getView() : name = " + wallpaper.name + ", url = " + wallpaper.url + ", bmp = " + wallpaper.bmp);
        
        // Requires the image to sit directly in a FrameLayout in the row layout, or this cast
        // fails.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) childHolder.mImg.getLayoutParams();
        // 35% of screen width, truncated: 720 pixels wide gives 252.
        lp.height = (int)(mScreenWidth * 0.35);
        childHolder.mImg.setLayoutParams(lp);
        Log.d(TAG, "getView() : lp.width = " + lp.width + ", lp.height = " + lp.height);

        Log.d(TAG, "getView() : position = " + position 
        		+ ", mWallpapers.size() = " + mWallpapers.size() 
        		+ ", total = " + WallPaperMarketActivity.mTotalDetail);
        // last item of a full page: ask the activity to load the next page
        if ((position == (mWallpapers.size() - 1)) && ((mWallpapers.size() % 20) == 0)) {
        	// Trace: with 40 items, position 39 sends a request with arg2 40; 35 % 20 is not zero,
        	// so 35 items never send one. Binding that last row again sends the request again.
        	Message message = mActivityHandler.obtainMessage();
        	// Category requests use what 3 with the id in arg1; keyword requests use what 7 with
        	// the keyword in obj. Both carry the current count in arg2.
        	if (mType.equalsIgnoreCase("category")) {
        		message.what = 3;
                message.arg1 = mCategoryId;
                message.arg2 = mWallpapers.size();
        	}else if (mType.equalsIgnoreCase("keyword")){
        		message.what = 7;
                message.obj = mKeyword;
                message.arg2 = mWallpapers.size();
        	}

            mActivityHandler.sendMessage(message);
        }
        
        childHolder.mImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
                // The handler receives what 4 with the url in obj; wallpaper is final, so it is
                // the url bound in this call.
                Message msg = new Message();
                msg.what = 4;
                msg.obj = wallpaper.url;
                mActivityHandler.sendMessage(msg);

            }
        });

        return convertView;
    }
}
