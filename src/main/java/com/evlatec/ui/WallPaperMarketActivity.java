/*
 * Hosts a wallpaper browser: a four-page ViewPager of category, rank, newest and local fragments,
 * a bottom bar that switches between wallpaper, search and settings panels, a grid of preview
 * images, and a slide-up sheet for applying or downloading one image. The page fragments and both
 * grid adapters are handed mHandler, and worker threads use it too, so every view change runs on
 * the UI thread. A detail load goes from showDetailLayout to getDetailData on a new thread, then
 * to parseTypePreviewData, whose page reaches the grid through message 6. mLayoutShowingType
 * records which overlay is open so the back key closes the top one first.
 */
package com.evlatec.ui;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b5m.mylauncher.R;
import com.evlatec.adapter.WallpaperDetailAdapter;
import com.evlatec.adapter.WallpaperSearchTypeAdapter;
import com.evlatec.struct.WallpaperStruct;
import com.evlatec.util.Constant;
import com.evlatec.util.NetworkUtil;
import com.evlatec.util.SwitchUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallPaperMarketActivity extends FragmentActivity implements View.OnClickListener{

	private static final String TAG = "[myLauncher][WallPaperMarketActivity]";
	/**
	 * Set from the "total" field of the latest successful detail response, 0 when that field is
	 * absent; it is static and public, so it is shared across instances and readable outside this
	 * class.
	 */
	public static int mTotalDetail = 0;
	
	Context mContext;
	SharedPreferences mPref;
	SharedPreferences.Editor mEditor;
	
	RelativeLayout mBackLayout;
	FrameLayout mSearchTitleLayout;
	FrameLayout mSettingLayout;
	ImageView mBack;
	TextView mTitle;
	EditText mSearchEdit;
	TextView mSearchBtn;
	
	RelativeLayout mSearchLayout;
	GridView mSearchTypeGrid;
	WallpaperSearchTypeAdapter mSearchTypeAdapter;
	List<String> mSearchTypeList = new ArrayList<String>();
	
	RelativeLayout mSettingTitleLayout;
	ImageView mBackSetting;
	ImageView mUserPic;
	TextView mUserName;
	RelativeLayout mSettingDetailLayout;
	RelativeLayout mSettingSubLayout;
	RelativeLayout mWifiSwitchLayout;
	ImageView mWifiSwitch;
	RelativeLayout mSuggestLayout;
	
	LinearLayout mTabLayout;
	FrameLayout mCategoryLayout;
	FrameLayout mRankLayout;
	FrameLayout mNewestLayout;
	FrameLayout mLocalLayout;
	TextView mCategoryTxt;
	TextView mCategoryLine;
	TextView mRankTxt;
	TextView mRankLine;
	TextView mNewestTxt;
	TextView mNewestLine;
	TextView mLocalTxt;
	TextView mLocalLine;

	RelativeLayout mWallpaperTabLayout;
	RelativeLayout mSearchTabLayout;
	RelativeLayout mSettingTabLayout;

	ViewPager mViewPager;
	ArrayList<Fragment> mFragmentList = new ArrayList<Fragment>();
	WallPaperCategoryFragment mCategoryFragment = new WallPaperCategoryFragment();
	WallPaperRankFragment mRankFragment = new WallPaperRankFragment();
	WallPaperNewestFragment mNewestFragment = new WallPaperNewestFragment();
	WallPaperLocalFragment mLocalFragment = new WallPaperLocalFragment();

	WallPaperCategoryFragment mHeadCategoryFragment = new WallPaperCategoryFragment();
	WallPaperLocalFragment mHeadLocalFragment = new WallPaperLocalFragment();

	GridView mDetailGrid;
	WallpaperDetailAdapter mDetailAdapter;
	List<WallpaperStruct> mDetailList = new ArrayList<WallpaperStruct>();
	TextView mRefreshBtn;
	
	RelativeLayout mLoadingCover;
	ImageView mLoadingCircle;
	Animation mCircleAnim;
	
	RelativeLayout mCover;
	LinearLayout mDownloadLayout;
	TextView mApply;
	TextView mDownloadApply;
	
	/**
	 * Index of the selected top tab, 0 to 3, matching the pager page order: category, rank,
	 * newest, local.
	 */
	int mTabIndex = 0;
	/**
	 * Selected bottom tab: 0 wallpaper, 1 search, 2 settings.
	 */
	int mBottomTabIndex = 0;
	int mLayoutShowingType = 0; // 0 : no detail layout; 1 : detail layout; 2 : download layout
	int mScreenWidth = 0;
	int mScreenHeight = 0;
	/**
	 * Loaded in onCreate after initView, so it is null until then; getSearchTypeData indexes into
	 * it.
	 */
	String[] mWallpaperType;
	Resources mRes;
	/**
	 * Image URL chosen with message 4; the apply and download threads read this field when they
	 * run, after the sheet has started closing.
	 */
	String mTmpBmpUrl = null;
	
	/**
	 * Created while the activity is built on the main thread, so every case below runs on the UI
	 * thread. Worker threads post here instead of touching views. Codes: 0 load failed, 3 category
	 * detail (arg1 category id, arg2 items already loaded), 4 show download sheet (obj image url),
	 * 5 hide cover, 6 append a page (obj) to the detail grid, 7 keyword detail (obj keyword, arg2
	 * items already loaded), 8 leave search or settings, 51/52 loading spinner, 100 toast obj text.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(TAG, "mHandler msg.what = " + msg.what);
			if (msg.what == 0) {
				Toast.makeText(mContext, getResources().getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
			} else if (msg.what == 1) {
				mViewPager.setCurrentItem(4, false);
			} else if (msg.what == 2) {
				mViewPager.setCurrentItem(1, false);
			} else if (msg.what == 3) {
				showLoadingAnim();
				showDetailLayout("category", msg.arg1, msg.arg2, null);
			} else if (msg.what == 4) {
				mTmpBmpUrl = msg.obj.toString();
				Log.d(TAG, "mHandler mTmpBmpUrl = " + mTmpBmpUrl);
				showDownloadLayout();
			} else if (msg.what == 5) {
				mCover.setVisibility(View.GONE);
			} else if (msg.what == 6) {
				// Appends rather than replaces, so consecutive pages accumulate until
				// hideDetailLayout empties the list.
				mDetailList.addAll((List<WallpaperStruct>) msg.obj);
				mDetailAdapter.notifyDataSetChanged();
			} else if (msg.what == 7) {
				showLoadingAnim();
				// Keyword searches pass -1 as the category id; when the message comes from the
				// search button, arg2 is 0, so page 1 is fetched.
				showDetailLayout("keyword", -1, msg.arg2, msg.obj.toString());
			} else if (msg.what == 8) {
				selectWallpaperTab();
			} else if (msg.what == 51) {
				showLoadingAnim();
			} else if (msg.what == 52) {
				hideLoadingAnim();
			} else if (msg.what == 100) {
				Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The four tab fragments are made and given mHandler below, so none is restored from the
		// saved state: a restored copy would have no handler.
		super.onCreate(null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wallpaper_market_activity);
		mContext = this;
		
		// The same preferences file holds the account name read in onResume and the
		// wifi_only_enable flag used by the settings switch and the download button.
		mPref = getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
		mEditor = mPref.edit();

		WindowManager wm = ((Activity) mContext).getWindowManager();
		Display display = wm.getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		Log.d(TAG, "WallPaperMarketActivity() : mScreenWidth = " + mScreenWidth + ", mScreenHeight = " + mScreenHeight);
		
		initView();
		
		// Read after initView; nothing in initView indexes mWallpaperType, and the search
		// suggestions are filled only on later clicks.
		mRes = getResources();
		mWallpaperType = mRes.getStringArray(R.array.wallpaper_type);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read on every resume, so an account stored while another screen was in front appears
		// when this one returns; the empty default leaves the current label as it is.
		String account = mPref.getString("account", "");
		Log.d(TAG, "onResume() : account = " + account);
		if (account != "") {
			mUserName.setText(account);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Looks up the views and routes their clicks to this activity's onClick. Both grid adapters
	 * share a list field and mHandler with the activity, so later changes to mDetailList or
	 * mSearchTypeList show after notifyDataSetChanged.
	 */
	private void initView() {
		mBackLayout = (RelativeLayout)findViewById(R.id.back_layout);
		mBack = (ImageView)findViewById(R.id.back);
		mBack.setOnClickListener(this);
		mTitle = (TextView)findViewById(R.id.title_txt);

		mSearchTitleLayout = (FrameLayout)findViewById(R.id.search_title_layout);
		mSearchEdit = (EditText)findViewById(R.id.search_edit);
		mSearchBtn = (TextView)findViewById(R.id.search_btn);
		mSearchBtn.setOnClickListener(this);
		
		mSearchLayout = (RelativeLayout)findViewById(R.id.search_layout);
		mSearchLayout.setOnClickListener(this);
		
		mSettingTitleLayout = (RelativeLayout)findViewById(R.id.setting_title_layout);
		mSettingLayout = (FrameLayout)findViewById(R.id.setting_layout);
		mSettingLayout.setOnClickListener(this);
		mBackSetting = (ImageView)findViewById(R.id.back_setting);
		mBackSetting.setOnClickListener(this);
		mUserPic = (ImageView)findViewById(R.id.user_pic);
		mUserPic.setOnClickListener(this);
		mUserName = (TextView)findViewById(R.id.user_name);
		mUserName.setOnClickListener(this);
		
		mSettingDetailLayout = (RelativeLayout)findViewById(R.id.setting_detail_layout);
		mSettingDetailLayout.setOnClickListener(this);
		mSettingSubLayout = (RelativeLayout)findViewById(R.id.setting_sub_layout);
		mWifiSwitchLayout = (RelativeLayout)findViewById(R.id.wifi_switch_layout);
		mWifiSwitchLayout.setOnClickListener(this);
		mWifiSwitch = (ImageView)findViewById(R.id.wifi_switch);
		mSuggestLayout = (RelativeLayout)findViewById(R.id.suggest_layout);
		mSuggestLayout.setOnClickListener(this);
		
		mTabLayout = (LinearLayout)findViewById(R.id.tab_layout);
		mCategoryLayout = (FrameLayout)findViewById(R.id.category_tab_layout);
		mCategoryLayout.setOnClickListener(this);
		mRankLayout = (FrameLayout)findViewById(R.id.rank_tab_layout);
		mRankLayout.setOnClickListener(this);
		mNewestLayout = (FrameLayout)findViewById(R.id.newest_tab_layout);
		mNewestLayout.setOnClickListener(this);
		mLocalLayout = (FrameLayout)findViewById(R.id.local_tab_layout);
		mLocalLayout.setOnClickListener(this);
		mCategoryTxt = (TextView)findViewById(R.id.category_txt);
		mCategoryLine = (TextView)findViewById(R.id.category_line);
		mRankTxt = (TextView)findViewById(R.id.rank_txt);
		mRankLine = (TextView)findViewById(R.id.rank_line);
		mNewestTxt = (TextView)findViewById(R.id.newest_txt);
		mNewestLine = (TextView)findViewById(R.id.newest_line);
		mLocalTxt = (TextView)findViewById(R.id.local_txt);
		mLocalLine = (TextView)findViewById(R.id.local_line);
		
		mWallpaperTabLayout = (RelativeLayout)findViewById(R.id.wallpaper_tab_layout);
		mWallpaperTabLayout.setOnClickListener(this);
		mSearchTabLayout = (RelativeLayout)findViewById(R.id.search_tab_layout);
		mSearchTabLayout.setOnClickListener(this);
		mSettingTabLayout = (RelativeLayout)findViewById(R.id.setting_tab_layout);
		mSettingTabLayout.setOnClickListener(this);
		
		mViewPager = (ViewPager)findViewById(R.id.content_view_pager);
		initViewPager();
		mViewPager.setCurrentItem(0);
		
		mDetailGrid = (GridView)findViewById(R.id.detail_list);
		mDetailAdapter = new WallpaperDetailAdapter(WallPaperMarketActivity.this, mDetailList, mHandler);
		mDetailGrid.setAdapter(mDetailAdapter);
		
		mSearchTypeGrid = (GridView)findViewById(R.id.search_type_list);
		mSearchTypeAdapter = new WallpaperSearchTypeAdapter(WallPaperMarketActivity.this, mSearchTypeList, mHandler);
		mSearchTypeGrid.setAdapter(mSearchTypeAdapter);
		
		mRefreshBtn = (TextView)findViewById(R.id.refresh_btn);
		mRefreshBtn.setOnClickListener(this);
		
		mCover = (RelativeLayout)findViewById(R.id.cover);
		mCover.setOnClickListener(this);
		
		mDownloadLayout = (LinearLayout)findViewById(R.id.download_layout);
		mApply = (TextView)findViewById(R.id.apply);
		mApply.setOnClickListener(this);
		mDownloadApply = (TextView)findViewById(R.id.download_and_apply);
		mDownloadApply.setOnClickListener(this);
		
		mLoadingCover = (RelativeLayout)findViewById(R.id.loading_cover);
		mLoadingCover.setOnClickListener(this);
		mLoadingCircle = (ImageView)findViewById(R.id.loading_circle);		
	}

	/**
	 * Resets all four header labels to the unselected colour and hides their underlines, then
	 * highlights only the given pair, so exactly one tab looks selected whatever was chosen
	 * before.
	 */
	private void switchTabLayout(TextView txt, TextView line) {
		mCategoryTxt.setTextColor(getResources().getColor(R.color.translucent_white));
		mCategoryLine.setVisibility(View.GONE);
		mRankTxt.setTextColor(getResources().getColor(R.color.translucent_white));
		mRankLine.setVisibility(View.GONE);
		mNewestTxt.setTextColor(getResources().getColor(R.color.translucent_white));
		mNewestLine.setVisibility(View.GONE);
		mLocalTxt.setTextColor(getResources().getColor(R.color.translucent_white));
		mLocalLine.setVisibility(View.GONE);
		
		txt.setTextColor(getResources().getColor(R.color.select_txt));
		line.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same pattern for the bottom bar: every tab gets the plain background, then only the given
	 * one gets the selected colour.
	 */
	private void switchBottomTabLayout(RelativeLayout layout) {
		mWallpaperTabLayout.setBackgroundColor(Color.parseColor("#020f3a"));
		mSearchTabLayout.setBackgroundColor(Color.parseColor("#020f3a"));
		mSettingTabLayout.setBackgroundColor(Color.parseColor("#020f3a"));
		
		layout.setBackgroundColor(getResources().getColor(R.color.select_txt));
	}
	
	private void initViewPager() {
		// The adapter reads mFragmentList on each call, so the list can be filled after
		// setAdapter; notifyDataSetChanged below then makes the pager see the four pages.
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return mFragmentList.size();
			}

			@Override
			public Fragment getItem(int position) {
				return mFragmentList.get(position);
			}
		});

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private int position;
			private int unMovedCount = 0;
			
			@Override
			public void onPageSelected(int arg0) {
				Log.d(TAG, "onPageSelected() : arg0 = " + arg0);
				position = arg0;
				Message msg = new Message();
				switch (position) {
				case 0:
					switchTabLayout(mCategoryTxt, mCategoryLine);
					mTabIndex = 0;
					break;

				case 1:
					switchTabLayout(mRankTxt, mRankLine);
					mTabIndex = 1;
					break;

				case 2:
					switchTabLayout(mNewestTxt, mNewestLine);
					mTabIndex = 2;
					break;
					
				case 3:
					switchTabLayout(mLocalTxt, mLocalLine);
					mTabIndex = 3;
					break;
					
				default:
					break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				Log.d(TAG, "onPageScrollStateChanged() : arg0 = " + arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				Log.d(TAG, "onPageScrolled() : arg0 = " + arg0 + ", arg1 = " + arg1 + ", arg2 = " + arg2);
			}

		});

		addFragment(mCategoryFragment);
		addFragment(mRankFragment);
		addFragment(mNewestFragment);
		addFragment(mLocalFragment);
		
		mViewPager.getAdapter().notifyDataSetChanged();
		
		// Each page fragment gets the activity handler so it can post messages to this screen.
		mCategoryFragment.setHandler(mHandler);
		mRankFragment.setHandler(mHandler);
		mNewestFragment.setHandler(mHandler);
		mLocalFragment.setHandler(mHandler);
	}

	private void addFragment(Fragment fragment) {
		mFragmentList.add(fragment);
	}

	/**
	 * Turns an item count into a 1-based page number for the 20-item pages requested in
	 * getDetailData: 0 loaded gives page 1, 20 gives 2, and 35 gives 2 again.
	 */
	private int calPageId(int loaded) {
		int pageId = (loaded/20) + 1;
		Log.d(TAG, "calPageId() : pageId = " + pageId);
		return pageId;
	}
	
	/**
	 * The grid becomes visible at once while the request runs on a new thread. The finally block
	 * posts 52 whether the load succeeded, failed or threw, so the spinner started by messages 3
	 * and 7 is removed in every case.
	 */
	private void showDetailLayout(final String type, final int id, final int loadedNum, final String keyword) {
		mBackLayout.setVisibility(View.VISIBLE);
		mDetailGrid.setVisibility(View.VISIBLE);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getDetailData(type, id, calPageId(loadedNum), keyword);
				} catch (Exception e) {
					Log.d(TAG, "showDetailLayout() : exception = " + e);
				} finally {
					Message msg = mHandler.obtainMessage();
					msg.what = 52;
					mHandler.sendMessage(msg);					
				}
			}
		}).start();
		
		// Set before the data arrives, so back closes the detail even while it is still loading.
		mLayoutShowingType = 1;
	}

	/**
	 * Builds the query for one 20-item page, fetches it synchronously and parses it, so it must
	 * run off the UI thread. A type other than category or keyword sends only the bare action,
	 * without paging.
	 */
	private void getDetailData(String type, int categoryId, int pageId, String keyword) {
		Log.d(TAG, "getDetailData() : type = " + type + ", categoryId = " + categoryId + ", keyword = " + keyword);
		String url = "http://m.example/api/task?action=searchPhoto";

		if (type.equalsIgnoreCase("category")) {
			url += "&page=" + pageId;
			url += "&pagesize=20";
			url += "&category=" + categoryId;
			url += "&orderby=createtime";
			url += "&type=2";
		} else if (type.equalsIgnoreCase("keyword")) {
			url += "&page=" + pageId;
			url += "&pagesize=20";
			url += "&orderby=createtime";
			url += "&type=2";
			// The keyword is encoded, so typed spaces and non-ASCII text reach the server.
			url += "&keyword=" + Uri.encode(keyword);
		}

		// A null result skips parsing and ends in message 0.
		String jsonOriginalStr = NetworkUtil.httpGet(url);
		Log.d(TAG, "getDetailData() : jsonOriginalStr = " + jsonOriginalStr);
		boolean bParseSuccess = false;
		if (jsonOriginalStr != null) {
			try {
				JSONObject obj = new JSONObject(jsonOriginalStr);
				int code = obj.getInt("code");
				JSONArray dataArray = obj.getJSONArray("data");
				int arrayLen = dataArray.length();
				Log.d(TAG, "getDetailData() : code = " + code + ", arrayLen = " + arrayLen);
				// A code other than 200, or an empty data array, counts as failure; requesting a
				// page past the last result would take this path if the server returns no items.
				if (code == 200 && dataArray.length() > 0) {
					mTotalDetail = obj.optInt("total");
					mDetailAdapter.setArgs(type, categoryId, keyword);
					bParseSuccess = true;
					// parseTypePreviewData posts message 6 before this method posts 8. Both go to
					// the same handler from one thread, so the page is appended before the screen
					// switches to the wallpaper tab.
					parseTypePreviewData(dataArray);
				}
			} catch (JSONException e) {
				Log.d(TAG, "getDetailData() : exception = " + e);
				// Also reached when parseTypePreviewData throws after bParseSuccess was set to
				// true, which is why the flag is reset here.
				bParseSuccess = false;
			}
		}
		Log.d(TAG, "getDetailData() : bParseSuccess = " + bParseSuccess);
		// On success the bottom bar returns to the wallpaper tab and search and settings close, so
		// a search started from the search panel ends on the wallpaper tab.
		if (bParseSuccess) {
			Message msg = mHandler.obtainMessage();
			msg.what = 8;
			mHandler.sendMessage(msg);
		} else {
			Message msg = mHandler.obtainMessage();
			msg.what = 0;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Fetches every preview bitmap one after another, so the caller waits for all downloads. Items
	 * go into a temporary list first; a JSONException partway through leaves mDetailList
	 * untouched. Message 6 appends the list to mDetailList on the UI thread rather than replace it.
	 */
	private void parseTypePreviewData(JSONArray array) throws JSONException {
		List<WallpaperStruct> tmpDetailList = new ArrayList<WallpaperStruct>();
		for (int i = 0; i < array.length(); i ++) {
			String url = array.getJSONObject(i).getString("url");
			WallpaperStruct wallpaper = new WallpaperStruct();
			wallpaper.url = url;
			wallpaper.bmp = NetworkUtil.urlToBitmap(url + "?imageView/1/w/200/h/200");
			tmpDetailList.add(wallpaper);
		}
		
		// The page is appended and the adapter refreshed through the handler, so the grid's list
		// changes only on the UI thread.
		Message msg = new Message();
		msg.what = 6;
		msg.obj = tmpDetailList;
		mHandler.sendMessage(msg);
		Log.d(TAG, "parseTypePreviewData() : tmpDetailList.size() = " + tmpDetailList.size());
	}
	
	/**
	 * removeAll with the list itself empties it. The adapter is notified so the grid starts empty
	 * the next time it opens, because message 6 only appends.
	 */
	private void hideDetailLayout() {
		mDetailList.removeAll(mDetailList);
		mDetailAdapter.notifyDataSetChanged();
		
		mBackLayout.setVisibility(View.GONE);
		mDetailGrid.setVisibility(View.GONE);
		
		mLayoutShowingType = 0;
	}

	private void showSearchLayout() {
		mSearchTitleLayout.setVisibility(View.VISIBLE);
		mSearchLayout.setVisibility(View.VISIBLE);
		
		getSearchTypeData();
		mSearchTypeAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Replaces the suggestion list with entries of the wallpaper_type array, picked by the indices
	 * that Constant.randomCommon returns. Each index must lie inside that array. It is called from
	 * the search tab and from the refresh button.
	 */
	private void getSearchTypeData() {
		mSearchTypeList.removeAll(mSearchTypeList);
		int[] randomGroup = Constant.randomCommon(0, 67, 15);
		for (int i = 0; i < randomGroup.length; i ++) {
			mSearchTypeList.add(mWallpaperType[randomGroup[i]]);
		}
		mSearchTypeAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Because the suggestions are cleared here, each visit to the search tab draws a new set.
	 */
	private void hideSearchLayout() {
		mSearchTypeList.removeAll(mSearchTypeList);
		mSearchTypeAdapter.notifyDataSetChanged();
		
		mSearchTitleLayout.setVisibility(View.GONE);
		mSearchLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Used for message 8; it does the same as a click on the wallpaper bottom tab in onClick.
	 */
	private void selectWallpaperTab() {
		switchBottomTabLayout(mWallpaperTabLayout);
		mBottomTabIndex = 0;
		hideSettingLayout();
		hideSearchLayout();		
	}
	
	/**
	 * The sheet starts shifted down by its own height (1.0 relative to itself) and slides into
	 * place over 300 ms; setting type 2 makes the back key close it.
	 */
	private void showDownloadLayout() {
		mCover.setVisibility(View.VISIBLE);

		mLayoutShowingType = 2;
		
		TranslateAnimation translateAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation.setDuration(300);
		mDownloadLayout.startAnimation(translateAnimation);
	}
	
	/**
	 * Slides the sheet down by its own height over 300 ms, and fillAfter keeps it at that end
	 * position. Message 5 is delayed by the same 300 ms, so the cover disappears only after the
	 * slide finishes. The type falls back to 1 while the detail back bar is still shown, so the
	 * next back closes the detail.
	 */
	private void hideDownloadLayout() {
		TranslateAnimation translateAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
		translateAnimation.setDuration(300);
		translateAnimation.setFillAfter(true);
		mDownloadLayout.startAnimation(translateAnimation);
		Message msg = new Message();
		msg.what = 5;
		mHandler.sendMessageDelayed(msg, 300);
		if (mBackLayout.isShown()) {
			mLayoutShowingType = 1;
		} else {
			mLayoutShowingType = 0;
		}
	}
	
	private void showSettingLayout() {
		mSettingTitleLayout.setVisibility(View.VISIBLE);
		mSettingLayout.setVisibility(View.VISIBLE);
		
	}

	private void hideSettingLayout() {
		mSettingTitleLayout.setVisibility(View.GONE);
		mSettingLayout.setVisibility(View.GONE);
		
	}
	
	/**
	 * Downloads the full image and sets it on the calling thread, so callers run it on a worker. A
	 * failed download posts toast 100, while an IOException from setBitmap is only logged.
	 */
	private void setWallPaper(String url) {
		Log.d(TAG, "setWallPaper() : url = " + url);
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		Bitmap bmp = NetworkUtil.urlToBitmap(url);
		if (bmp != null) {
			try {
				wallpaperManager.setBitmap(bmp);
			} catch (IOException e) {
				Log.d(TAG, "setWallPaper() : exception io = " + e);
			}
		} else {
			mHandler.obtainMessage(100, getResources().getString(R.string.get_pic_fail)).sendToTarget();
		}
	}
	
	public String getInnerSDCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	/**
	 * Writes into a folder on external storage, creating it with its parents if missing; the file
	 * name is the current time to the second plus .jpg. The outcome, success or failure, is posted
	 * as toast 100, so this can be called from a worker thread.
	 */
	public void saveBitmapToFile(Bitmap bmp) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");   
		String fileName = dateFormat.format(new Date()).toString();
		String path = getInnerSDCardPath() + "/wozhuo/wallpaper/";
		
		File dir = new File(path);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		
		File file = new File(path + fileName + ".jpg");
		
		try {
			file.createNewFile();
        } catch (IOException e) {
            Log.d(TAG, "saveBitmapToFile() : exception 1 = " + e);
        }
		
		// Stays true if only createNewFile failed; opening the stream below decides the outcome.
		boolean bSuccess = true;
		
		try { 
			FileOutputStream out = new FileOutputStream(file); 
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out); 
			out.flush(); 
			out.close();
		} catch (FileNotFoundException e) { 
			Log.d(TAG, "saveBitmapToFile() : exception 2 = " + e); 
			bSuccess = false;
		} catch (IOException e) { 
			Log.d(TAG, "saveBitmapToFile() : exception 3 = " + e); 
			bSuccess = false;
		} 

		Message msg = new Message();
		msg.what = 100;
		if (bSuccess) {
			msg.obj = fileName + ".jpg" + " is saved";
		} else {
			msg.obj = "download fail";
		}
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Shows the loading cover and starts a newly loaded animation on the circle. The cover has a
	 * click listener but no case in onClick, so taps on it do nothing.
	 */
	private void showLoadingAnim() {
		mLoadingCover.setVisibility(View.VISIBLE);
		mCircleAnim = AnimationUtils.loadAnimation(mContext, R.anim.acce_circle_anim);
		mLoadingCircle.startAnimation(mCircleAnim);
	}
	
	/**
	 * Works when no animation is running: the null check skips clearAnimation, and the cover is
	 * hidden either way.
	 */
	private void hideLoadingAnim() {
		if (mCircleAnim != null) {
			mLoadingCircle.clearAnimation();
		}
		mCircleAnim = null ;
		mLoadingCover.setVisibility(View.GONE);		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			hideDetailLayout();
			break;
		
		case R.id.search_btn:
			// Posts message 7 with the trimmed text and arg2 left at 0, so the handler shows the
			// spinner and requests page 1 of keyword results. An empty string is sent as well.
			String searchContent = mSearchEdit.getText().toString().trim();
			Log.d(TAG, "onClick() : searchContent = " + searchContent);
			Message msg = mHandler.obtainMessage();
			msg.what = 7;
			msg.obj = searchContent;
			mHandler.sendMessage(msg);
			break;

		case R.id.category_tab_layout:
			switchTabLayout(mCategoryTxt, mCategoryLine);
			mTabIndex = 0;
			// When the page actually changes, setCurrentItem also fires onPageSelected, which
			// repeats the same header update.
			mViewPager.setCurrentItem(0, true);
			break;

		case R.id.rank_tab_layout:
			switchTabLayout(mRankTxt, mRankLine);
			mTabIndex = 1;
			mViewPager.setCurrentItem(1, true);
			break;

		case R.id.newest_tab_layout:
			switchTabLayout(mNewestTxt, mNewestLine);
			mTabIndex = 2;
			mViewPager.setCurrentItem(2, true);
			break;
			
		case R.id.local_tab_layout:
			switchTabLayout(mLocalTxt, mLocalLine);
			mTabIndex = 3;
			mViewPager.setCurrentItem(3, true);
			break;
			
		case R.id.setting_layout:
			break;
			
		case R.id.back_setting:
			// Back inside settings closes the sub panel opened by setting_detail_layout, and the
			// back arrow hides with it.
			mSettingSubLayout.setVisibility(View.GONE);
			mBackSetting.setVisibility(View.GONE);
			break;
			
		case R.id.user_pic:
		case R.id.user_name:
			Intent intent = new Intent(WallPaperMarketActivity.this, LoginActivity.class);
			startActivity(intent);
			break;
			
		case R.id.setting_detail_layout:
			mSettingSubLayout.setVisibility(View.VISIBLE);
			mBackSetting.setVisibility(View.VISIBLE);
			break;
			
		case R.id.wifi_switch_layout:
			// Flips the stored wifi_only_enable flag and its switch icon; commit writes it
			// synchronously, so the download button's next read sees the new value.
			boolean isEnabled = mPref.getBoolean("wifi_only_enable", false);
			Log.d(TAG, "onClick() : isEnabled = " + isEnabled);
			if (isEnabled) {
				mEditor.putBoolean("wifi_only_enable", false);
				mWifiSwitch.setImageResource(R.drawable.default_setting_off);
			} else {
				mEditor.putBoolean("wifi_only_enable", true);
				mWifiSwitch.setImageResource(R.drawable.default_setting_on);
			}
			mEditor.commit();
			break;
			
		case R.id.suggest_layout:
			intent = new Intent(WallPaperMarketActivity.this, DeskSuggestActivity.class);
			startActivity(intent);
			break;

		case R.id.wallpaper_tab_layout:
			switchBottomTabLayout(mWallpaperTabLayout);
			mBottomTabIndex = 0;
			hideSettingLayout();
			hideSearchLayout();
			break;
			
		case R.id.search_tab_layout:
			switchBottomTabLayout(mSearchTabLayout);
			mBottomTabIndex = 1;
			hideSettingLayout();
			showSearchLayout();
			break;
			
		case R.id.setting_tab_layout:
			switchBottomTabLayout(mSettingTabLayout);
			mBottomTabIndex = 2;
			hideSearchLayout();
			showSettingLayout();
			break;
			
		case R.id.cover:
			hideDownloadLayout();
			break;
			
		case R.id.apply:
			// The wallpaper is set on a new thread while the sheet closes at once; mTmpBmpUrl is
			// read when that thread runs.
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						setWallPaper(mTmpBmpUrl);
					} catch (Exception e) {   
						Log.d(TAG, "onClick(apply) : exception = " + e);
					}					
				}
			}).start();
			hideDownloadLayout();
			break;
			
		case R.id.download_and_apply:
			// With Wi-Fi only on and Wi-Fi off nothing is downloaded: the toast says why and the
			// sheet stays open.
			boolean bWifiOn = SwitchUtil.checkWifi(this);
			boolean bWifiOnly = mPref.getBoolean("wifi_only_enable", false);
			if (!bWifiOn && bWifiOnly) {
				Toast.makeText(this, getResources().getString(R.string.wifi_only_is_on), Toast.LENGTH_SHORT).show();
				break;
			}

			// Two threads each download the full image: one sets it as the wallpaper, the other
			// saves it. They run independently, so one can fail while the other succeeds.
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						setWallPaper(mTmpBmpUrl);
					} catch (Exception e) {   
						Log.d(TAG, "onClick(apply) : exception = " + e);
					}					
				}
			}).start();
			
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						Bitmap bmp = NetworkUtil.urlToBitmap(mTmpBmpUrl);
						if (bmp != null) {
							saveBitmapToFile(bmp);
						} else {
							// A null bitmap is reported with the same text that saveBitmapToFile
							// uses for a failed write.
							mHandler.obtainMessage(100, "download fail").sendToTarget();
						}
					} catch (Exception e) {   
						Log.d(TAG, "onClick(apply) : exception = " + e);
					}					
				}
			}).start();
			hideDownloadLayout();
			break;

		case R.id.refresh_btn:
			// Draws a new random set of search suggestions in place of the current ones.
			getSearchTypeData();
			break;
			
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "onKeyDown() : mLayoutShowingType = " + mLayoutShowingType);
			if (mLayoutShowingType == 1) {
				hideDetailLayout();
				return handled;
			} else if (mLayoutShowingType == 2) {
				hideDownloadLayout();
				return handled;
			}
		}
		handled = super.onKeyDown(keyCode, event);
		return handled;
	}
	
}
