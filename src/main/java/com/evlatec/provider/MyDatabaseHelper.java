/*
 * Creates and owns the SQLite database behind the launcher's content provider, holding three
 * tables for guide icons, guide network entries and guide hotspot entries. onCreate builds all
 * three tables the first time the database file is opened. Each table's column names and content
 * URI live in a nested interface that MyProvider uses for queries and inserts. The static clear
 * methods empty one table by dropping and recreating it through a fresh helper of their own, so
 * callers need only a Context.
 */
package com.evlatec.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class MyDatabaseHelper extends SQLiteOpenHelper
{
	
	private static final String TAG = "[mylauncher][DeviceDatabaseHelper]";
	/**
	 * Schema version passed to SQLiteOpenHelper; onUpgrade runs only when this number is raised
	 * above the one stored in an existing database file.
	 */
	private static final int VERSION = 1;
	
	static final String DATABASE_NAME = "mylauncher.db";
	
	private Context mContext;
	
	public MyDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, VERSION);
		
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Runs only when the database file does not exist yet, so all three tables are created
		// together in one first-open pass.
		createGuideIconTable(db);
		createGuideNetTable(db);
		createGuideHotSpotTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
	}
	
	
	public interface GuideIconColumn extends BaseColumns
	{
		/**
		 * Uses the same guide_icon path that MyProvider registers in its UriMatcher, so the row
		 * URIs built by insert resolve back to this table.
		 */
		static final Uri CONTENT_URI = Uri.parse("content://" + MyProvider.AUTHORITY + "/" + "guide_icon");
		static final String NAME = "name";
		static final String URL = "url";
		static final String BITMAP_URL = "bitmap_url";
		static final String BITMAP_STR = "bitmap_str";
		static final String GROUP_ID = "group_id";
	}
	
	final static String GUIDE_ICON_TABLE = "mylauncher_guide_icon";
	
	private static void createGuideIconTable( SQLiteDatabase db )
	{
		// _ID from BaseColumns becomes the autoincrement key whose value MyProvider.insert appends
		// to the content URI; IF NOT EXISTS lets the clear method call this again right after its
		// drop.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+GUIDE_ICON_TABLE + " (" +
                 GuideIconColumn._ID+" INTEGER PRIMARY KEY AUTOINCREMENT," +
                 GuideIconColumn.NAME+" TEXT," +
                 GuideIconColumn.URL+" STRING," +
                 GuideIconColumn.BITMAP_URL+" STRING," +
                 GuideIconColumn.BITMAP_STR+" STRING," +
                 GuideIconColumn.GROUP_ID+" INTEGER" +
                 ");");
	}
	
	public static void clearGuideIconTable(Context context)
	{
		Log.d(TAG,"Enter clearGuideIconTable()");
		
		// Opens its own helper rather than the provider's, so it works from any caller with a
		// Context; both the database and the helper are closed once the table is rebuilt.
		MyDatabaseHelper dbHelper = new MyDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql;
		
		if( db != null )
		{
			// Dropping and recreating empties the table in two statements; no change notification
			// is sent here, so cursors registered on the provider URI are not told.
			sql = "DROP TABLE IF EXISTS " +GUIDE_ICON_TABLE+ ";";
			db.execSQL(sql);
			
			createGuideIconTable(db);
			
			db.close();
			dbHelper.close();
		}
	}
	
	
	public interface GuideNetColumn extends BaseColumns
	{
		static final Uri CONTENT_URI = Uri.parse("content://" + MyProvider.AUTHORITY + "/" + "guide_net");
		static final String NAME = "name";
		static final String URL = "url";
		static final String GROUP_ID = "group_id";
	}
	
	final static String GUIDE_NET_TABLE = "mylauncher_guide_net";
	/**
	 * The network and hotspot tables share the same four-column layout; only the table name and
	 * column interface differ.
	 */
	private static void createGuideNetTable( SQLiteDatabase db )
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS "+GUIDE_NET_TABLE + " (" +
                 GuideNetColumn._ID+" INTEGER PRIMARY KEY AUTOINCREMENT," +
                 GuideNetColumn.NAME+" TEXT," +
                 GuideNetColumn.URL+" STRING," +
                 GuideNetColumn.GROUP_ID+" INTEGER" +
                 ");");
	}
	
	/**
	 * Same drop-and-recreate sequence as clearGuideIconTable, applied to the network table.
	 */
	public static void clearGuideNetTable(Context context)
	{
		Log.d(TAG,"Enter clearGuideNetTable()");
		
		MyDatabaseHelper dbHelper = new MyDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql;
		
		if( db != null )
		{
			sql = "DROP TABLE IF EXISTS " +GUIDE_NET_TABLE+ ";";
			db.execSQL(sql);
			
			createGuideNetTable(db);
			
			db.close();
			dbHelper.close();
		}
	}
	
	
	public interface GuideHotSpotColumn extends BaseColumns
	{
		static final Uri CONTENT_URI = Uri.parse("content://" + MyProvider.AUTHORITY + "/" + "guide_hotspot");
		static final String NAME = "name";
		static final String URL = "url";
		static final String GROUP_ID = "group_id";
	}
	
	final static String GUIDE_HOTSPOT_TABLE = "mylauncher_guide_hotspot";
	private static void createGuideHotSpotTable( SQLiteDatabase db )
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS "+GUIDE_HOTSPOT_TABLE + " (" +
                 GuideHotSpotColumn._ID+" INTEGER PRIMARY KEY AUTOINCREMENT," +
                 GuideHotSpotColumn.NAME+" TEXT," +
                 GuideHotSpotColumn.URL+" STRING," +
                 GuideHotSpotColumn.GROUP_ID+" INTEGER" +
                 ");");
	}
	
	/**
	 * Same drop-and-recreate sequence, applied to the hotspot table.
	 */
	public static void clearGuideHotSpotTable(Context context)
	{
		Log.d(TAG,"Enter clearGuideHotSpotTable()");
		
		MyDatabaseHelper dbHelper = new MyDatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql;
		
		if( db != null )
		{
			sql = "DROP TABLE IF EXISTS " +GUIDE_HOTSPOT_TABLE+ ";";
			db.execSQL(sql);
			
			createGuideHotSpotTable(db);
			
			db.close();
			dbHelper.close();
		}
	}
}
