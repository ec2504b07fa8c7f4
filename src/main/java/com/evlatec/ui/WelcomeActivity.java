/*
 * Runs the first-launch welcome flow. On any launch after the first it goes straight to Launcher;
 * otherwise it shows a three-page ViewPager of WelcomeFragment images with login, register and
 * start buttons. The shared preferences file "mylauncher" holds three things: the first-launch
 * flag, the userId read in onResume, and the bSkipLogin flag that both onPageScrolled and the
 * login dialog read and write. Selecting a page switches which buttons and indicator image show.
 * Dragging from page 1 toward page 2 can open a one-time login dialog, and the start button on
 * page 2 logs an event and opens Launcher.
 */
package com.evlatec.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.b5m.mylauncher.Launcher;
import com.b5m.mylauncher.R;
import com.evlatec.struct.BiStruct;
import com.evlatec.util.BiToJsonUtil;
import com.evlatec.util.Constant;

import java.util.ArrayList;

public class WelcomeActivity extends FragmentActivity implements View.OnClickListener{
	
    private static final String TAG = "[mylauncher][WelcomeActivity]"; 
	private ArrayList<Fragment> mFragmentList = new ArrayList<Fragment>();
	private int[] imgIdArray;
	private ViewPager mWelcomeContentPager = null;
	private ImageView mGoLogin;
	private ImageView mGoRegister;
	private ImageView mJumpBtn;
	private TextView mBtnTxt;
	private FrameLayout mDivisionLayout;
	private ImageView mPageIndicator;
	private int mCurrentPage = 0;
	
	private SharedPreferences mPref;
	private Context mContext;
	ImageView mEnterBtn;
	String mUserId = null;
	boolean bShowDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs before setContentView. On a later launch it starts Launcher and calls finish(), and
        // the rest of onCreate still executes afterwards.
        checkFirstActivation();
        setContentView(R.layout.welcome_activity);
        mContext = this;
        // Same "mylauncher" prefs file and private mode as checkFirstActivation.
        mPref = getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
        
        // get width and height of screen
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The screen size is stored in Constant's static fields.
		Constant.screenWidth = wm.getDefaultDisplay().getWidth();
		Constant.screenHeight = wm.getDefaultDisplay().getHeight();
Log.d(TAG, "onCreate() : screenWidth = " + Constant.screenWidth + ", screenHeight = " + Constant.screenHeight);

		mWelcomeContentPager = (ViewPager) findViewById(R.id.welcome_content_pager);
		mGoLogin = (ImageView) findViewById(R.id.go_login);
		mGoLogin.setOnClickListener(this);
		mGoRegister = (ImageView) findViewById(R.id.go_register);
		mGoRegister.setOnClickListener(this);
		mJumpBtn = (ImageView) findViewById(R.id.jump_btn);
		mJumpBtn.setOnClickListener(this);
		mBtnTxt = (TextView) findViewById(R.id.btn_txt);
		mDivisionLayout = (FrameLayout) findViewById(R.id.division_layout);
		
		mPageIndicator = (ImageView) findViewById(R.id.welcome_pager_indicator);
		
