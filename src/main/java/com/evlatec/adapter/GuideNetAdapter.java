/*
 * Lists named links from the given list, reusing recycled rows through a holder stored as the
 * row's tag. A tap starts two background threads and then opens BrowserActivity on the entry's url
 * with WEB_TYPE -1. One thread updates a task count under "intoNavigationAdd" and the other sends
 * a BiStruct record with the one-based position. It follows the hot-spot adapter except that it
 * passes a url instead of a search term.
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
import com.evlatec.struct.GuideNetStruct;
import com.evlatec.ui.BrowserActivity;
import com.evlatec.util.BiToJsonUtil;
import com.evlatec.util.Constant;

import java.util.List;

public class GuideNetAdapter extends BaseAdapter {

	private static final String TAG = "[mylauncher][GuideNetAdapter]";

	/**
	 * Keeps the row's frame and label so recycled rows skip findViewById.
	 */
	class ChildViewHolder {
		FrameLayout mLayout;
		TextView mTxt;
	}

	private Context mContext;
	private LayoutInflater mInflater;

	private List<GuideNetStruct> mNets;

	public GuideNetAdapter(Context c, List<GuideNetStruct> nets) {
		mContext = c;

		mNets = nets;

		mInflater = LayoutInflater.from(c);
	}

	public int getCount() {

		return mNets.size();
	}

	public Object getItem(int position) {
		return mNets.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ChildViewHolder childHolder = null;
		// A new row is inflated and its views looked up once; a recycled row brings its holder in
		// the tag.
		if (convertView == null) {
			childHolder = new ChildViewHolder();
			convertView = mInflater.inflate(R.layout.guide_net_layout, null);
			convertView.setTag(childHolder);

			childHolder.mLayout = (FrameLayout) convertView
					.findViewById(R.id.layout_guide_net);

			childHolder.mTxt = (TextView) convertView
					.findViewById(R.id.guide_txt);

		} else {
			childHolder = (ChildViewHolder) convertView.getTag();
		}

		final GuideNetStruct net = mNets.get(position);

		childHolder.mTxt.setText(net.name);

		// Final copy captured by the listener, so a click opens the url bound in this call even
		// after the row is reused for another entry.
		final String url = net.url;

		final int pos_bi = position + 1;
		// Set again on every bind so the listener always matches the row's current entry.
		childHolder.mLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// navigation add
				new Thread(new Runnable() {

					@Override
					public void run() {

						// Any exception is only logged; the tap still goes on to the record and
						// the browser.
						try {
							Constant.updateTaskNum(mContext, "intoNavigationAdd");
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
						bi.ei = "2";
						// One-based: position 2 gives li "3".
						bi.li = pos_bi + "";

						biJson.doBI(bi);
					}
				}).start();

				// Started at once on the click thread; neither background thread is awaited.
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
