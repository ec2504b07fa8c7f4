/*
 * Shows a guide page of three grids: eight icon shortcuts, twelve navigation links and eight
 * hot-spot links. Each grid is filled when the view is built, from a content-provider table or,
 * when the table holds too few rows, from string and drawable resources. If the stored refresh
 * timestamp is more than a day old, onCreate posts a handler message that starts a worker; the
 * worker fetches one JSON document, parses each section into a fresh list and posts messages that
 * rebuild the matching adapter on the handler's thread. Only when all three sections parse does
 * the worker overwrite the tables and store the timestamp, event id and group ids in shared
 * preferences. The two refresh images rerun the fetch for a single section, using those stored
 * ids, and save only that section.
 */
package com.evlatec.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.b5m.mylauncher.R;
import com.evlatec.adapter.GuideHotSpotAdapter;
import com.evlatec.adapter.GuideIconAdapter;
import com.evlatec.adapter.GuideNetAdapter;
import com.evlatec.provider.MyDatabaseHelper;
import com.evlatec.struct.BiStruct;
import com.evlatec.struct.GuideHotSpotStruct;
import com.evlatec.struct.GuideIconStruct;
import com.evlatec.struct.GuideNetStruct;
import com.evlatec.util.BiToJsonUtil;
import com.evlatec.util.Constant;
import com.evlatec.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the search bar and the two refresh images. The list fields and group ids are
 * written by worker threads and read on the handler's thread, so every list change is made by
 * replacing the list reference and then posting a message.
 */
