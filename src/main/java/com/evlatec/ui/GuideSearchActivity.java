/*
 * Shows a search page with a text box, a search button, eight tappable hot-word labels and a
 * refresh button. onCreate binds the eight labels into mTextViewList in order and fills them from
 * string resources. It then overwrites them with the first eight rows of the hot-spot content
 * provider table when that table holds at least eight rows, and reports a page view from a
 * background thread. Every search action opens BrowserActivity with WEB_TYPE 0 and the query text,
 * and tapping a label also bumps a task counter and reports which label was tapped. Refresh runs
 * loadHotSpotData on a worker thread, which fetches JSON over HTTP and parses eight entries; it
 * posts message 0 so mHandler repaints the labels on the UI thread, then rewrites the table and
 * stores the received group id in preferences.
 */
package com.evlatec.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b5m.mylauncher.R;
import com.evlatec.provider.MyDatabaseHelper;
import com.evlatec.struct.BiStruct;
import com.evlatec.struct.GuideHotSpotStruct;
import com.evlatec.util.BiToJsonUtil;
import com.evlatec.util.Constant;
import com.evlatec.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideSearchActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "[mylauncher][GuideSearchActivity]";
    Context mContext;
    
    private FrameLayout mSearchBarLayout;
    private EditText mEdit;
    private Button mSearch;

    private TextView mText01;
    private TextView mText02;
    private TextView mText03;
    private TextView mText04;
    private TextView mText05;
    private TextView mText06;
    private TextView mText07;
    private TextView mText08;

    private Button mRefresh;
    
    /**
     * Replaced as a whole by parseJsonDetail on a worker thread, and read afterwards by mHandler
     * and saveGuideHotSpotDataToDB.
     */
    private List<GuideHotSpotStruct> mHotSpotList = new ArrayList<GuideHotSpotStruct>();
    /**
     * Index i holds the label numbered i+1; onCreate fixes this order, and initHotSpotData,
     * resetHotSpotDataFromDB, mHandler and onClick all index by it.
     */
    private List<TextView> mTextViewList = new ArrayList<TextView>();
    
    SharedPreferences mPref;
    /**
     * Group id from the last successful parseJsonDetail, written to preferences by
     * loadHotSpotData.
     */
    int mGroupId_hotspot;
    
    /**
     * A Handler built without a Looper attaches to the looper of the thread that constructs the
     * activity, which is the UI thread, so the setText calls below run where views may be touched
     * even though the message is sent from a worker thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "mHandler msg.what = " + msg.what);
            switch(msg.what) {
            case 0:
                // Reads exactly eight entries; this is sound only because parseJsonDetail installs
                // a list of eight before it sends message 0.
                for(int i = 0; i < 8; i++) {
                    mTextViewList.get(i).setText(mHotSpotList.get(i).name);
                }
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_search_activity);
        mContext = this;

        mSearchBarLayout = (FrameLayout) findViewById(R.id.search_bar_layout);
        mEdit = (EditText) findViewById(R.id.search_bar_edit);

        mSearch = (Button) findViewById(R.id.search);
        mSearch.setOnClickListener(this);
        
        mText01 = (TextView) findViewById(R.id.search_txt_01);
        mText01.setOnClickListener(this);

        mText02 = (TextView) findViewById(R.id.search_txt_02);
        mText02.setOnClickListener(this);

        mText03 = (TextView) findViewById(R.id.search_txt_03);
        mText03.setOnClickListener(this);

        mText04 = (TextView) findViewById(R.id.search_txt_04);
        mText04.setOnClickListener(this);

        mText05 = (TextView) findViewById(R.id.search_txt_05);
        mText05.setOnClickListener(this);

        mText06 = (TextView) findViewById(R.id.search_txt_06);
        mText06.setOnClickListener(this);

        mText07 = (TextView) findViewById(R.id.search_txt_07);
        mText07.setOnClickListener(this);

        mText08 = (TextView) findViewById(R.id.search_txt_08);
        mText08.setOnClickListener(this);

        mRefresh = (Button) findViewById(R.id.refresh);
        mRefresh.setOnClickListener(this);
        
        // The list must be filled before initHotSpotData and resetHotSpotDataFromDB run, since
        // both index positions 0 to 7.
        mTextViewList.add(mText01);
        mTextViewList.add(mText02);
        mTextViewList.add(mText03);
        mTextViewList.add(mText04);
        mTextViewList.add(mText05);
        mTextViewList.add(mText06);
        mTextViewList.add(mText07);
        mTextViewList.add(mText08);

        // Resource defaults go first, so the labels keep them whenever the database holds fewer
        // than eight rows.
        initHotSpotData();
        resetHotSpotDataFromDB();
        
        // Reporting runs off the UI thread so that building and sending the record does not block
        // layout; the item index li stays empty for a page view.
        new Thread(new Runnable() {
            public void run() {
                // Report the search page view
                BiStruct bi = new BiStruct();
                BiToJsonUtil biUtil = new BiToJsonUtil(mContext);
                bi.l1 = mContext.getResources().getString(R.string.app_name);
                bi.l2 = mContext.getResources().getString(R.string.search_page);
                bi.et = "1008";
                bi.ei = "";
                bi.li = "";
                biUtil.doBI(bi);
                
            }
        }).start();
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    private void initHotSpotData() {
        mTextViewList.get(0).setText(getResources().getString(R.string.hotspot_name_01));
        mTextViewList.get(1).setText(getResources().getString(R.string.hotspot_name_02));
        mTextViewList.get(2).setText(getResources().getString(R.string.hotspot_name_03));
        mTextViewList.get(3).setText(getResources().getString(R.string.hotspot_name_04));
        mTextViewList.get(4).setText(getResources().getString(R.string.hotspot_name_05));
        mTextViewList.get(5).setText(getResources().getString(R.string.hotspot_name_06));
        mTextViewList.get(6).setText(getResources().getString(R.string.hotspot_name_07));
        mTextViewList.get(7).setText(getResources().getString(R.string.hotspot_name_08));
    }
    
    private void resetHotSpotDataFromDB() {
        // A null projection, selection and sort order return every column of every row in the
        // provider's own order.
        Cursor cursor =getContentResolver().query(MyDatabaseHelper.GuideHotSpotColumn.CONTENT_URI, null, null, null, null);
        Log.d(TAG, "resetHotSpotDataFromDB() : cursor.getCount() = " + cursor.getCount());
        // With fewer than eight rows nothing is read; for example, five stored rows leave all
        // eight resource defaults in place.
        if(cursor.getCount() >= 8) {
            int i = 0;
            // Rows are read in cursor order and only the first eight are used; with ten rows the
            // labels get rows one to eight.
            while(cursor.moveToNext() && (i < 8)) {
                final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                // The url is read only for logging; a label's search uses its displayed text.
                final String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                Log.d(TAG, "resetHotSpotDataFromDB() : name = " + name + ", url = " + url);
                mTextViewList.get(i).setText(name);
                i++;
            }
        }
        cursor.close();
    }
    
    @Override
    public void onClick(View v) {
        Intent intentBrowser;
            switch(v.getId()) {
                case R.id.search:
                    intentBrowser = new Intent(GuideSearchActivity.this, BrowserActivity.class);
                    intentBrowser.putExtra("WEB_TYPE", 0);
                    // The text is trimmed, and an empty box still opens the browser with an empty
                    // query.
                    intentBrowser.putExtra("SEARCH_CONTENT", mEdit.getText().toString().trim());
                    startActivity(intentBrowser);
                    break;
                case R.id.search_txt_01:
                    // Each label case counts the task, reports the 1-based label number, then
                    // searches for that label's current text, whether it came from resources, the
                    // database or the last refresh.
                    updateTask();
                    itemClickBi(1);
                    intentBrowser = new Intent(GuideSearchActivity.this, BrowserActivity.class);
                    intentBrowser.putExtra("WEB_TYPE", 0);
                    intentBrowser.putExtra("SEARCH_CONTENT", mTextViewList.get(0).getText().toString().trim());
                    startActivity(intentBrowser);
                    break;
                case R.id.search_txt_02:
                    updateTask();
                    itemClickBi(2);
                    intentBrowser = new Intent(GuideSearchActivity.this, BrowserActivity.class);
                    intentBrowser.putExtra("WEB_TYPE", 0);
                    intentBrowser.putExtra("SEARCH_CONTENT", mTextViewList.get(1).getText().toString().trim());
                    startActivity(intentBrowser);
                    break;
                case R.id.search_txt_03:
                    updateTask();
                    itemClickBi(3);
                    intentBrowser = new Intent(GuideSearchActivity.this, BrowserActivity.class);
                    intentBrowser.putExtra("WEB_TYPE", 0);
                    intentBrowser.putExtra("SEARCH_CONTENT", mTextViewList.get(2).getText().toString().trim());
                    startActivity(intentBrowser);
                    break;
                case R.id.search_txt_04:
                    updateTask();
                    itemClickBi(4);
                    intentBrowser = new Intent(GuideSearchActivity.this, BrowserActivity.class);
                    intentBrowser.putExtra("WEB_TYPE", 0);
                    intentBrowser.putExtra("SEARCH_CONTENT", mTextViewList.get(3).getText().toString().trim());
                    startActivity(intentBrowser);
                    break;
                case R.id.search_txt_05:
                    updateTask();
                    itemClickBi(5);
                    intentBrowser = new Intent(GuideSearchActivity.this, BrowserActivity.class);
                    intentBrowser.putExtra("WEB_TYPE", 0);
                    intentBrowser.putExtra("SEARCH_CONTENT", mTextViewList.get(4).getText().toString().trim());
                    startActivity(intentBrowser);
                    break;
                case R.id.search_txt_06:
                    updateTask();
                    itemClickBi(6);
                    intentBrowser = new Intent(GuideSearchActivity.this, BrowserActivity.class);
                    intentBrowser.putExtra("WEB_TYPE", 0);
                    intentBrowser.putExtra("SEARCH_CONTENT", mTextViewList.get(5).getText().toString().trim());
                    startActivity(intentBrowser);
                    break;
                case R.id.search_txt_07:
                    updateTask();
                    itemClickBi(7);
                    intentBrowser = new Intent(GuideSearchActivity.this, BrowserActivity.class);
                    intentBrowser.putExtra("WEB_TYPE", 0);
                    intentBrowser.putExtra("SEARCH_CONTENT", mTextViewList.get(6).getText().toString().trim());
                    startActivity(intentBrowser);
                    break;
                case R.id.search_txt_08:
                    updateTask();
                    itemClickBi(8);
                    intentBrowser = new Intent(GuideSearchActivity.this, BrowserActivity.class);
                    intentBrowser.putExtra("WEB_TYPE", 0);
                    intentBrowser.putExtra("SEARCH_CONTENT", mTextViewList.get(7).getText().toString().trim());
                    startActivity(intentBrowser);
                    break;
                case R.id.refresh:
                    // The network request cannot run on the UI thread; any exception from loading
                    // is logged and otherwise dropped.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                loadHotSpotData();
                            } catch(Exception exception) {
                                Log.d(TAG, "onClick(refresh) : exception = " + exception);
                            }
                        }
                    }).start();
                    break;
             }
        }
    
    private void updateTask() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Bumps the counter stored under the key "sWordAdd" off the UI thread;
                    // failures are only logged.
                    Constant.updateTaskNum(mContext, "sWordAdd");
                } catch(Exception exception) {
                    Log.d(TAG, "updateTask() : exception = " + exception);
                }
            }
        }).start();
    }

    private void loadHotSpotData() {
        // Both preference values must already be set; a value of -1 means it is absent, and the
        // method returns without a message or any change.
        mPref = this.getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
        int eventId = mPref.getInt("guide_event_id", -1);
        Log.d(TAG, "loadHotSpotData() : eventId = " + eventId);
        if(eventId == -1)
            return;
        int groupId = mPref.getInt("guide_group_hotspot_id", -1);
        Log.d(TAG, "loadHotSpotData() : groupId = " + groupId);
        if(groupId == -1)
            return;
        boolean bParseSuccess = false;
        // The request carries the stored event id and the current hot-spot group id.
        String urlStr = "http://m.launcher-shop.example/api/GetDesk?eventId="+eventId + "&currentGroup=" + groupId;
        // A null result shows a toast; a non-null body that fails to parse is logged and leaves
        // bParseSuccess false, so nothing is saved.
        String jsonOriginalStr = NetworkUtil.httpGet(urlStr);
        Log.d(TAG, "loadHotSpotData() : jsonOriginalStr = " + jsonOriginalStr);
        if (jsonOriginalStr != null) {
            try {
                // The payload is nested as data, then groupList, then data, then hot, and each
                // level is stored as a string that is parsed again into an object.
                JSONObject jsonRoot = new JSONObject(jsonOriginalStr);
                String dataStr = jsonRoot.getString("data");
                JSONObject jsonData = new JSONObject(dataStr);
                String groupListStr = jsonData.getString("groupList");
                JSONObject jsonGroupList = new JSONObject(groupListStr);
                String groupDataStr = jsonGroupList.getString("data");
                JSONObject jsonGroupData = new JSONObject(groupDataStr);
                String subString = jsonGroupData.getString("hot");
                Log.d(TAG, "loadHotSpotData() : subString = " + subString);

                JSONObject jsonObj = new JSONObject(subString);
                bParseSuccess = parseJsonDetail(jsonObj);
            } catch (JSONException exception) {
                Log.d(TAG, "loadHotSpotData() : exception = " + exception);
            }
        } else {
            // Runs on a worker thread, so the toast has to be shown on the UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(GuideSearchActivity.this, "get null jsonData", Toast.LENGTH_LONG).show();
                }
            });
        }
        Log.d(TAG, "loadHotSpotData() : bParseSuccess = " + bParseSuccess);
        // Only a full parse clears and rewrites the table and stores the new group id, so the next
        // refresh asks for the group that was just received.
        if(bParseSuccess) {
            SharedPreferences.Editor editor = mPref.edit();
            saveGuideHotSpotDataToDB();
            editor.putInt("guide_group_hotspot_id", mGroupId_hotspot);
            editor.commit();
        }
    }
    
    /**
     * Reads "detail" as a string, parses it into an object with an id and a DetailList array, and
     * returns false when the array has fewer than eight items, leaving every field unchanged.
     */
    private boolean parseJsonDetail(JSONObject jsonObject) throws JSONException {
        String detailStr = jsonObject.getString("detail");
        Log.d(TAG, "parseJsonDetail() : detail = " + detailStr);
        JSONObject jsonObjectDetail = new JSONObject(detailStr);
        int groupId = jsonObjectDetail.getInt("id");
        JSONArray jsonArrayDetailList = jsonObjectDetail.getJSONArray("DetailList");
        int arrayLen = jsonArrayDetailList.length();
        
        Log.d(TAG, "parseJsonDetail() : groupId = " + groupId + ", arrayLen = " + arrayLen);
        if(arrayLen >= 8) {
            // A fresh list gets exactly eight entries, matching the eight views the handler fills,
            // and replaces mHotSpotList only when full, so the handler never reads a half-filled one.
            List<GuideHotSpotStruct> hotSpotList = new ArrayList<GuideHotSpotStruct>();
            // Extra items are dropped; for example, twelve items keep the first eight.
            arrayLen = 8;
            mGroupId_hotspot = groupId;
            for(int i = 0; i < arrayLen; i++) {
                JSONObject objItem = jsonArrayDetailList.getJSONObject(i);
                final String name = objItem.getString("detail_name");
                final String url = objItem.getString("detail_url");
                // The icon url is only logged; GuideHotSpotStruct gets the name and the url.
                final String url_icon = objItem.getString("detail_icon");
                Log.d(TAG, "parseJsonDetail() : name = " + name + ", url = " + url + ", url_icon = " + url_icon);
                GuideHotSpotStruct hotSpot = new GuideHotSpotStruct();
                hotSpot.name = name;
                hotSpot.url = url;
                hotSpotList.add(hotSpot);
            }
            mHotSpotList = hotSpotList;
            // Message 0 is the only what value mHandler acts on.
            Message msg = new Message();
            msg.what = 0;
            mHandler.sendMessage(msg);
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * The table is emptied first, then one row is inserted per entry; the same ContentValues is
     * reused because each pass overwrites both keys.
     */
    private synchronized void saveGuideHotSpotDataToDB() {
        MyDatabaseHelper.clearGuideHotSpotTable(this);
        ContentValues values = new ContentValues();
        for(int i = 0; i < mHotSpotList.size(); i++) {
            values.put("name", mHotSpotList.get(i).name);
            values.put("url", mHotSpotList.get(i).url);
            getContentResolver().insert(MyDatabaseHelper.GuideHotSpotColumn.CONTENT_URI, values);
        }
    }
    
    /**
     * i is the 1-based label number, sent as li, together with the same page labels as the
     * page-view report.
     */
    private void itemClickBi(final int i) {
        new Thread(new Runnable() {
            public void run() {
                // Report a click on hot spot item i
                BiStruct bi = new BiStruct();
                BiToJsonUtil biUtil = new BiToJsonUtil(mContext);
                bi.l1 = mContext.getResources().getString(R.string.app_name);
                bi.l2 = mContext.getResources().getString(R.string.search_page);
                bi.et = "1007";
                bi.ei = "";
                bi.li = i + "";
                biUtil.doBI(bi);
            }
        }).start();
    }
    
}
