/*
 * Shows the launcher's settings page: the signed-in account name, a points figure and an avatar
 * fetched over HTTP, whether this app is the default home screen, and a chooser of seven scroll
 * effects kept in shared preferences. onCreate binds the views and restores the saved effect.
 * onResume rereads the account and user id from the "mylauncher" preferences and starts two
 * background threads that fetch data and post results to mHandler, which is the only code that
 * writes those results to the views. Clicks route through onClick to other activities, the home
 * chooser or the effect popup; a downward fling or finish() closes the page with a reverse slide,
 * and bShowDesk tracks whether the page is open.
 */
package com.evlatec.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b5m.mylauncher.R;
import com.evlatec.struct.BiStruct;
import com.evlatec.util.BiToJsonUtil;
import com.evlatec.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeskSettingActivity extends Activity implements View.OnClickListener {
    private static final String TAG =
        "[mylauncher][DeskSettingActivity]";

    /**
     * Set true in onCreate and false in finish(), so other code can tell whether this page is on
     * screen; being static, it reflects whichever instance changed it last.
     */
    public static boolean bShowDesk = false;
    Context mContext;
    SharedPreferences mPref;
    private ImageView mUserPic;
    private TextView mUserName;
    private TextView mVipDay;
    private TextView mBangZuan;
    private TextView mNeedOpen;
    private ImageView mNeedOpenIcon;
    private RelativeLayout mDefaultDeskLayout;
    private RelativeLayout mRebootLayout;
    private RelativeLayout mUpdateLayout;
    private RelativeLayout mSuggestLayout;
    private RelativeLayout mThanksLayout;
    private RelativeLayout mSlideSettingLayout;
    TextView mCover;
    RelativeLayout mScrollEffect01;
    RelativeLayout mScrollEffect02;
    RelativeLayout mScrollEffect03;
    RelativeLayout mScrollEffect04;
    RelativeLayout mScrollEffect05;
    RelativeLayout mScrollEffect06;
    RelativeLayout mScrollEffect07;
    RelativeLayout mScrollEffectLayout;
    ImageView mCheck01;
    ImageView mCheck02;
    ImageView mCheck03;
    ImageView mCheck04;
    ImageView mCheck05;
    ImageView mCheck06;
    ImageView mCheck07;
    TextView mCancel;
    /**
     * Holds the seven check icons in the same order as the scroll_effect_01 to 07 rows, so an
     * index into this list equals the stored screenEffect value.
     */
    List<ImageView> mCheckList = new ArrayList<ImageView>();
    /**
     * Index 0 to 6 of the selected effect; it matches the screenEffect preference because
     * refreshCheckStatus writes the preference on every change.
     */
    int mCheckPos = 0;

    private SharedPreferences mPrefLauncher;
    /**
     * Set by initDefaultDeskLayout on each onResume; when true, tapping the default-desk row does
     * nothing.
     */
    private boolean mIsDefaultLauncher = false;

    private GestureDetector mGestureDetector;

    /**
     * Screen size in pixels, read once in onCreate; the fling handler uses the height for its
     * distance threshold.
     */
    int mScreenWidth = 0;
    int mScreenHeight = 0;
    /**
     * Empty means no signed-in user, and both network refreshes then return without sending any
     * message.
     */
    String mUserId = "";
    /**
     * Written by the worker thread in refreshBzVip and shown by mHandler on message 0; it stays
     * "0" until a fetch succeeds.
     */
    String mBz = "0";
    /**
     * Avatar downloaded by refreshUserPic and read by mHandler on message 3.
     */
    Bitmap mUserBmp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the page slides in from the bottom; finish() plays the
		// reverse pair on the way out.
		overridePendingTransition(R.anim.in_from_bottom,R.anim.out_from_top);
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.desk_setting_activity);
    
        mUserPic = (ImageView)findViewById(R.id.user_pic);
        mUserPic.setOnClickListener(this);
        mUserName = (TextView)findViewById(R.id.user_name);
        mUserName.setOnClickListener(this);
        mBangZuan = (TextView)findViewById(R.id.bangzuan);
        mNeedOpen = (TextView)findViewById(R.id.need_open);
        mNeedOpenIcon =  (ImageView)findViewById(R.id.need_open_icon);
        mDefaultDeskLayout =  (RelativeLayout)findViewById(R.id.default_desk_layout);
        mDefaultDeskLayout.setOnClickListener(this);
        mSlideSettingLayout =  (RelativeLayout)findViewById(R.id.slide_setting_layout);
        mSlideSettingLayout.setOnClickListener(this);
		mUpdateLayout =  (RelativeLayout)findViewById(R.id.update_layout);
		mUpdateLayout.setOnClickListener(this);
		mRebootLayout =  (RelativeLayout)findViewById(R.id.reboot_layout);
		mRebootLayout.setOnClickListener(this);
		mSuggestLayout =  (RelativeLayout)findViewById(R.id.suggest_layout);
		mSuggestLayout.setOnClickListener(this);
		mThanksLayout =  (RelativeLayout)findViewById(R.id.thanks_layout);
		mThanksLayout.setOnClickListener(this);


        // The height read here feeds the one-fifth threshold in onFling.
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
        Log.d(TAG, "onCreate() : mScreenWidth = " + mScreenWidth + ", mScreenHeight = " + mScreenHeight);
        mGestureDetector = new GestureDetector(this, onGestureListener);

        bShowDesk = true;
        // Needs setContentView done first, since it looks up the popup views and restores the
        // saved selection.
        initScrollEffect();
        // Assigned before the thread below starts because run() reads mContext; mHandler uses it
        // for toasts as well.
        mContext = this;
        // Reports the page opening through BiToJsonUtil.doBI on a worker thread, so that work
        // stays off the UI thread; nothing here waits for or checks its result.
        new Thread(new Runnable() {
			@Override
			public void run() {
				BiStruct bi = new BiStruct();
				BiToJsonUtil util = new BiToJsonUtil(mContext);
				bi.l1 = mContext.getResources().getString(R.string.wozhuo_desk_setting);
				bi.l2 = mContext.getResources().getString(R.string.wozhuo_desk_setting);
				bi.et = "1008";
				bi.ei = "";
				bi.li = "";
				util.doBI(bi);
			}
		}).start();
    }

    /**
     * Binds the effect popup, routes its clicks to onClick, fills mCheckList in row order and
     * restores the saved index from the launcher preferences, which defaults to 0 when the key is
     * absent.
     */
    private void initScrollEffect() {
        mCover =  (TextView)findViewById(R.id.cover);

        mScrollEffectLayout =  (RelativeLayout)findViewById(R.id.scroll_effect_layout);
        mScrollEffect01 =  (RelativeLayout)findViewById(R.id.scroll_effect_01);
        mScrollEffect02 =  (RelativeLayout)findViewById(R.id.scroll_effect_02);
        mScrollEffect03 =  (RelativeLayout)findViewById(R.id.scroll_effect_03);
        mScrollEffect04 =  (RelativeLayout)findViewById(R.id.scroll_effect_04);
        mScrollEffect05 =  (RelativeLayout)findViewById(R.id.scroll_effect_05);
        mScrollEffect06 =  (RelativeLayout)findViewById(R.id.scroll_effect_06);
        mScrollEffect07 =  (RelativeLayout)findViewById(R.id.scroll_effect_07);

        mCheck01 =  (ImageView)findViewById(R.id.check_01);
        mCheck02 =  (ImageView)findViewById(R.id.check_02);
        mCheck03 =  (ImageView)findViewById(R.id.check_03);
        mCheck04 =  (ImageView)findViewById(R.id.check_04);
        mCheck05 =  (ImageView)findViewById(R.id.check_05);
        mCheck06 =  (ImageView)findViewById(R.id.check_06);
        mCheck07 =  (ImageView)findViewById(R.id.check_07);
        mCancel = (TextView)findViewById(R.id.scroll_effect_cancel);

        mCover.setOnClickListener(this);
        mScrollEffect01.setOnClickListener(this);
        mScrollEffect02.setOnClickListener(this);
        mScrollEffect03.setOnClickListener(this);
        mScrollEffect04.setOnClickListener(this);
        mScrollEffect05.setOnClickListener(this);
        mScrollEffect06.setOnClickListener(this);
        mScrollEffect07.setOnClickListener(this);
		mCancel.setOnClickListener(this);
        mCheckList.add(mCheck01);
        mCheckList.add(mCheck02);
        mCheckList.add(mCheck03);
        mCheckList.add(mCheck04);
        mCheckList.add(mCheck05);
		mCheckList.add(mCheck06);
		mCheckList.add(mCheck07);
        // The same file and key that refreshCheckStatus writes back to.
        mPrefLauncher = getSharedPreferences("com.b5m.mylauncher.prefs", Context.MODE_PRIVATE);
        mCheckPos = mPrefLauncher.getInt("screenEffect",0);
        Log.d(TAG, "initScrollEffect() : mCheckPos = " + mCheckPos);
        
        // refreshCheckStatus also saves the index, so on a first open the default 0 gets stored.
        refreshCheckStatus(mCheckPos);
    }

    @Override
    public void onResume() {
        super.onResume();
       
        // Checked on every resume because the user may change the default home app through the
        // chooser started from onClick and then come back here.
        String strLauncherName = getLauncherPackageName();
        Log.d(TAG, "onResume() : strLauncherName = " + strLauncherName);
        initDefaultDeskLayout(strLauncherName);
        
        mPref = getSharedPreferences("mylauncher", MODE_PRIVATE);         
        String account = mPref.getString("account", "");
        // The layout's own text for the name stays unless a non-empty account is saved.
        if(!"".equals(account)) {
            mUserName.setText(account);
        }
        mPref = getSharedPreferences("mylauncher", MODE_PRIVATE);         
        // Read before the threads start; both fetches take the id from this field.
        mUserId = mPref.getString("userId", "");
        Log.d(TAG, "onResume() : mUserId = " + mUserId);
        // The two fetches run on separate threads and can finish in either order. Each reports
        // only through mHandler, and a runtime exception is logged and dropped, so in that case no
        // message and no toast appear.
        new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					refreshBzVip();
				} catch(Exception exception) {
					Log.d(TAG, "onResume.refreshBzVip() : exception = " + exception);
				}
			}
		}).start();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					refreshUserPic();
				} catch(Exception exception) {
					Log.d(TAG, "onResume.refreshUserPic() : exception = " + exception);
				}
			}
		}).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Does a blocking GET for the user's points summary, so it must run off the UI thread.
     * Outcomes map to handler messages: 0 after mBz is set from data.tradeAmount, 1 for no
     * response or bad JSON, and 2 carrying the server's msg when code is not 100.
     */
    private void refreshBzVip() {
        if(!"".equals(mUserId)) {
            String httpUrl = "http://bps.vendor.example:8080/bz-query/MyPointSummary.htm?userId=" + mUserId;
            Log.d(TAG, "refreshBzVip() : httpUrl = " + httpUrl);
            String jsonStr = NetworkUtil.httpGet(httpUrl);
            Log.d(TAG, "refreshBzVip() : jsonStr = " + jsonStr);
            // A null body means no usable response and is reported the same way as a parse
            // failure.
            if(jsonStr == null) {
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
            } else {
                try {
                    JSONObject obj = new JSONObject(jsonStr); 
                    int code = obj.getInt("code");
                    String jmsg = obj.getString("msg");
                    Log.d(TAG, "refreshBzVip() : code = " + code + ", jmsg = " + jmsg);        
                    if(code != 100) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 2;
                        msg.obj = jmsg;
                        mHandler.sendMessage(msg);
                    } else {
                        // data is read as text and parsed again, which works whether the server
                        // sends a nested object or a JSON string.
                        String data = obj.getString("data");
                        Log.d(TAG, "refreshBzVip() : data = " + data);        
                        JSONObject dataObj = new JSONObject(data); 
                        // mBz is assigned before message 0 is sent, so the handler reads the new
                        // value.
                        mBz = dataObj.getString("tradeAmount");
						Message msg = mHandler.obtainMessage();
						msg.what = 0;
						mHandler.sendMessage(msg);
                    }
                } catch (JSONException exception) {
                    Log.d(TAG, "refreshBzVip() : exception = " + exception);
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                }
            }
        }
    }
    
    /**
     * Blocking GET of the avatar field for mUserId, followed by a blocking image download on the
     * same worker thread. Every failure (no response, a code other than 1, a missing field, bad
     * JSON or a null bitmap) sends message 4; success stores mUserBmp and sends 3.
     */
    private void refreshUserPic() {
        if(!"".equals(mUserId)) {
            String httpUrl = "http://ucenter.vendor.example/user/user/data/info.htm?identifier=" + mUserId;
            httpUrl += "&params=avatar";
            Log.d(TAG, "refreshUserPic() : httpUrl = " + httpUrl);
            String jsonStr = NetworkUtil.httpGet(httpUrl);
            Log.d(TAG, "refreshUserPic() : jsonStr = " + jsonStr);
            if(jsonStr == null) {
            	Message msg = mHandler.obtainMessage();
            	msg.what = 4;
            	mHandler.sendMessage(msg);
            } else {
                try {
                    JSONObject obj = new JSONObject(jsonStr); 
                    int code = obj.getInt("code");
                    Log.d(TAG, "refreshUserPic() : code = " + code); 
                    if(code != 1) {
                    	Message msg = mHandler.obtainMessage();
                    	msg.what = 4;
                    	mHandler.sendMessage(msg);
                    } else {
                        String data = obj.getString("data");
                        Log.d(TAG, "refreshUserPic() : data = " + data); 
                        JSONObject jdata = new JSONObject(data); 
                        String pic = jdata.getString("avatar");
                        Log.d(TAG, "refreshUserPic() : pic = " + pic); 
                        // mUserBmp is assigned before the message is sent, so the handler sees the
                        // downloaded bitmap.
                        mUserBmp = NetworkUtil.urlToBitmap(pic);
		                Message msg = mHandler.obtainMessage();
						if(mUserBmp == null) {
							msg.what = 4;
						} else {
							msg.what = 3;
						}
						mHandler.sendMessage(msg);
                    }
                } catch (JSONException exception) {
                    Log.d(TAG, "refreshUserPic() : exception = " + exception);
                    Message msg = mHandler.obtainMessage();
                    msg.what = 4;
                    mHandler.sendMessage(msg);
                }
            }
        }
    }
    
    /**
     * Built on the UI thread while the activity is constructed, so handleMessage runs there.
     * Codes: 0 shows mBz, 1 shows the generic points failure toast, 2 toasts the server's message
     * in msg.obj, 3 sets the avatar, and 4 shows the avatar failure toast.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            Log.d(TAG, "mHandler msg.what = " + msg.what);
            if(msg.what == 0) {
                mBangZuan.setText(mBz);
            } else if (msg.what == 1){
                Toast.makeText(mContext, getResources().getString(R.string.get_bz_data_fail), Toast.LENGTH_SHORT).show();
            } else if(msg.what == 2) {
                Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
            } else if(msg.what == 3) {
            	// The avatar is set as the view background, so it is stretched to the view's
            	// bounds.
            	Drawable drawable= new BitmapDrawable(mUserBmp);
            	mUserPic.setBackgroundDrawable(drawable);
            } else if(msg.what == 4) {
            	Toast.makeText(mContext, getResources().getString(R.string.get_user_pic_fail), Toast.LENGTH_SHORT).show();
            }
        }    
    };


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
			// Avatar and name share one action: log the event on a worker thread, then open
			// LoginActivity.
			case R.id.user_pic:
			case R.id.user_name:
				new Thread(new Runnable() {
					@Override
					public void run() {
						BiStruct bi = new BiStruct();
						BiToJsonUtil util = new BiToJsonUtil(mContext);
						bi.l1 = mContext.getResources().getString(R.string.wozhuo_desk_setting);
						bi.l2 = mContext.getResources().getString(R.string.wozhuo_desk_setting_page);
						bi.et = "1007";
						bi.ei = mContext.getResources().getString(R.string.login_register_model);
						bi.li = mContext.getResources().getString(R.string.login_register);
						util.doBI(bi);
					}
				}).start();
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				break;
			case R.id.default_desk_layout:
	            Log.d(TAG, "onClick() : mIsDefaultLauncher = " + mIsDefaultLauncher);
	            // A bare HOME intent lets the system show its chooser when no default is set,
	            // where the user can pick this launcher; onResume reads the outcome on return.
	            if(mIsDefaultLauncher == false){
	                Intent selector = new Intent(Intent.ACTION_MAIN);
	                selector.addCategory(Intent.CATEGORY_HOME);
	                // NEW_TASK lets the home activity start outside this activity's task.
	                selector.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | 
	                        Intent.FLAG_ACTIVITY_NEW_TASK);
	                startActivity(selector);
	            }
	            break;
			case R.id.slide_setting_layout:
	            // The cover appears together with the popup; tapping the cover, choosing a row,
	            // Cancel or Back all close both through cancelScrollEffect.
	            mCover.setVisibility(View.VISIBLE);
	            mScrollEffectLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.suggest_layout:
				Intent suggestIntent = new Intent(this, DeskSuggestActivity.class);
				startActivity(suggestIntent);
				break;
			case R.id.thanks_layout:
				Intent thanksIntent = new Intent(this, TxtActivity.class);
				thanksIntent.putExtra("txt_type", 1);
				startActivity(thanksIntent);
				break;
            case R.id.cover:
                cancelScrollEffect();
                break;
            // Each row saves its index at once and closes the popup; for example, row 03 stores 2.
            case R.id.scroll_effect_01:
                mCheckPos = 0;
                refreshCheckStatus(mCheckPos);
                cancelScrollEffect();
                break;
            case R.id.scroll_effect_02:
                mCheckPos = 1;
                refreshCheckStatus(mCheckPos);
                cancelScrollEffect();
                break;
            case R.id.scroll_effect_03:
                mCheckPos = 2;
                refreshCheckStatus(mCheckPos);
                cancelScrollEffect();
                break;
            case R.id.scroll_effect_04:
                mCheckPos = 3;
                refreshCheckStatus(mCheckPos);
                cancelScrollEffect();
                break;
            case R.id.scroll_effect_05:
                mCheckPos = 4;
                refreshCheckStatus(mCheckPos);
                cancelScrollEffect();
                break;
            case R.id.scroll_effect_06:
                mCheckPos = 5;
                refreshCheckStatus(mCheckPos);
                cancelScrollEffect();
                break;
            case R.id.scroll_effect_07:
                mCheckPos = 6;
                refreshCheckStatus(mCheckPos);
                cancelScrollEffect();
                break;
            case R.id.scroll_effect_cancel:
                cancelScrollEffect();
                break;
        }
    }

    /**
     * Turns all seven icons off, then the one at pos on, and saves pos under screenEffect. pos
     * must be 0 to 6; commit() writes the preference synchronously on the calling UI thread.
     */
    private void refreshCheckStatus(int pos) {
        int i;
        // The bound of 7 matches the seven icons added to mCheckList in initScrollEffect.
        for(i = 0; i < 7; i++) {
            mCheckList.get(i).setImageResource(R.drawable.scroll_effect_off);
        }
        mCheckList.get(pos).setImageResource(R.drawable.scroll_effect_on);
        
        SharedPreferences.Editor editor = mPrefLauncher.edit();
        editor.putInt("screenEffect", pos);
        editor.commit();
    }

    /**
     * onKeyDown uses the cover's visibility to tell whether the popup is open, so both views must
     * be hidden together.
     */
    private void cancelScrollEffect() {
        mScrollEffectLayout.setVisibility(View.GONE);
        mCover.setVisibility(View.GONE);
    }

    /**
     * Resolves the current handler for the HOME intent and returns its package;
     * initDefaultDeskLayout treats the null result as not being the default.
     */
    private String getLauncherPackageName(){
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = getPackageManager().resolveActivity(selector, 0);
        // "android" means no default home app is set (the chooser resolves)
        if(res.activityInfo == null || res.activityInfo.packageName.equals("android"))
            return null;
        else
            return res.activityInfo.packageName;    
    }
    
    /**
     * A case-insensitive match with this launcher's package hides the whole row; any other name,
     * null included, shows the prompt and the off icon.
     */
    private void initDefaultDeskLayout(String packageName){
        if(!"com.b5m.mylauncher".equalsIgnoreCase(packageName)){
        	mNeedOpen.setVisibility(View.VISIBLE);
        	mNeedOpenIcon.setImageResource(R.drawable.default_setting_off);
            mIsDefaultLauncher = false;
        }
        else{
        	mDefaultDeskLayout.setVisibility(View.GONE);
            mIsDefaultLauncher = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that the child views do not consume reach the gesture detector, which drives
        // fling-to-close.
        return mGestureDetector.onTouchEvent(event);
    }

    // A downward fling over a fifth of the screen, or a fast one, closes the page
    private GestureDetector.OnGestureListener onGestureListener
        = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, 
                float velocityX, float velocityY) {

                // A positive diff_y means the finger moved down. On a 1920 px tall screen the
                // threshold is 1920 / 5 = 384 px after integer division, so a 400 px drag closes
                // the page; a shorter fling also closes it when velocityY reaches 1000 px/s
                // downward.
                float diff_y = e2.getY() - e1.getY();
                Log.d(TAG, "SimpleOnGestureListener() : diff_y = " 
                    + diff_y + ", velocityY = " + velocityY);
                if(diff_y > mScreenHeight / 5
                    || velocityY >= 1000.0F) {

                    finish();
                }
                
                // Returns true either way, so every fling counts as consumed.
                return true;
            }
        };

    @Override
    public void finish() {
        // Every close path, including Back and the fling, runs through here, so all of them clear
        // the flag and play the exit slide set after super.finish().
        bShowDesk = false;
        super.finish();
		overridePendingTransition(R.anim.in_from_top,R.anim.out_from_bottom); 
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the effect popup while its cover is showing; only when the cover is
        // hidden does Back close the page.
        if(keyCode == KeyEvent.KEYCODE_BACK 
            && mCover.getVisibility() == View.VISIBLE) {
            cancelScrollEffect();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }  
}
