/*
 * Shows wallpaper categories as a preview image with a name, sized from the screen width read once
 * in the constructor. Rows are reused through a holder stored as the row's tag and rebound on each
 * getView. A tap on the image does not navigate by itself. It posts a message with what 2 and the
 * category id to the caller's handler, which decides what happens. The context must be an
 * Activity, since the constructor casts it to read the display size.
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
import com.evlatec.struct.WallpaperTypePreviewStruct;

import java.util.List;

public class WallpaperCategoryAdapter extends BaseAdapter {

    private static final String TAG = "[mylauncher][WallpaperCategoryAdapter]";

    /**
     * Holds the preview image and label found once per inflated row.
     */
    class ChildViewHolder {
        ImageView mImg;
        TextView mTxt;
    }

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Screen size in pixels, fixed at construction; a later rotation is not picked up here.
     */
    int mScreenWidth = 0;
    int mScreenHeight = 0;

    private List<WallpaperTypePreviewStruct> mPreviews;

    /**
     * Receives the click messages; must be non-null before any row is tapped.
     */
    private Handler mHandler;

    public WallpaperCategoryAdapter(Context c, List<WallpaperTypePreviewStruct> previews, Handler h) {
        mContext = c;

        mPreviews = previews;

        mInflater = LayoutInflater.from(c);

        mHandler = h;

        // Throws ClassCastException if the context is not an Activity.
        WindowManager wm = ((Activity)mContext).getWindowManager();
        Display display = wm.getDefaultDisplay();
        
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
        
        Log.d(TAG, "WallpaperCategoryAdapter() : mScreenWidth = " + mScreenWidth 
        		+ ", mScreenHeight = " + mScreenHeight);
    }

    public int getCount() {

        return mPreviews.size();
    }

    public Object getItem(int position) {
        return mPreviews.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ChildViewHolder childHolder = null;
        if (convertView == null) {
            childHolder = new ChildViewHolder();
            convertView = mInflater.inflate(R.layout.wallpaper_category_layout, null);
            convertView.setTag(childHolder);

            childHolder.mImg = (ImageView)convertView.findViewById(R.id.img);
            childHolder.mTxt = (TextView) convertView.findViewById(R.id.txt);
        } else {
            childHolder = (ChildViewHolder)convertView.getTag();
        }

        final WallpaperTypePreviewStruct preview = mPreviews.get(position);

        Log.d(TAG, "getView() : name = " + preview.categoryName + ", url = " + preview.photoUrl);
        
        // A new drawable is wrapped around the preview bitmap on each bind, replacing whatever a
        // recycled row showed.
        Drawable d = new BitmapDrawable(preview.bmp);
        childHolder.mImg.setBackgroundDrawable(d);

        childHolder.mTxt.setText(preview.categoryName);

        // Assumes the image sits directly in a FrameLayout in the row layout, otherwise this cast
        // fails.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) childHolder.mImg.getLayoutParams();
        // Height is 65% of screen width, truncated: a 720-pixel-wide screen gives 468.
        lp.height = (int)(mScreenWidth * 0.65);
        childHolder.mImg.setLayoutParams(lp);
        
        Log.d(TAG, "getView() : lp.width = " + lp.width + ", lp.height = " + lp.height);
        
        // preview is final, so each listener sends the id of the entry bound in this call.
        childHolder.mImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The receiving handler gets what 2 and reads the category from arg1.
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = preview.categoryId;
                mHandler.sendMessage(msg);
            }
            
        });

        return convertView;
    }
}