		initViewPager();
    }
	
    @Override
    public void onResume(){
    	super.onResume();
    	// Read again on every resume, so a login completed in LoginActivity is seen on return; the
    	// null default stands for no stored user.
    	mUserId = mPref.getString("userId", null);
    }
    
    @Override
	protected void onPause() {
		super.onPause();
	}
    
    private void checkFirstActivation(){
    	mPref = getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
    	// A missing key defaults to true, so only the very first run sees true. The flag is then
    	// written as false at once with a synchronous commit.
    	boolean bFirst = mPref.getBoolean("bFirstActive", true);
Log.d(TAG, "checkFirstActivation() : bFirst = " + bFirst);
    	if(bFirst == true){
    		SharedPreferences.Editor editor = mPref.edit();
    		editor.putBoolean("bFirstActive", false);
    		editor.commit();
    	}
    	else{
    		Intent intent = new Intent(this, Launcher.class);
        	startActivity(intent);
        	finish();
    	}
    	
    }
	
	private void initViewPager() {
		FragmentPagerAdapter fgPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return mFragmentList.size();
			}

			@Override
			public Fragment getItem(int arg0) {
				return mFragmentList.get(arg0);
			}

		};
		
		// The adapter must be set before addFragment runs, because addFragment calls
		// getAdapter().notifyDataSetChanged().
		mWelcomeContentPager.setAdapter(fgPagerAdapter);
		mWelcomeContentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			private int position;
			
			@Override
			public void onPageSelected(int arg0) {
Log.d(TAG, "onPageSelected() : arg0 = " + arg0);
				position = arg0;
				mCurrentPage = arg0;
				// Page 0 hides every button. Page 1 shows login and register with the divider, and
				// page 2 shows only the start button; each case also sets the matching indicator
				// image.
				switch (position) {
				case 0:
					mGoLogin.setVisibility(View.GONE);
					mGoRegister.setVisibility(View.GONE);
					mJumpBtn.setVisibility(View.GONE);
					mDivisionLayout.setVisibility(View.GONE);

					mPageIndicator.setImageResource(R.drawable.page_indicator_1);
					break;
				case 1:
					mGoLogin.setVisibility(View.VISIBLE);
					mGoRegister.setVisibility(View.VISIBLE);
					mJumpBtn.setVisibility(View.GONE);
					mJumpBtn.setBackgroundResource(R.drawable.style_b5m_txz);
					mBtnTxt.setText(R.string.jump_skip);
					mDivisionLayout.setVisibility(View.VISIBLE);

					mPageIndicator.setImageResource(R.drawable.page_indicator_2);
					break;
				case 2:
					mGoLogin.setVisibility(View.GONE);
					mGoRegister.setVisibility(View.GONE);
					mJumpBtn.setVisibility(View.VISIBLE);
					mJumpBtn.setBackgroundResource(R.drawable.style_ljz);
					mBtnTxt.setText(R.string.click_to_start);
					mDivisionLayout.setVisibility(View.GONE);

					mPageIndicator.setImageResource(R.drawable.page_indicator_3);
					break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
Log.d(TAG, "onPageScrollStateChanged() : arg0 = " + arg0);
				if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
					mFragmentList.size();
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
Log.d(TAG, "onPageScrolled() : arg0 = " + arg0 + ", arg1 = " + arg1 + ", arg2 = " + arg2);
				// Once a userId exists, the skip flag is saved as true, which keeps later scroll
				// callbacks from offering the dialog.
				boolean bSkipLogin = mPref.getBoolean("bSkipLogin", false);
				if(mUserId != null && bSkipLogin == false){
					SharedPreferences.Editor editor = mPref.edit();
					editor.putBoolean("bSkipLogin", true);
					editor.commit();
				}
				
Log.d(TAG, "onPageScrolled() : bSkipLogin = " + bSkipLogin);
				// Fires only while the pager is on page 1 with a drag offset between 0.2 and 0.5.
				// For example, 0.3 while swiping toward page 2 opens it, while 0.6 or a drag on
				// page 0 does nothing. bShowDialog limits it to once per activity instance.
				if(arg0 == 1 && mCurrentPage == 1 && arg1 > 0.2 && arg1 < 0.5 && bSkipLogin == false && bShowDialog == false){
					showLoginDialog();
				}
			
				
			}
		});

		addFragment();
	}

	private void addFragment() {
		imgIdArray = new int[] {
			R.drawable.welcome_p1,
			R.drawable.welcome_p2,
			R.drawable.welcome_p3 
		};
		mImageViews = new ImageView[imgIdArray.length];
		for (int i = 0; i < mImageViews.length; i++) {
			WelcomeFragment welFragment = WelcomeFragment.newInstance(imgIdArray[i]);
			mFragmentList.add(welFragment);
			// Notifying after each add keeps getCount in step with mFragmentList.
			mWelcomeContentPager.getAdapter().notifyDataSetChanged();
		}
	}
	

	private ImageView[] mImageViews;
	private void showLoginDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.skip_login_title));
		builder.setMessage(getResources().getString(R.string.skip_login_message));
		builder.setPositiveButton(getResources().getString(R.string.go_login), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(mContext, LoginActivity.class);
				// Both login paths pass entrance flag 5 to LoginActivity.
				intent.putExtra("login_entrance_flag", 5);
				startActivity(intent);
				
				// Choosing login also stores bSkipLogin as true, so later scrolls do not offer the
				// dialog again.
				SharedPreferences.Editor editor = mPref.edit();
				editor.putBoolean("bSkipLogin", true);
				editor.commit();
				dialog.cancel();
			}
			
		});
		
		// The negative button only dismisses the dialog. bShowDialog, set below, still stops it
		// from showing a second time.
		builder.setNegativeButton(getResources().getString(R.string.no_need), null);
		builder.show();
		
		bShowDialog = true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.go_login:
		{
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("login_entrance_flag", 5);
			startActivity(intent);
			break;
		}
		
		case R.id.go_register:
		{
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
			break;
		}
		
		case R.id.jump_btn:
		{
			// The start button acts only on page 2; on other pages the click is ignored.
			if(mCurrentPage == 2){
				// Report the start click event in the background
				Thread t = new Thread(new Runnable(){
					@Override
					public void run() {
						BiStruct bi = new BiStruct();
						BiToJsonUtil util = new BiToJsonUtil(mContext);
						bi.l1 = "";
						bi.l2 = "";
						bi.et = "1001";
						bi.ei = "";
						bi.li = "";
						util.doBI(bi);
					}
				});
				t.start();
				
				Intent intent = new Intent(this, Launcher.class);
				startActivity(intent);
				finish();
			}
			break;
		}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the back key cannot leave the welcome flow.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
