/*
 * Shows icon entries as rows of bitmap plus name, reusing recycled rows through a holder stored as
 * the row's tag. A tap sends a BiStruct record with the one-based position on a background thread.
 * It then opens BrowserActivity on the entry's url with WEB_TYPE -1, where the hot-spot adapter
 * passes 0 and a search term. Unlike the hot-spot and net adapters, no task count is updated here.
 */
package com.evlatec.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b5m.mylauncher.R;
import com.evlatec.struct.BiStruct;
import com.evlatec.struct.GuideIconStruct;
import com.evlatec.ui.BrowserActivity;
import com.evlatec.util.BiToJsonUtil;

import java.util.List;

public class GuideIconAdapter extends BaseAdapter {

	private static final String TAG = "[mylauncher][GuideIconAdapter]";

	/**
	 * Holds the row's layout, icon and label so a recycled row needs no new lookups.
	 */
	class ChildViewHolder {
		LinearLayout mLayout;
		ImageView mIcon;
		TextView mTxt;
	}

	private Context mContext;
	private LayoutInflater mInflater;

	private List<GuideIconStruct> mIcons;

	public GuideIconAdapter(Context c, List<GuideIconStruct> icons) {
		mContext = c;

		mIcons = icons;

		mInflater = LayoutInflater.from(c);
	}

	public int getCount() {

		return mIcons.size();
	}

	public Object getItem(int position) {
		return mIcons.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ChildViewHolder childHolder = null;
		if (convertView == null) {
			childHolder = new ChildViewHolder();
			// Only new rows are inflated; recycled ones reuse the holder stored in their tag.
			convertView = mInflater.inflate(R.layout.icon_item_layout, null);
			convertView.setTag(childHolder);

			childHolder.mLayout = (LinearLayout) convertView
					.findViewById(R.id.layout_icon);

			childHolder.mIcon = (ImageView) convertView
					.findViewById(R.id.icon_img);
			childHolder.mTxt = (TextView) convertView
					.findViewById(R.id.icon_txt);
		} else {
			childHolder = (ChildViewHolder) convertView.getTag();
		}

		final GuideIconStruct icon = mIcons.get(position);

		// Every bind overwrites both bitmap and text, so a recycled row never keeps the previous
		// entry's image.
		childHolder.mIcon.setImageBitmap(icon.bmp);
		childHolder.mTxt.setText(icon.name);

		// Copied into a final local so the click listener captures the url of this bind.
		final String url = icon.url;
		
		Log.d(TAG, "getView() : name = " + icon.name + ", url = " + icon.url + ", url_icon = " + icon.url_icon);

		// One-based: position 0 is reported as "1".
		final int pos_bi = position + 1;
		childHolder.mLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The record is built and sent off the click thread; the browser launch below does
				// not wait for it.
				new Thread(new Runnable() {

					@Override
					public void run() {
						BiStruct bi = new BiStruct();
						BiToJsonUtil biJson = new BiToJsonUtil(mContext);
						bi.l1 = mContext.getResources().getString(
								R.string.app_name);
						bi.l2 = mContext.getResources().getString(
								R.string.wozhuo_guide_page);
						bi.et = "1007";
						bi.ei = "1";
						bi.li = pos_bi + "";

						biJson.doBI(bi);
					}
				}).start();

				Intent intentBrowser = new Intent(mContext,
						BrowserActivity.class);
				intentBrowser.putExtra("WEB_TYPE", -1);
				intentBrowser.putExtra("url", url);
				mContext.startActivity(intentBrowser);
			}
		});

		return convertView;
	}
}
