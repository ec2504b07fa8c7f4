/*
 * Drives a home-screen search widget. Each update reads the hot-spot table through the content
 * resolver and shows the first row's name in the search text, but only when the table holds at
 * least eight rows. A tap anywhere on the search area opens GuideSearchActivity. A broadcast with
 * the widget's own custom action pushes a partial update to every placed instance of this
 * provider. All broadcasts, including that one, then go to the base class, which dispatches
 * lifecycle actions to onUpdate and the other callbacks.
 */
package com.evlatec.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.RemoteViews;

import com.b5m.mylauncher.R;
import com.evlatec.provider.MyDatabaseHelper;
import com.evlatec.ui.GuideSearchActivity;

public class SearchWidget extends AppWidgetProvider {
    private static final String TAG = "[mylauncher][SearchWidget]";
    
    /**
     * Custom action compared in onReceive; the sender's action string must match it exactly, or
     * the partial update never runs.
     */
    private final String BROADCAST_MESSAGE = "com.evlatec.action.searchwidgetcall";

    public SearchWidget() {

        super();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(TAG, "onDeleted()");
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled()");
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive() : action = " + intent.getAction());
        
        if (intent.getAction().equals(BROADCAST_MESSAGE)) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.search_widget_layout);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, SearchWidget.class);
            // The ids come from the manager for this provider class, so every placed instance is
            // touched, not only one; the RemoteViews here carries the base layout with no text or
            // click handler added.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate()");
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.search_widget_layout);
    
        String searchStr = getHotSpotDataFromDB(context);
        Log.d(TAG, "onUpdate() : searchStr = " + searchStr);
        // A null result means the table had fewer than eight rows, so the text defined in the
        // layout stays as it is.
        if (searchStr != null) {
            remoteViews.setTextViewText(R.id.search_txt, searchStr);
        }
        
        Intent intent = new Intent(context, GuideSearchActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.search_layout, pendingIntent);
        
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private String getHotSpotDataFromDB(Context context) {
        
        String ret = null;
        Cursor cursor = context.getContentResolver().query(MyDatabaseHelper.GuideHotSpotColumn.CONTENT_URI, null, null, null, null);
        
        Log.d(TAG, "resetHotSpotDataFromDB() : cursor.getCount() = " + cursor.getCount());
        // Fewer than eight rows yields null; with eight or more, moveToNext steps from before the
        // first row onto the first, so ret is the first row's name column.
        if(cursor.getCount() >= 8) {
            
            cursor.moveToNext();
            ret = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        }
        cursor.close();
        
        return ret;
    }
}
