/*
 * Exercises the provider through the ContentResolver. Insert, update, query and delete run on each
 * of the three guide tables. An unknown path is refused. SearchWidget reads the saved hot words,
 * and WidgetHost is installed so its updates reach the widget views.
 */
package com.evlatec.provider;

import static com.evlatec.AppTestSupport.context;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.b5m.mylauncher.R;
import com.evlatec.AppTestSupport;
import com.evlatec.ui.GuideSearchActivity;
import com.evlatec.widget.SearchWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.WidgetHost.class)
public class MyProviderTest {

	/**
	 * The same row fits all three tables, and the queries below rely on group_id 3.
	 */
	static ContentValues row(String name) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("url", "http://www.example.com/" + name);
		v.put("group_id", 3);
		return v;
	}

	@Test
	public void insertQueryUpdateAndDeleteOnTheThreeTables() {
		ContentResolver r = context().getContentResolver();
		for (Uri uri : new Uri[] { MyDatabaseHelper.GuideIconColumn.CONTENT_URI, MyDatabaseHelper.GuideNetColumn.CONTENT_URI,
				MyDatabaseHelper.GuideHotSpotColumn.CONTENT_URI }) {
			// Row id 1 holds because each table starts empty in this test.
			assertEquals(uri + "/1", r.insert(uri, row("a")).toString());
			// The update changes url as well as name, so the query below finds the row by its new
			// url.
			assertEquals(1, r.update(uri, row("b"), "name = ?", new String[] { "a" }));
			try (Cursor c = r.query(uri, null, "url = ? AND group_id = 3", new String[] { "http://www.example.com/b" }, null)) {
				assertTrue(c.moveToFirst());
				assertEquals("b", c.getString(c.getColumnIndexOrThrow("name")));
			}
			// Exactly one row is deleted, and the query after it shows the table is empty again.
			assertEquals(1, r.delete(uri, "name = ?", new String[] { "b" }));
			try (Cursor c = r.query(uri, null, null, null, null)) {
				assertEquals(0, c.getCount());
			}
		}
	}

	@Test
	public void anUnknownUriIsRefused() {
		ContentResolver r = context().getContentResolver();
		Uri unknown = Uri.parse("content://" + MyProvider.AUTHORITY + "/guide_unknown");
		// Query and insert reject the path with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> r.query(unknown, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> r.insert(unknown, row("a")));
		// Update and delete use UnsupportedOperationException for the same path.
		assertThrows(UnsupportedOperationException.class, () -> r.update(unknown, row("a"), null, null));
		assertThrows(UnsupportedOperationException.class, () -> r.delete(unknown, null, null));
	}

	@Test
	public void searchWidgetShowsTheFirstSavedHotWordOnceEightAreSavedAndOpensSearch() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(context());
		// i runs from 1 to 7, so only seven hot words are saved here.
		for (int i = 1; i < 8; i++) {
			context().getContentResolver().insert(MyDatabaseHelper.GuideHotSpotColumn.CONTENT_URI, row("word" + i));
		}
		// With fewer than eight hot words, the widget keeps its default text.
		View few = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(SearchWidget.class, R.layout.search_widget_layout));
		assertEquals("Search", ((TextView) few.findViewById(R.id.search_txt)).getText().toString());
		// The eighth word brings the count up to what the widget requires.
		context().getContentResolver().insert(MyDatabaseHelper.GuideHotSpotColumn.CONTENT_URI, row("word8"));
		int id = shadowOf(widgets).createWidget(SearchWidget.class, R.layout.search_widget_layout);
		// Once eight are saved, the widget shows the first one saved.
		assertEquals("word1", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.search_txt)).getText().toString());
		shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true); // a full update replaces all the widget's views
		// This broadcast has the provider push a full update, which then has to show the same
		// word.
		context().sendBroadcast(new Intent("com.evlatec.action.searchwidgetcall"));
		// Delivers the broadcast and runs the receiver before the view is read.
		shadowOf(Looper.getMainLooper()).idle();
		View eight = shadowOf(widgets).getViewFor(id);
		assertEquals("word1", ((TextView) eight.findViewById(R.id.search_txt)).getText().toString());
		// The click fires the widget's pending intent, which starts the search page from the
		// application context.
		eight.findViewById(R.id.search_layout).performClick();
		assertEquals(GuideSearchActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
