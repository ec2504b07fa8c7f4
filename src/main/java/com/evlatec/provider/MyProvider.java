/*
 * Exposes the three guide tables to other components through content URIs under one authority,
 * mapping each URI path to a table with a UriMatcher. onCreate opens one readable and one writable
 * database handle that every later call reuses: queries use the readable one, while inserts,
 * updates and deletes use the writable one. Delete and update resolve the table and WHERE clause
 * through getTableAndWhere, which fills a single shared static out-parameter, so both hold its
 * lock while using it. Writes notify the content resolver, and the cursors returned by query are
 * registered for their URI so they learn about those changes.
 */
package com.evlatec.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class MyProvider extends ContentProvider
{
	
	private final static String TAG = "[mylauncher][MyProvider]";
	private MyDatabaseHelper mOpenHelper;
	/**
	 * Opened once in onCreate and kept for the provider's lifetime; no method here closes either
	 * handle.
	 */
	private SQLiteDatabase mReadDb = null;
	private SQLiteDatabase mWritDb = null;
	public final static String AUTHORITY = "com.evlatec";
	public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
	
	private static final int GUIDE_ICON = 1;
	private static final int GUIDE_NET = 2;
	private static final int GUIDE_HOTSPOT = 3;
	
	/**
	 * Any URI not registered below matches as NO_MATCH, and every method turns that into an
	 * exception.
	 */
	private static final UriMatcher sURLMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	
	static
	{
		sURLMatcher.addURI(AUTHORITY, "guide_icon", GUIDE_ICON);
		sURLMatcher.addURI(AUTHORITY, "guide_net", GUIDE_NET);
		sURLMatcher.addURI(AUTHORITY, "guide_hotspot", GUIDE_HOTSPOT);
	}
	
	@Override
	public boolean onCreate()
	{
		// Any failure while opening the database makes onCreate report false, and the handles then
		// stay null.
		boolean result = true;
		try
		{
			mOpenHelper = new MyDatabaseHelper(getContext());
			
			mReadDb = mOpenHelper.getReadableDatabase();
			mWritDb = mOpenHelper.getWritableDatabase();
			
		} catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Out-parameter carrying the table name and final WHERE clause that getTableAndWhere computes.
	 */
	private static final class GetTableAndWhereOutParameter
	{
		public String table;
		public String where;
	}
	
	/**
	 * One instance shared by all callers; delete and update synchronize on it so two threads
	 * cannot overwrite each other's table and where between the fill and the database call.
	 */
	static final GetTableAndWhereOutParameter sGetTableAndWhereParam = new GetTableAndWhereOutParameter();
	
	private void getTableAndWhere(Uri uri, int match, String userWhere,
			GetTableAndWhereOutParameter out)
	{
		// The matched URIs carry no row id, so no built-in condition is added and this stays null.
		String where = null;
		switch (match)
		{
			case GUIDE_ICON:
				out.table = MyDatabaseHelper.GUIDE_ICON_TABLE;
				break;
				
			case GUIDE_NET:
				out.table = MyDatabaseHelper.GUIDE_NET_TABLE;
				break;
				
			case GUIDE_HOTSPOT:
				out.table = MyDatabaseHelper.GUIDE_HOTSPOT_TABLE;
				break;

			default:
				throw new UnsupportedOperationException(
						"Unknown or unsupported URL: " + uri.toString());
		}
		
		out.where = where;
		
		// With where null, a caller selection such as name='a' is used as is; an empty or null
		// selection leaves out.where null, which makes delete and update act on every row of the
		// table.
		if (!TextUtils.isEmpty(userWhere))
		{
			if (!TextUtils.isEmpty(where))
			{
				out.where = where + " AND (" + userWhere + ")";
			} else
			{
				out.where = userWhere;
			}
		}
	}
	
	@Override
	public String getType(Uri uri)
	{
		String mimeType;
		
		switch (sURLMatcher.match(uri))
		{
			case GUIDE_ICON:
				// Each path is reported as a directory MIME type, since none of the registered
				// URIs addresses a single row.
				mimeType = "vnd.android.cursor.dir/guide_icon";
				break;
				
			case GUIDE_NET:
				mimeType = "vnd.android.cursor.dir/guide_net";
				break;
				
			case GUIDE_HOTSPOT:
				mimeType = "vnd.android.cursor.dir/guide_hotspot";
				break;
			default:
				throw new IllegalArgumentException("Unknown URL");
		}
		
		return mimeType;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long rowId;
		
		Uri resultUri = null;
		
		// Replaces a null argument so the insert call always receives a ContentValues object.
		if (values == null)
		{
			values = new ContentValues();
		}
		
		Log.d(TAG,"insert() : match = "+sURLMatcher.match(uri));
		
		switch (sURLMatcher.match(uri))
		{
		
			case GUIDE_ICON:
				rowId = mWritDb.insert(MyDatabaseHelper.GUIDE_ICON_TABLE, null,
						values);
				if (rowId > 0)
				{
					resultUri = ContentUris.withAppendedId(
							MyDatabaseHelper.GuideIconColumn.CONTENT_URI, rowId);
				}
				break;
				
			case GUIDE_NET:
				rowId = mWritDb.insert(MyDatabaseHelper.GUIDE_NET_TABLE, null,
						values);
				if (rowId > 0)
				{
					resultUri = ContentUris.withAppendedId(
							MyDatabaseHelper.GuideNetColumn.CONTENT_URI, rowId);
				}
				break;
				
			case GUIDE_HOTSPOT:
				rowId = mWritDb.insert(MyDatabaseHelper.GUIDE_HOTSPOT_TABLE, null,
						values);
				if (rowId > 0)
				{
					resultUri = ContentUris.withAppendedId(
							MyDatabaseHelper.GuideHotSpotColumn.CONTENT_URI, rowId);
				}
				break;
				
			default:
				throw new IllegalArgumentException("Cannot insert from URL: "
						+ uri);
		}
		
		Log.d(TAG,"insert() : rowId = "+rowId+", resultUri = "+resultUri);
		
		// notify here
		if (null != resultUri)
		{
			getContext().getContentResolver()
					.notifyChange(resultUri, null);
		}
		
		return resultUri;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// An unknown URI makes getTableAndWhere throw UnsupportedOperationException before
		// anything is deleted.
		final int match = sURLMatcher.match(uri);
		synchronized (sGetTableAndWhereParam)
		{
			getTableAndWhere(uri, match, selection, sGetTableAndWhereParam);
			
			int count = mWritDb.delete(sGetTableAndWhereParam.table,
					sGetTableAndWhereParam.where, selectionArgs);
			
			// Notifies even when no row was deleted, whereas update notifies only for a positive
			// count.
			getContext().getContentResolver().notifyChange(uri, null);
			
			return count;
		}
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		int match = sURLMatcher.match(uri);
		
		switch (match)
		{
		
			case GUIDE_ICON:
				qb.setTables(MyDatabaseHelper.GUIDE_ICON_TABLE);
				break;
				
			case GUIDE_NET:
				qb.setTables(MyDatabaseHelper.GUIDE_NET_TABLE);
				break;
				
			case GUIDE_HOTSPOT:
				qb.setTables(MyDatabaseHelper.GUIDE_HOTSPOT_TABLE);
				break;
				
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
		
		// No grouping or having clause is used; projection, selection and sort order go straight
		// to SQLite against the readable handle.
		Cursor ret = qb.query(mReadDb, projection, selection, selectionArgs,
				null, null, sortOrder);
		
		if (ret != null)
		{
			// Registers the cursor for the request URI, so the notifyChange calls in insert,
			// delete and update mark it as changed.
			ret.setNotificationUri(getContext().getContentResolver(), uri);
		}
		
		return ret;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		int count = 0;
		
		final int match = sURLMatcher.match(uri);
		
		synchronized (sGetTableAndWhereParam)
		{
			getTableAndWhere(uri, match, selection, sGetTableAndWhereParam);
			
			// Any other match has already thrown inside getTableAndWhere, so reaching this switch
			// means one of the three tables was resolved.
			switch (match)
			{
				case GUIDE_ICON:
				case GUIDE_NET:
				case GUIDE_HOTSPOT:
					count = mWritDb.update(sGetTableAndWhereParam.table, values,
							sGetTableAndWhereParam.where, selectionArgs);
					break;
			}
		}
		
		// Notification is skipped when no row changed, or while the shared writable handle is
		// inside a transaction.
		if (count > 0 && !mWritDb.inTransaction())
		{
			getContext().getContentResolver().notifyChange(uri, null);
		}
		
		return count;
	}
}
