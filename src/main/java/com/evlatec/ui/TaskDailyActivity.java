/*
 * Shows a screen of daily tasks, fetches their progress from a task server and lets the user claim
 * a reward for each finished task. Each time the screen resumes, a worker thread calls
 * refreshStatus. It reads the stored userId, fetches the task info, fills the counter and flag
 * fields through parseData, and posts code 0 to mHandler so refreshUI redraws on the main thread.
 * Taps in onClick either open the screen where a task is done or, once it is complete, call
 * obtainBz, whose worker thread asks the server to grant the reward and posts code 3, 4 or 5 back.
 * mHandler is the only route from worker threads back to the views, and codes 1 and 2 leave the
 * screen through goBackTaskActivity.
 */
package com.evlatec.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b5m.mylauncher.R;
import com.evlatec.struct.BiStruct;
import com.evlatec.util.BiToJsonUtil;
import com.evlatec.util.Constant;
import com.evlatec.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskDailyActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "[mylauncher][TaskDailyActivity]";
    
    private ImageView mBack;
    private TextView mTaskNumTxt;
    private TextView mTaskSearchTxt;
    private TextView mTaskNetTxt;
    private TextView mTaskWallpaperTxt;
    private RelativeLayout mSettingLayout;
    private RelativeLayout mB5mLayout;
    private RelativeLayout mBhpLayout;
    private Button mSet;
    private Button mSearch;
    private Button mNet;
    private Button mWallpaper;
    private Button mB5M;
    private Button mBHP;
    
    /**
     * Counts from the "num" field of tasks "1", "2" and "3". A value above zero turns the matching
     * button into a claim button and makes onClick call obtainBz instead of sending the user
     * elsewhere.
     */
    private int mDefaultSetNum = 0;
    private int mDownloadB5mNum = 0;
    private int mDownloadBhpNum = 0;
    /**
     * Number of repeat tasks (search, net, wallpaper) whose count reached three. parseData
     * recounts it from zero on every refresh and refreshUI shows it in the header.
     */
    private int mTaskNum = 0;
    
    /**
     * Progress counts for tasks "4", "5" and "6". refreshUI caps them at 3, so a server value of 5
     * is shown and kept as 3, which still passes the >= 3 claim checks in onClick.
     */
    private int mSearchCount = 0;
    private int mNetCount = 0;
    private int mWallpaperCount = 0;
    /**
     * The "type" flags of each task. When one is true, refreshUI hides that task's row or button,
     * and onClick only opens the screen for search, net and wallpaper instead of claiming.
     */
    private boolean bGetSetBz = false;
    private boolean bGetB5mBz = false;
    private boolean bGetBhpBz = false;
    private boolean bGetSearchBz = false;
    private boolean bGetNetBz = false;
    private boolean bGetWallPaperBz = false;
    Context mContext;
    
    String mTaskNumFormat = null;
    String mStrSearchFormat = null;
    String mStrNetFormat = null;
    String mStrWallpaperFormat = null;
    
    SharedPreferences mPref;
    String mUserId = "";
    
    /**
     * Created as a field while the activity is built on the main thread, so it handles messages on
     * the main looper and worker threads post here to touch views. Codes: 0 redraw, 1 and 2 fetch
     * failures that return to TaskActivity, 3 and 4 claim failures, 5 claim success.
     */
    Handler mHandler = new Handler(){
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "mHandler msg.what = " + msg.what);
            if (msg.what == 0) {
                refreshUI();
            } else if (msg.what == 1) {
                Toast.makeText(mContext, getResources().getString(R.string.get_task_data_fail),
                        Toast.LENGTH_SHORT).show();
                goBackTaskActivity();
            } else if (msg.what == 2) {
                // Code 2 carries the server's "msg" text in obj, so obj must be a String here.
                Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
                goBackTaskActivity();
            } else if (msg.what == 3) {
                Toast.makeText(mContext, getResources().getString(R.string.get_bangzuan_fail),
                        Toast.LENGTH_SHORT).show();
            } else if (msg.what == 4) {
                Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 5) {
                // obj is the action string passed to obtainBzFromServer, and the view for that
                // task is hidden so it no longer offers a claim. An action that matches none of
                // these hides nothing but still shows the success toast.
                if (((String)msg.obj).equalsIgnoreCase("setDesk")) {
                    mSettingLayout.setVisibility(View.GONE);
                } else if (((String)msg.obj).equalsIgnoreCase("activateB5m")) {
                    mB5mLayout.setVisibility(View.GONE);
                } else if (((String)msg.obj).equalsIgnoreCase("activateBhp")) {
                    mBhpLayout.setVisibility(View.GONE);
                } else if (((String)msg.obj).equalsIgnoreCase("intoNavigation")) {
                    mNet.setVisibility(View.GONE);
                } else if (((String)msg.obj).equalsIgnoreCase("sWord")) {
                    mSearch.setVisibility(View.GONE);
                } else if (((String)msg.obj).equalsIgnoreCase("changeWall")) {
                    mWallpaper.setVisibility(View.GONE);
                }
                Toast.makeText(mContext, getResources().getString(R.string.get_bangzuan_success),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because window features can't be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.task_daily_activity);
        mContext = this;
        
        mBack = (ImageView) findViewById(R.id.back);
        mBack.setOnClickListener(this);
        
        mTaskNumTxt = (TextView) findViewById(R.id.task_number_txt);
        mTaskNumFormat = getResources().getString(R.string.today_task);
        // Fills the header and titles with the initial zero counts, so the screen shows values
        // before the network reply arrives.
        mTaskNumTxt.setText(String.format(mTaskNumFormat, mTaskNum));
        
        mTaskSearchTxt = (TextView) findViewById(R.id.search_title);
        mStrSearchFormat = getResources().getString(R.string.daily_task_search_txt);
        mTaskSearchTxt.setText(String.format(mStrSearchFormat, mSearchCount));
        
        mTaskNetTxt = (TextView) findViewById(R.id.net_title);
        mStrNetFormat = getResources().getString(R.string.daily_task_net_txt);
        mTaskNetTxt.setText(String.format(mStrNetFormat, mNetCount));
        
        mTaskWallpaperTxt = (TextView) findViewById(R.id.wallpaper_title);
        mStrWallpaperFormat = getResources().getString(R.string.daily_task_wallpaper_txt);
        mTaskWallpaperTxt.setText(String.format(mStrWallpaperFormat, mWallpaperCount));
        
        mSettingLayout = (RelativeLayout) findViewById(R.id.daily_setting_layout);
        mB5mLayout = (RelativeLayout) findViewById(R.id.daily_b5m_layout);
        mBhpLayout = (RelativeLayout) findViewById(R.id.daily_bhp_layout);
        
        mSet = (Button) findViewById(R.id.set);
        mSet.setOnClickListener(this);
        
        mSearch = (Button) findViewById(R.id.search);
        mSearch.setOnClickListener(this);
        
        mNet = (Button) findViewById(R.id.net);
        mNet.setOnClickListener(this);
        
        mWallpaper = (Button) findViewById(R.id.wallpaper);
        mWallpaper.setOnClickListener(this);
        
        mB5M = (Button) findViewById(R.id.b5m);
        mB5M.setOnClickListener(this);
        
        mBHP = (Button) findViewById(R.id.bhp);
        mBHP.setOnClickListener(this);
        
        // Builds a BiStruct labelled with this screen's two strings and event type "1008" and
        // passes it to BiToJsonUtil.doBI on a worker thread, keeping that call off the main
        // thread.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                BiStruct bi = new BiStruct();
                BiToJsonUtil util = new BiToJsonUtil(mContext);
                bi.l1 = mContext.getResources().getString(R.string.wozhuo_task);
                bi.l2 = mContext.getResources().getString(R.string.daily_task);
                bi.et = "1008";
                bi.ei = "";
                bi.li = "";
                util.doBI(bi);
            }
        }).start();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Refreshing on every resume, not only in onCreate, means coming back from a guide or
        // wallpaper screen shows updated counts. Any unexpected exception from the fetch is only
        // logged.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    refreshStatus();
                } catch (Exception exception) {
                    Log.d(TAG, "onResume(1) : exception = " + exception);
                }
            }
        }).start();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    private void refreshStatus() {
        // userId is read fresh each time. If none is stored it becomes an empty string, which is
        // still appended to the request.
        mPref = getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
        mUserId = mPref.getString("userId", "");
        
        String httpUrl = "http://m.launcher.example/api/task?action=info&userId=" + mUserId;
        Log.d(TAG, "refreshStatus() : httpUrl = " + httpUrl);
        
        // A blocking network call, which is why refreshStatus is only run from a worker thread. A
        // null result is treated as a failure and posts code 1.
        String jsonStr = NetworkUtil.httpGet(httpUrl);
        Log.d(TAG, "refreshStatus() : jsonStr = " + jsonStr);
        
        if (jsonStr == null) {
            Message msg = mHandler.obtainMessage();
            msg.what = 1;
            mHandler.sendMessage(msg);
        } else {
            try {
                JSONObject obj = new JSONObject(jsonStr);
                int code = obj.getInt("code");
                String jmsg = obj.getString("msg");
                Log.d(TAG, "refreshStatus() : code = " + code + ", jmsg = " + jmsg);
                
                // Only code 2000 counts as success. Any other code posts the server's message with
                // code 2, which closes this screen.
                if (code != 2000) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 2;
                    msg.obj = jmsg;
                    mHandler.sendMessage(msg);
                } else {
                    // data arrives as a string holding JSON, so it is read as a string and parsed
                    // a second time before parseData.
                    String data = obj.getString("data");
                    Log.d(TAG, "refreshStatus() : data = " + data);
                    
                    JSONObject objData = new JSONObject(data);
                    parseData(objData);
                    
                    Message msg = mHandler.obtainMessage();
                    // Posted only after parseData has filled every field, so refreshUI reads a
                    // complete set of values.
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                }
            } catch (JSONException exception) {
                // A missing key or malformed body anywhere, including inside parseData, ends up
                // here and is reported the same way as a network failure.
                Log.d(TAG, "refreshStatus() : exception = " + exception);
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * Works like refreshStatus but for a single claim. Success posts code 5 with the same action
     * string so mHandler knows which view to hide. Failures never leave the screen; they only show
     * a toast. It blocks on the network, so it is only called through obtainBz.
     */
    private void obtainBzFromServer(final String action) {
        mPref = getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
        mUserId = mPref.getString("userId", "");
        
        // Callers pass one of the fixed words setDesk, activateB5m, activateBhp, sWord,
        // intoNavigation or changeWall. These are the same keys mHandler matches on code 5.
        String httpUrl = "http://m.launcher.example/api/task/?action=" + action;
        httpUrl += "&userId=" + mUserId;
        Log.d(TAG, "obtainBzFromServer() : httpUrl = " + httpUrl);
        
        String jsonStr = NetworkUtil.httpGet(httpUrl);
        Log.d(TAG, "obtainBzFromServer() : jsonStr = " + jsonStr);
        if (jsonStr == null) {
            Message msg = mHandler.obtainMessage();
            msg.what = 3;
            mHandler.sendMessage(msg);
        } else {
            try {
                JSONObject obj = new JSONObject(jsonStr);
                int code = obj.getInt("code");
                String jmsg = obj.getString("msg");
                Log.d(TAG, "obtainBzFromServer() : code = " + code + ", jmsg = " + jmsg);
                
                if (code != 2000) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 4;
                    msg.obj = jmsg;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 5;
                    msg.obj = action;
                    mHandler.sendMessage(msg);
                }
            } catch (JSONException exception) {
                Log.d(TAG, "obtainBzFromServer() : exception = " + exception);
                Message msg = mHandler.obtainMessage();
                msg.what = 3;
                mHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * Expects keys "1" to "6", read here as set desk, b5m, bhp, search, net and wallpaper. Each
     * value is a JSON string with a boolean "type" and an int "num". A missing key throws
     * JSONException up to refreshStatus.
     */
    private void parseData(JSONObject obj) throws JSONException {
        String setDeskJson = obj.getString("1");
        String b5mJson = obj.getString("2");
        String bhpJson = obj.getString("3");
        String searchJson = obj.getString("4");
        String netJson = obj.getString("5");
        String wallpaperJson = obj.getString("6");
        
        JSONObject setDeskTask = new JSONObject(setDeskJson);
        JSONObject b5mTask = new JSONObject(b5mJson);
        JSONObject bhpTask = new JSONObject(bhpJson);
        JSONObject searchTask = new JSONObject(searchJson);
        JSONObject netTask = new JSONObject(netJson);
        JSONObject wallpaperTask = new JSONObject(wallpaperJson);
        
        // Reset before counting, so repeated refreshes don't add onto the previous total.
        mTaskNum = 0;
        
        bGetSetBz = setDeskTask.getBoolean("type");
        mDefaultSetNum = setDeskTask.getInt("num");
        // When the server reports no default-home credit yet but the current default home app
        // resolves to the package compared here, the credit is reported through
        // Constant.updateTaskNum with "setDeskAdd". It is also counted locally at once.
        if (mDefaultSetNum == 0) {
            if ("com.b5m.mylauncher".equalsIgnoreCase(getLauncherPackageName())) {
                // runs off the UI thread; the button text is set in refreshUI()
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        try {
                            Constant.updateTaskNum(mContext, "setDeskAdd");
                        } catch (Exception exception) {
                            Log.d(TAG, "parseData() : exception = " + exception);
                        }
                    }
                }).start();
                
                // The local increment makes mDefaultSetNum 1 right away, so refreshUI shows the
                // claim label even though the report to Constant runs on its own thread.
                mDefaultSetNum++;
            }
        } 
        
        bGetB5mBz = b5mTask.getBoolean("type");
        mDownloadB5mNum = b5mTask.getInt("num");
        
        bGetBhpBz = bhpTask.getBoolean("type");
        mDownloadBhpNum = bhpTask.getInt("num");
        
        bGetSearchBz = searchTask.getBoolean("type");
        mSearchCount = searchTask.getInt("num");
        // Only the three repeat tasks count toward mTaskNum, each once its num reaches 3. For
        // example, search 3, net 1 and wallpaper 4 give mTaskNum 2.
        if (mSearchCount >= 3) {
            mTaskNum++;
        }
        
        bGetNetBz = netTask.getBoolean("type");
        mNetCount = netTask.getInt("num");
        if (mNetCount >= 3) {
            mTaskNum++;
        }
        
        bGetWallPaperBz = wallpaperTask.getBoolean("type");
        mWallpaperCount = wallpaperTask.getInt("num");
        if (mWallpaperCount >= 3) {
            mTaskNum++;
        }
    }
    
    /**
     * Called on the main thread through code 0. Rows for tasks 1 to 3 are hidden when claimed;
     * otherwise their buttons switch to the claim label once num is above zero. Buttons for tasks
     * 4 to 6 are hidden when claimed and switch to the claim label at a count of 3.
     */
    private void refreshUI() {
        // Today task number
        String strFormat = getResources().getString(R.string.today_task);
        String str = String.format(strFormat, mTaskNum);
        mTaskNumTxt.setText(str);
        
        // Setting
        if (bGetSetBz) {
            mSettingLayout.setVisibility(View.GONE);
        } else {
            // Buttons are only switched to the claim text here, never back. In the other state the
            // label is whatever text the button already has.
            if (mDefaultSetNum > 0) {
                mSet.setText(R.string.get);
            }
        }
        
        // B5M Download
        if (bGetB5mBz) {
            mB5mLayout.setVisibility(View.GONE);
        } else {
            if (mDownloadB5mNum > 0) {
                mB5M.setText(R.string.get);
            }
        }
        
        // BHP Download
        if (bGetBhpBz) {
            mBhpLayout.setVisibility(View.GONE);
        } else {
            if (mDownloadBhpNum > 0) {
                mBHP.setText(R.string.get);
            }
        }
        
        // Search
        if (bGetSearchBz) {
            mSearch.setVisibility(View.GONE);
        }

        if (mSearchCount >= 3) {
            // Capping at 3 keeps the shown count from passing the threshold, and the >= 3 checks
            // in onClick still hold after the cap.
            mSearchCount = 3;
            mSearch.setText(R.string.get);
        }
        strFormat = getResources().getString(R.string.daily_task_search_txt);
        str = String.format(strFormat, mSearchCount);
        mTaskSearchTxt.setText(str);
        
        // Net
        if (bGetNetBz) {
            mNet.setVisibility(View.GONE);
        }
        if (mNetCount >= 3) {
            mNetCount = 3;
            mNet.setText(R.string.get);
        }
        
        strFormat = getResources().getString(R.string.daily_task_net_txt);
        str = String.format(strFormat, mNetCount);
        mTaskNetTxt.setText(str);
        
        // Wallpaper
        if (bGetWallPaperBz) {
            mWallpaper.setVisibility(View.GONE);
        }
        
        if (mWallpaperCount >= 3) {
            mWallpaperCount = 3;
            mWallpaper.setText(R.string.get);
        }
        
        strFormat = getResources().getString(R.string.daily_task_wallpaper_txt);
        str = String.format(strFormat, mWallpaperCount);
        mTaskWallpaperTxt.setText(str);
    }
    
    /**
     * Starts TaskActivity explicitly and finishes this one. It is used by the back button and by
     * codes 1 and 2, so this screen is replaced rather than left on the stack.
     */
    private void goBackTaskActivity() {
        Intent intent = new Intent(TaskDailyActivity.this, TaskActivity.class);
        startActivity(intent);
        finish();
    }
    
    /**
     * Resolves the activity that would handle the home intent and returns its package, or null
     * when the resolution belongs to the "android" package or has no activityInfo.
     */
    private String getLauncherPackageName() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo res = getPackageManager().resolveActivity(intent, 0);
        // if it resolved to the system chooser, no default home is set
        if (res.activityInfo != null && !res.activityInfo.packageName.equals("android")) {
            return res.activityInfo.packageName;
        } else {
            return null; // no preference defined
        }
    }
    
    /**
     * Each task button chooses between doing the task and claiming it. Claimed or unfinished tasks
     * open the screen where the task is done; finished, unclaimed ones call obtainBz with the
     * action name.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
                Log.d(TAG, "onClick() : back");
                
                goBackTaskActivity();
                break;
            case R.id.search:
                Log.d(TAG, "onClick() : search");
                
                if (bGetSearchBz) {
                    Intent intent = new Intent(TaskDailyActivity.this, GuideSearchActivity.class);
                    startActivity(intent);
                } else {
                    if (mSearchCount >= 3) {
                        obtainBz("sWord");
                    } else {
                        Intent intent = new Intent(TaskDailyActivity.this,
                                GuideSearchActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.set:
                Log.d(TAG, "onClick(set) : mDefaultSetNum = " + mDefaultSetNum);
                
                // A positive count means the default-home credit exists, so this tap claims it.
                if (mDefaultSetNum > 0) {
                    obtainBz("setDesk");
                } else {
                    
                    final String str = getLauncherPackageName();
                    Log.d(TAG, "onClick(set) : str = " + str);
                    
                    // If the default home package matches, the credit is granted locally as in
                    // parseData and the button becomes a claim button. Otherwise the home intent
                    // is started.
                    if ("com.b5m.mylauncher".equalsIgnoreCase(str)) {
                        Toast.makeText(mContext,
                                getResources().getString(R.string.available_get_default_desk_bz),
                                Toast.LENGTH_SHORT).show();
                        mSet.setText(R.string.get);
                        
                        new Thread(new Runnable() {
                            
                            @Override
                            public void run() {
                                try {
                                    Constant.updateTaskNum(mContext, "setDeskAdd");
                                } catch (Exception exception) {
                                    Log.d(TAG, "onClick(set) : exception = " + exception);
                                }
                            }
                        }).start();
                        // After this, a second tap takes the mDefaultSetNum > 0 branch and claims.
                        mDefaultSetNum++;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.net:
                Log.d(TAG, "onClick() : net");
                
                if (bGetNetBz) {
                    Intent intent = new Intent(TaskDailyActivity.this, GuidePageActivity.class);
                    startActivity(intent);
                } else {
                    if (mNetCount >= 3) {
                        obtainBz("intoNavigation");
                    } else {
                        Intent intent = new Intent(TaskDailyActivity.this, GuidePageActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.wallpaper:
                Log.d(TAG, "onClick() : wallpaper");
                
                if (bGetWallPaperBz) {
                    Intent intent = new Intent(TaskDailyActivity.this, WallPaperActivity.class);
                    startActivity(intent);
                } else {
                    if (mWallpaperCount >= 3) {
                        obtainBz("changeWall");
                    } else {
                        Intent intent = new Intent(TaskDailyActivity.this,
                                WallPaperActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.b5m:
                Log.d(TAG, "onClick(b5m) : mDownloadB5mNum = " + mDownloadB5mNum);
                
                // A zero count opens the download address with ACTION_VIEW, and any positive count
                // claims. A negative count does nothing; the same rule applies to the bhp button
                // below.
                if (mDownloadB5mNum == 0) {
                    Uri uri = Uri.parse("http://dl.launcher.example/app/shop.apk");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                } else if (mDownloadB5mNum > 0) {
                    obtainBz("activateB5m");
                }
                break;
            case R.id.bhp:
                Log.d(TAG, "onClick(bhp) : mDownloadBhpNum = " + mDownloadBhpNum);
                
                if (mDownloadBhpNum == 0) {
                    Uri uri = Uri.parse("http://dl.launcher.example/mobile/apk/korea_guanwang.apk");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                } else if (mDownloadBhpNum > 0) {
                    obtainBz("activateBhp");
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Moves obtainBzFromServer off the main thread because it blocks on the network. Results come
     * back only through mHandler, and an unexpected exception here is just logged, with no toast.
     */
    private void obtainBz(final String action) {
        new Thread(new Runnable(){
            
            @Override
            public void run() {
                try {
                    obtainBzFromServer(action);
                } catch (Exception exception) {
                    Log.d(TAG, "obtainBz() : exception = " + exception);
                }
            }
        }).start();
    }
}
