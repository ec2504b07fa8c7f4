/*
 * Fills a list or grid with hot-spot names from the given list, one row per entry, reusing
 * recycled rows through a holder stored as the row's tag. Tapping a row starts two background
 * threads and then opens BrowserActivity with the entry's name as search text. One thread updates
 * a task count under "sWordAdd" and the other sends a BiStruct record holding the one-based
 * position. The adapter reads the caller's list directly, so its size and order at draw time
 * decide what is shown.
 */
package com.evlatec.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.b5m.mylauncher.R;
import com.evlatec.struct.BiStruct;
import com.evlatec.struct.GuideHotSpotStruct;
import com.evlatec.ui.BrowserActivity;
import com.evlatec.util.BiToJsonUtil;
import com.evlatec.util.Constant;

import java.util.List;

public class GuideHotSpotAdapter extends BaseAdapter {

	private static final String TAG = "[mylauncher][GuideHotSpotAdapter]";

	/**
	 * Caches the row's two views so recycled rows skip findViewById; it becomes the row's tag when
	 * the row is first inflated.
	 */
	class ChildViewHolder {
		FrameLayout mLayout;
		TextView mTxt;
	}

	private Context mContext;
	private LayoutInflater mInflater;

	private List<GuideHotSpotStruct> mHotSpots;

	public GuideHotSpotAdapter(Context c, List<GuideHotSpotStruct> hotspots) {
		mContext = c;

		mHotSpots = hotspots;

		mInflater = LayoutInflater.from(c);
	}

	public int getCount() {

		return mHotSpots.size();
	}

	public Object getItem(int position) {
		return mHotSpots.get(position);
	}

	/**
	 * Ids are just positions, so they change when the list is reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ChildViewHolder childHolder = null;
		// Only a fresh row is inflated and looked up; a recycled one already carries its holder.
		if (convertView == null) {
			childHolder = new ChildViewHolder();
			convertView = mInflater
					.inflate(R.layout.guide_hotspot_layout, null);
			convertView.setTag(childHolder);

			childHolder.mLayout = (FrameLayout) convertView
					.findViewById(R.id.layout_guide_hotspot);

			childHolder.mTxt = (TextView) convertView
					.findViewById(R.id.hotspot_txt);
		} else {
			childHolder = (ChildViewHolder) convertView.getTag();
		}

		final GuideHotSpotStruct hotSpot = mHotSpots.get(position);

		childHolder.mTxt.setText(hotSpot.name);

		final int pos_bi = position + 1;
		// The listener is set again on every bind, so a recycled row opens the entry now at this
		// position, not the one it showed before.
		childHolder.mLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// search add
				new Thread(new Runnable() {

					@Override
					public void run() {

						// Failures are logged and dropped, so a task-count error never stops the
						// browser from opening.
						try {
							Constant.updateTaskNum(mContext, "sWordAdd");
						} catch (Exception e) {
							Log.d(TAG, "getView() : exception = " + e);
						}
					}
				}).start();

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
						bi.ei = "3";
						// pos_bi is one-based: the first row (position 0) reports "1".
						bi.li = pos_bi + "";

						biJson.doBI(bi);
					}
				}).start();

				// Runs on the click thread right away, without waiting for either background
				// thread.
				Intent intentBrowser = new Intent(mContext,
						BrowserActivity.class);
				intentBrowser.putExtra("WEB_TYPE", 0);
				intentBrowser.putExtra("SEARCH_CONTENT", hotSpot.name);
				mContext.startActivity(intentBrowser);
			}
		});

		return convertView;
	}
}