public class GuidePageFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = "[mylauncher][GuidePageFragment]";
    
    Context mContext;
    private SharedPreferences mPref;
    
    /**
     * Taken from the eventInfo id in loadJsonData and stored as guide_event_id after a full
     * refresh succeeds; loadJsonDataSub reads the stored value, not this field.
     */
    private int mEventId;
    /**
     * The three group ids are set by parseJsonDetail only after a section passes its length check.
     * They are persisted so that a later single-section refresh can send the current group as
     * currentGroup.
     */
    private int mGroupId_icon;
    private int mGroupId_net;
    private int mGroupId_hotspot;

    private FrameLayout mSearchBarLayout;
    
    private GridView mIconGridView;
    private GuideIconAdapter mIconAdapter;
    /**
     * Starts empty. initView appends either the stored rows or the resource defaults, and
     * parseJsonDetail later swaps in a whole new list rather than editing this one.
     */
    private List<GuideIconStruct> mIconList = new ArrayList<GuideIconStruct>();

    private GridView mNetGridView;
    private GuideNetAdapter mNetAdapter;
    private List<GuideNetStruct> mNetList = new ArrayList<GuideNetStruct>();
    private ImageView mNetReFresh;

    private GridView mHotSpotGridView;
    private GuideHotSpotAdapter mHotSpotAdapter;
    private List<GuideHotSpotStruct> mHotSpotList = new ArrayList<GuideHotSpotStruct>();
    private ImageView mHotSpotReFresh;

    int mScreenWidth = 0;
    int mScreenHeight = 0;

    private GestureDetector mGestureDetector;
    
    /**
     * Loaded from the guide_refresh_timestamp preference in onCreate. It stays 0 until a full
     * refresh has succeeded at least once.
     */
    private Long guideRefreshTimeStamp = 0L;
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000. The L suffix makes the whole product
     * a long.
     */
    private final Long GUIDE_REFRESH_TIME_DIFF = (24 * 3600 * 1000L);
    
    String mUserId = "";

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. The
     * what codes are: 0 starts a refresh; 1, 2 and 3 rebuild the icon, net and hot-spot grid
     * (parseJsonDetail sends type + 1); 4 shows a toast after an empty response.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "mHandler msg.what = "+msg.what);
            if(msg.what == 0){ //do refresh
                // checkForRefresh starts its own thread, so the network call never runs on the
                // handler's thread.
                checkForRefresh();
            }else if(msg.what == 1){ //icons changed
                // A new adapter is needed because parseJsonDetail replaced the list object. The
                // old adapter still points at the old list, so a notify call alone would not show
                // the new items.
                mIconAdapter = new GuideIconAdapter(mContext, mIconList);
                mIconGridView.setAdapter(mIconAdapter);
            }else if(msg.what == 2){ //nets changed
                mNetAdapter = new GuideNetAdapter(mContext, mNetList);
                mNetGridView.setAdapter(mNetAdapter);
            }else if(msg.what == 3){ //hotspots changed
                mHotSpotAdapter = new GuideHotSpotAdapter(mContext, mHotSpotList);
                mHotSpotGridView.setAdapter(mHotSpotAdapter);
            }else if(msg.what == 4){ //get null jsonData
                Toast.makeText(mContext, "get null jsonData", Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The activity serves as the context for preferences, resources, the content resolver and
        // the adapters, including from worker threads.
        mContext = getActivity();
        mPref = mContext.getSharedPreferences("mylauncher", Context.MODE_PRIVATE);

        guideRefreshTimeStamp = mPref.getLong("guide_refresh_timestamp", 0L);
        Long currentTime = System.currentTimeMillis();
        // Example: when no refresh has ever succeeded, the stored value is 0, timeDiff equals the
        // current epoch millis, far above 86,400,000, and a refresh is scheduled. A value of
        // exactly one day does not trigger one, and a clock set backwards gives a negative diff
        // and no refresh.
        Long timeDiff = (currentTime - guideRefreshTimeStamp);
        Log.d(TAG, "onCreate() : timeDiff = "+timeDiff);
        if(timeDiff > GUIDE_REFRESH_TIME_DIFF){
            Message msg = new Message();
            msg.what = 0;
            // Sending the message with a 100 ms delay defers checkForRefresh until after onCreate
            // has returned. The refresh itself then runs on a worker thread.
            mHandler.sendMessageDelayed(msg, 100);
        }

        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
        Log.d(TAG, "onCreate() : mScreenWidth = "+mScreenWidth+", "+"mScreenHeight = "+mScreenHeight);
        
        // The report is built and sent on a separate thread so that onCreate does not wait for
        // doBI. Its et code differs from the one onClick sends for the search bar, which also
        // fills li.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                // do BI report
                BiStruct bi = new BiStruct();
                BiToJsonUtil util = new BiToJsonUtil(mContext);
    
                bi.l1 = mContext.getResources().getString(R.string.app_name);
                bi.l2 = mContext.getResources().getString(R.string.wozhuo_guide_page);
    
                bi.et = "1008";
                bi.ei = "";
                bi.li = "";
                
                util.doBI(bi);
            }
        }).start();
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.guide_page_activity, container, false);
        initView(view);
        return view;
    }
    
    /**
     * initView must run before any handler message of type 1 to 3 is handled, because it assigns
     * the grid fields those cases use.
     */
    private void initView(View view){
        mSearchBarLayout = (FrameLayout) view.findViewById(R.id.search_bar_layout);
        mSearchBarLayout.setOnClickListener(this);

        mIconGridView = (GridView) view.findViewById(R.id.icon_list);
        mNetGridView = (GridView) view.findViewById(R.id.net_list);
        mHotSpotGridView = (GridView) view.findViewById(R.id.hotspot_list);

        mNetReFresh =  (ImageView) view.findViewById(R.id.net_refresh);
        mNetReFresh.setOnClickListener(this);
        mHotSpotReFresh = (ImageView) view.findViewById(R.id.hotspot_refresh);
        mHotSpotReFresh.setOnClickListener(this);

        // Each DB reader returns false without adding anything when its table has too few rows (8
        // icons, 12 nets, 8 hot spots). The resource defaults then fill the list, so every grid
        // always starts with a full set.
        if(getGuideIconDataFromDB() == false){
            initIcons();
        }
        // The adapter is created only after the list has been filled, so the first layout already
        // shows the items.
        mIconAdapter = new GuideIconAdapter(mContext, mIconList);
        mIconGridView.setAdapter(mIconAdapter);

        if(getGuideNetDataFromDB() == false){
            initNets();
        }
        mNetAdapter = new GuideNetAdapter(mContext, mNetList);
        mNetGridView.setAdapter(mNetAdapter);

        if(getHotSpotDataFromDB() == false){
            initHotSpots();
        }
        mHotSpotAdapter = new GuideHotSpotAdapter(mContext, mHotSpotList);
        mHotSpotGridView.setAdapter(mHotSpotAdapter);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * The catch on the worker logs any failure inside loadJsonData, including runtime exceptions
     * from the network or parsing helpers. An uncaught exception on this thread would otherwise
     * terminate the app process.
     */
    private void checkForRefresh() {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try{
                    loadJsonData();
                }catch(Exception exception){
                    Log.d(TAG, "checkForRefresh() : exception = "+exception);
                }
            }
            
        }).start();
    }

    /**
     * Expected shape: data.eventInfo.id and data.groupList.data with the keys catagory, navigation
     * and hot, spelled as the response uses them. Each nested value is read as a string and
     * re-parsed as an object. A missing key throws a JSONException, which is caught below and
     * leaves bParseSuccess false.
     */
    private void loadJsonData(){
        String url = "http://desk.example/api/GetDesk";
        // A null response skips parsing and only posts the toast message; nothing is saved, and
        // the timestamp is left alone.
        String jsonOriginalStr = NetworkUtil.httpGet(url);
        Log.d(TAG, "loadJsonData() : jsonOriginalStr = "+jsonOriginalStr);
        boolean bParseSuccess = false;
        if(jsonOriginalStr != null){
            try {
                JSONObject obj = new JSONObject(jsonOriginalStr);
    
                String data = obj.getString("data");
                
                JSONObject objData = new JSONObject(data);
    
                String eventInfo = objData.getString("eventInfo");
                String groupList = objData.getString("groupList");
    
                JSONObject objEvent = new JSONObject(eventInfo);
    
                mEventId = objEvent.getInt("id");
                Log.d(TAG, "loadJsonData() : mEventId = "+mEventId);
    
                JSONObject objGroup = new JSONObject(groupList);
    
                String groupData = objGroup.getString("data");
    
                JSONObject objGroupData = new JSONObject(groupData);
                
                String category = objGroupData.getString("catagory");
                String navigation = objGroupData.getString("navigation");
                String hot = objGroupData.getString("hot");
                
                Log.d(TAG, "loadJsonData() : category = "+category);
                Log.d(TAG, "loadJsonData() : navigation = "+navigation);
                Log.d(TAG, "loadJsonData() : hot = "+hot);
                
                JSONObject objCategory = new JSONObject(category);
                JSONObject objNavigation = new JSONObject(navigation);
                JSONObject objHot = new JSONObject(hot);

                // The sections are parsed in order, and each one that succeeds has already swapped
                // its list and posted its redraw before the next is tried. So a grid can show new
                // data even when a later section fails and nothing is written to the database. An
                // exception stops the remaining sections, while a false return does not.
                boolean bCategory = parseJsonDetail(objCategory, 0);
                Log.d(TAG, "loadJsonData() : bCategory = "+bCategory);
                boolean bNavigation = parseJsonDetail(objNavigation, 1);
                Log.d(TAG, "loadJsonData() : bNavigation = "+bNavigation);
                boolean bHot = parseJsonDetail(objHot, 2);
                Log.d(TAG, "loadJsonData() : bHot = "+bHot);
    
                // All three sections must return true for anything to be persisted.
                if(bCategory == true && bNavigation == true && bHot == true){
                    bParseSuccess = true;
                }
    
            }catch (JSONException exception) {
                Log.d(TAG, "loadJsonData() : exception = "+exception);
            }
        }else{
            // runs on a worker thread, so the toast is shown through the handler
            Message msg = new Message();
            msg.what = 4;
            msg.obj = "get null jsonData";
            mHandler.sendMessage(msg);
        }
        
        Log.d(TAG, "loadJsonData() : bParseSuccess = "+bParseSuccess);
        if(bParseSuccess == true){
            // saveDataToDB writes the current lists, which at this point are the freshly parsed
            // ones.
            saveDataToDB();
    
            // The timestamp is written only after a successful save, so a failed refresh is
            // retried the next time onCreate runs.
            SharedPreferences.Editor editor = mPref.edit();
            editor.putLong("guide_refresh_timestamp", System.currentTimeMillis());
            editor.putInt("guide_event_id", mEventId);
            editor.putInt("guide_group_icon_id", mGroupId_icon);
            editor.putInt("guide_group_net_id", mGroupId_net);
            editor.putInt("guide_group_hotspot_id", mGroupId_hotspot);
            // commit writes synchronously, which is acceptable here because this code runs on the
            // worker.
            editor.commit();
        }
    }
    
    /**
     * type 1 refreshes the navigation links and type 2 the hot spots. The method does nothing,
     * sending no request and posting no toast, until a full refresh has stored guide_event_id and
     * the matching group id. Any other type leaves groupId at -1 and also returns without a
     * request.
     */
    private void loadJsonDataSub(int type){
        
        mPref = mContext.getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
        int eventId = mPref.getInt("guide_event_id", -1);
        Log.d(TAG, "loadJsonDataSub() : type = "+type+", eventId = "+eventId);
        if(eventId != -1){
            int groupId = -1;
            if(type == 1){
                groupId = mPref.getInt("guide_group_net_id", -1);
            }else if(type == 2){
                groupId = mPref.getInt("guide_group_hotspot_id", -1);
            }
            Log.d(TAG, "loadJsonDataSub() : groupId = "+groupId);
            if(groupId != -1){
                
                // The stored event id and this section's current group id are sent. The group id
                // in the reply is then stored in their place, so the next click sends the newer
                // one.
                String url = "http://desk.example/api/GetDesk?eventId="+eventId+"&currentGroup="+groupId;
                String jsonOriginalStr = NetworkUtil.httpGet(url);
                Log.d(TAG, "loadJsonDataSub() : jsonOriginalStr = "+jsonOriginalStr);
                boolean bParseSuccess = false;
                if(jsonOriginalStr != null){
                    try {
                        JSONObject obj = new JSONObject(jsonOriginalStr);
            
                        String data = obj.getString("data");
                        
                        JSONObject objData = new JSONObject(data);
                        
                        // Unlike loadJsonData, this path skips eventInfo; only groupList.data is
                        // read, and only the key for the requested section.
                        String groupList = objData.getString("groupList");
                        
                        JSONObject objGroup = new JSONObject(groupList);
            
                        String groupData = objGroup.getString("data");
            
                        JSONObject objGroupData = new JSONObject(groupData);
                        
                        String subString = null;
                        if(type == 1){
                            subString = objGroupData.getString("navigation");
                        }else if(type == 2){
                            subString = objGroupData.getString("hot");
                        }

                        Log.d(TAG, "loadJsonDataSub() : subString = "+subString);
                        
                        JSONObject objSub = new JSONObject(subString);
                        
                        // On success parseJsonDetail has already replaced the list and posted what
                        // 2 or 3, so the grid is redrawn before the table is written.
                        if(parseJsonDetail(objSub, type)){
                            bParseSuccess = true;
                        }
            
                    }catch (JSONException exception) {
                        Log.d(TAG, "loadJsonDataSub() : exception = "+exception);
                    }
                }else{
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = "get null jsonData";
                    mHandler.sendMessage(msg);
                }
                Log.d(TAG, "loadJsonDataSub() : bParseSuccess = "+bParseSuccess);
                // Only this section's table and group id are updated. The timestamp, event id and
                // the other sections stay as they were.
                if(bParseSuccess == true){
                    SharedPreferences.Editor editor = mPref.edit();
                    if(type == 1){
                        saveGuideNetDataToDB();
                        editor.putInt("guide_group_net_id", mGroupId_net);
                    }else if(type == 2){
                        saveGuideHotSpotDataToDB();
                        editor.putInt("guide_group_hotspot_id", mGroupId_hotspot);
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Reads detail.id and the detail.DetailList array. Below the minimum count (8 for icons, 12
     * for nets, 8 for hot spots) it returns false and changes nothing, neither the list nor the
     * group id. A missing key throws to the caller, also before anything changes.
     */
    private boolean parseJsonDetail(JSONObject obj, int type) throws JSONException{
        String detail = obj.getString("detail");
        Log.d(TAG, "parseJsonDetail() : detail = "+detail);
        JSONObject objDetail = new JSONObject(detail);

        int groupId = objDetail.getInt("id");

        JSONArray detailListArray = objDetail.getJSONArray("DetailList");
        int arrayLen = detailListArray.length();
        Log.d(TAG, "parseJsonDetail() : type = "+type+", groupId = "+groupId+", arrayLen = "+arrayLen);
        if(type == 0){
            if(arrayLen < 8){
                return false;
            }
        }else if(type == 1){
            if(arrayLen < 12){
                return false;
            }
        }else if(type == 2){
            if(arrayLen < 8){
                return false;
            }
        }
        
        // fresh lists are filled here on the worker; the grids get them whole through the handler
        List<GuideIconStruct> iconList = new ArrayList<GuideIconStruct>();
        List<GuideNetStruct> netList = new ArrayList<GuideNetStruct>();
        List<GuideHotSpotStruct> hotSpotList = new ArrayList<GuideHotSpotStruct>();
        if(type == 0){
            // Extra entries are ignored. For example, a navigation array of 15 items yields
            // exactly the first 12.
            arrayLen = 8;
            mGroupId_icon = groupId;
        }else if(type == 1){
            arrayLen = 12;
            mGroupId_net = groupId;
        }else if(type == 2){
            arrayLen = 8;
            mGroupId_hotspot = groupId;
        }
        
        for(int i=0; i<arrayLen; i++){
            // An item missing one of the three keys throws here. The shared list has not yet been
            // swapped, so the grid keeps its previous data.
            JSONObject objItem = detailListArray.getJSONObject(i);

            String name = objItem.getString("detail_name");
            String url = objItem.getString("detail_url");
            String url_icon = objItem.getString("detail_icon");
            
            Log.d(TAG, "parseJsonDetail() : type = "+type+", "+"name = "+name+", "+"url = "+url+", "+"url_icon = "+url_icon);

            if(type == 0){

                GuideIconStruct icon = new GuideIconStruct();
                icon.name = name;
                icon.url = url;
                icon.url_icon = url_icon;
                
                // For icons only, each image is downloaded on this worker, one request per item,
                // and also encoded to a string so the table can store it and
                // getGuideIconDataFromDB can rebuild it.
                icon.bmp = NetworkUtil.urlToBitmap(url_icon);
                icon.bmp_str = Constant.convertBitmapToString(icon.bmp);
                
                iconList.add(icon);
            }else if(type == 1){

                GuideNetStruct net = new GuideNetStruct();
                net.name = name;
                net.url = url;
                
                netList.add(net);
            }else if(type == 2){

                GuideHotSpotStruct hotSpot = new GuideHotSpotStruct();
                hotSpot.name = name;
                hotSpot.url = url;
                
                hotSpotList.add(hotSpot);
            }

        }
        
        // The reference is swapped only after the loop has finished, so the shared field never
        // holds a partly filled list.
        if(type == 0){
            mIconList = iconList;
        }else if(type == 1){
            mNetList = netList;
        }else if(type == 2){
            mHotSpotList = hotSpotList;
        }
        Message msg = new Message();
        // Example: a navigation section (type 1) posts what 2, which rebuilds the net grid.
        msg.what = type + 1;
        mHandler.sendMessage(msg);
        
        return true;
        
    }

    /**
     * Writes all three sections. It is used only after a full refresh in which every section
     * parsed.
     */
    private void saveDataToDB(){
        saveGuideIconDataToDB();
        saveGuideNetDataToDB();
        saveGuideHotSpotDataToDB();
    }
    
    /**
     * Empties the icon table, then inserts one row per list item. The same ContentValues is reused
     * because every put overwrites the same four keys.
     */
    private void saveGuideIconDataToDB(){
        MyDatabaseHelper.clearGuideIconTable(mContext);
        
        ContentValues values = new ContentValues();
        for(int i=0; i<mIconList.size(); i++){
            values.put("name", mIconList.get(i).name);
            values.put("url", mIconList.get(i).url);
            values.put("bitmap_url", mIconList.get(i).url_icon);
            values.put("bitmap_str", mIconList.get(i).bmp_str);
            mContext.getContentResolver().insert(MyDatabaseHelper.GuideIconColumn.CONTENT_URI, values);
        }
        
    }

    /**
     * Synchronized on the fragment, so net and hot-spot saves started by overlapping refresh
     * threads run one at a time, each clearing and then inserting.
     */
    private synchronized void saveGuideNetDataToDB(){
        MyDatabaseHelper.clearGuideNetTable(mContext);
        
        ContentValues values = new ContentValues();
        for(int i=0; i<mNetList.size(); i++){
            values.put("name", mNetList.get(i).name);
            values.put("url", mNetList.get(i).url);
            mContext.getContentResolver().insert(MyDatabaseHelper.GuideNetColumn.CONTENT_URI, values);
        }
    }

    private synchronized void saveGuideHotSpotDataToDB(){
        MyDatabaseHelper.clearGuideHotSpotTable(mContext);
        
        ContentValues values = new ContentValues();
        for(int i=0; i<mHotSpotList.size(); i++){
            values.put("name", mHotSpotList.get(i).name);
            values.put("url", mHotSpotList.get(i).url);
            mContext.getContentResolver().insert(MyDatabaseHelper.GuideHotSpotColumn.CONTENT_URI, values);
        }
    }

    private void getDataFromDB(){
        getGuideIconDataFromDB();
        getGuideNetDataFromDB();
        getHotSpotDataFromDB();
    }

    /**
     * Below 8 rows it returns false and adds nothing. Otherwise it appends every row, even more
     * than 8, to mIconList and returns true; bValid is never changed. Bitmaps are rebuilt from the
     * stored strings rather than downloaded again.
     */
    private boolean getGuideIconDataFromDB(){
        boolean bValid = true;

        // A null projection, selection and sort order return all columns of all rows in the
        // provider's default order.
        Cursor cursor = mContext.getContentResolver().query(MyDatabaseHelper.GuideIconColumn.CONTENT_URI, null, null, null, null);
        Log.d(TAG, "getGuideIconDataFromDB() : cursor.getCount() = "+cursor.getCount());
        if(cursor.getCount() < 8){
            cursor.close();
            return false;
        }
        
        while(cursor.moveToNext()){
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
            String url_icon = cursor.getString(cursor.getColumnIndexOrThrow("bitmap_url"));
            String bmp_str = cursor.getString(cursor.getColumnIndexOrThrow("bitmap_str"));
            
            Log.d(TAG, "getGuideIconDataFromDB() : name = "+name+", url = "+url+", url_icon = "+url_icon+", bmp_str = "+bmp_str);
            
            GuideIconStruct icon = new GuideIconStruct();
            icon.name = name;
            icon.url = url;
            icon.url_icon = url_icon;
            icon.bmp_str = bmp_str;

            icon.bmp = Constant.convertStringToIcon(bmp_str);

            mIconList.add(icon);
        }
        cursor.close();
        
        return bValid;
     }

    /**
     * Same rules as the icon reader, with a minimum of 12 rows and only name and url stored.
     */
    private boolean getGuideNetDataFromDB(){
        boolean bValid = true;

        Cursor cursor = mContext.getContentResolver().query(MyDatabaseHelper.GuideNetColumn.CONTENT_URI, null, null, null, null);
        Log.d(TAG, "getGuideNetDataFromDB() : cursor.getCount() = "+cursor.getCount());
        if(cursor.getCount() < 12){
            cursor.close();
            return false;
        }
        
        while(cursor.moveToNext()){
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
            
            Log.d(TAG, "getGuideNetDataFromDB() : name = "+name+", url = "+url);
            
            GuideNetStruct net = new GuideNetStruct();
            net.name = name;
            net.url = url;
            mNetList.add(net);
        }
        cursor.close();
        
        return bValid;
     }
    
    /**
     * Same rules again, with a minimum of 8 rows.
     */
    private boolean getHotSpotDataFromDB(){
        boolean bValid = true;

        Cursor cursor = mContext.getContentResolver().query(MyDatabaseHelper.GuideHotSpotColumn.CONTENT_URI, null, null, null, null);
        Log.d(TAG, "getHotSpotDataFromDB() : cursor.getCount() = "+cursor.getCount());
        if(cursor.getCount() < 8){
            cursor.close();
            return false;
        }
        
        while(cursor.moveToNext()){
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
            
            Log.d(TAG, "getHotSpotDataFromDB() : name = "+name+", url = "+url);
            
            GuideHotSpotStruct hotSpot = new GuideHotSpotStruct();
            hotSpot.name = name;
            hotSpot.url = url;
            mHotSpotList.add(hotSpot);
        }
        cursor.close();
        
        return bValid;
    }

    /**
     * These defaults are built in memory only and never written to the table. The table stays
     * short until a refresh succeeds, so the defaults are rebuilt on every view creation.
     */
    private void initIcons() {
        doInitIcon(getResources().getString(R.string.icon_name_01), getResources().getString(R.string.icon_url_01), R.drawable.guide_icon_01);
        doInitIcon(getResources().getString(R.string.icon_name_02), getResources().getString(R.string.icon_url_02), R.drawable.guide_icon_02);
        doInitIcon(getResources().getString(R.string.icon_name_03), getResources().getString(R.string.icon_url_03), R.drawable.guide_icon_03);
        doInitIcon(getResources().getString(R.string.icon_name_04), getResources().getString(R.string.icon_url_04), R.drawable.guide_icon_04);
        doInitIcon(getResources().getString(R.string.icon_name_05), getResources().getString(R.string.icon_url_05), R.drawable.guide_icon_05);
        doInitIcon(getResources().getString(R.string.icon_name_06), getResources().getString(R.string.icon_url_06), R.drawable.guide_icon_06);
        doInitIcon(getResources().getString(R.string.icon_name_07), getResources().getString(R.string.icon_url_07), R.drawable.guide_icon_07);
        doInitIcon(getResources().getString(R.string.icon_name_08), getResources().getString(R.string.icon_url_08), R.drawable.guide_icon_08);
    }

    private void doInitIcon(String name, String url, int bmpId){
        GuideIconStruct icon = new GuideIconStruct();
        icon.name = name;
        icon.url = url;
        // Default icons get their bitmap from a bundled drawable. url_icon and bmp_str are not set
        // here, since nothing saves these entries.
        icon.bmp = BitmapFactory.decodeResource(getResources(), bmpId);
        mIconList.add(icon);
    }
    
    /**
     * Twelve defaults, matching the minimum that getGuideNetDataFromDB and parseJsonDetail require
     * for the net grid.
     */
    private void initNets() {
        doInitNet(getResources().getString(R.string.net_name_01), getResources().getString(R.string.net_url_01));
        doInitNet(getResources().getString(R.string.net_name_02), getResources().getString(R.string.net_url_02));
        doInitNet(getResources().getString(R.string.net_name_03), getResources().getString(R.string.net_url_03));
        doInitNet(getResources().getString(R.string.net_name_04), getResources().getString(R.string.net_url_04));
        doInitNet(getResources().getString(R.string.net_name_05), getResources().getString(R.string.net_url_05));
        doInitNet(getResources().getString(R.string.net_name_06), getResources().getString(R.string.net_url_06));
        doInitNet(getResources().getString(R.string.net_name_07), getResources().getString(R.string.net_url_07));
        doInitNet(getResources().getString(R.string.net_name_08), getResources().getString(R.string.net_url_08));
        doInitNet(getResources().getString(R.string.net_name_09), getResources().getString(R.string.net_url_09));
        doInitNet(getResources().getString(R.string.net_name_10), getResources().getString(R.string.net_url_10));
        doInitNet(getResources().getString(R.string.net_name_11), getResources().getString(R.string.net_url_11));
        doInitNet(getResources().getString(R.string.net_name_12), getResources().getString(R.string.net_url_12));
    }

    private void doInitNet(String name, String url){
        GuideNetStruct net = new GuideNetStruct();
        net.name = name;
        net.url = url;
        mNetList.add(net);
    }
    
    /**
     * Eight defaults, matching the hot-spot minimum used by the reader and the parser.
     */
    private void initHotSpots() {
        doInitHotSpot(getResources().getString(R.string.hotspot_name_01), getResources().getString(R.string.hotspot_url_01));
        doInitHotSpot(getResources().getString(R.string.hotspot_name_02), getResources().getString(R.string.hotspot_url_02));
        doInitHotSpot(getResources().getString(R.string.hotspot_name_03), getResources().getString(R.string.hotspot_url_03));
        doInitHotSpot(getResources().getString(R.string.hotspot_name_04), getResources().getString(R.string.hotspot_url_04));
        doInitHotSpot(getResources().getString(R.string.hotspot_name_05), getResources().getString(R.string.hotspot_url_05));
        doInitHotSpot(getResources().getString(R.string.hotspot_name_06), getResources().getString(R.string.hotspot_url_06));
        doInitHotSpot(getResources().getString(R.string.hotspot_name_07), getResources().getString(R.string.hotspot_url_07));
        doInitHotSpot(getResources().getString(R.string.hotspot_name_08), getResources().getString(R.string.hotspot_url_08));
    }

    private void doInitHotSpot(String name, String url){
        GuideHotSpotStruct hotSpot = new GuideHotSpotStruct();
        hotSpot.name = name;
        hotSpot.url = url;
        mHotSpotList.add(hotSpot);
    }
    
    /**
     * The search bar sends its report on a worker and opens GuideSearchActivity straight away
     * without waiting for the report. Each refresh click starts a new thread, so repeated clicks
     * can run several fetches at once.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id){
            case R.id.search_bar_layout:
                
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        // do BI report
                        BiStruct bi = new BiStruct();
                        BiToJsonUtil util = new BiToJsonUtil(mContext);
    
                        bi.l1 = mContext.getResources().getString(R.string.app_name);
                        bi.l2 = mContext.getResources().getString(R.string.wozhuo_guide_page);
    
                        bi.et = "1007";
                        bi.ei = "";
                        bi.li = mContext.getResources().getString(R.string.search_bar);
                        
                        util.doBI(bi);
                    }
                }).start();

                Intent intent = new Intent(mContext, GuideSearchActivity.class);
                startActivity(intent);

                break;
            case R.id.net_refresh:
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        try{
                            // The catch logs any failure, so a network or parsing error in a
                            // single-section refresh does not end the process.
                            loadJsonDataSub(1);
                        }catch(Exception exception){
                            Log.d(TAG, "onClick(R.id.net_refresh) : exception = "+exception);
                        }
                    }
                    
                }).start();
                break;
            case R.id.hotspot_refresh:
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        try{
                            loadJsonDataSub(2);
                        }catch(Exception exception){
                            Log.d(TAG, "onClick(R.id.hotspot_refresh) : exception = "+exception);
                        }
                    }
                    
                }).start();
                break;
            default:
                break;
        }
    }
    
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
