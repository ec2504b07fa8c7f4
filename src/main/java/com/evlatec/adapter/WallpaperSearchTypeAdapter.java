/*
 * Lists search-type strings as rows inflated from wallpaper_search_type_layout, with each string
 * as the row's text. A tap on the text sends a Message to the handler passed in, with what set to
 * 7, obj set to that string and arg1 set to 0. The adapter reads size and items straight from the
 * list it was given, and the item id is the position.
 */
package com.evlatec.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.b5m.mylauncher.R;

import java.util.List;

public class WallpaperSearchTypeAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mStrs;
	private LayoutInflater mInflater;
	private static final String TAG = "[mylauncher][WallpaperSearchTypeAdapter]";
	int mScreenWidth = 0;
	int mScreenHeight = 0;
	Handler mActivityHandler;

	class ChildViewHolder {
		ImageView mImg;
		TextView mTxt;
	}

	public WallpaperSearchTypeAdapter(Context context, List<String> strs, Handler handler) {
		mContext = context;
		mStrs = strs;
		mInflater = LayoutInflater.from(context);
		// This handler gets every tap message that getView's listeners send.
		mActivityHandler = handler;
		
	}

	public int getCount() {
		return mStrs.size();
	}

	public Object getItem(int i) {
		return mStrs.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View view, ViewGroup viewGroup) {

		ChildViewHolder holder;
		// The holder is kept as the view's tag, so a recycled row reuses its looked-up children.
		if (view == null) {
			holder = new ChildViewHolder();
			view = mInflater.inflate(R.layout.wallpaper_search_type_layout, null);
			view.setTag(holder);

			holder.mImg = (ImageView) view.findViewById(R.id.img);
			holder.mTxt = (TextView) view.findViewById(R.id.txt);
		} else {
			holder = (ChildViewHolder) view.getTag();
		}
		
		holder.mTxt.setText(mStrs.get(position));
		Log.d(TAG, "getView() : name = " + mStrs.get(position));

		// The string is captured as final so the listener sends the text of the row bound now,
		// even after the view is recycled.
		final String searchType = mStrs.get(position);
		// The listener sits on the text view only, so a tap elsewhere in the row sends nothing.
		holder.mTxt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				Message msg = new Message();
				msg.what = 7;
				msg.obj = searchType;
				msg.arg1 = 0;
				mActivityHandler.sendMessage(msg);
			}
		});

		return view;
	}
}
