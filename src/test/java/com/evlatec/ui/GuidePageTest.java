/*
 * Covers the guide page, its copy inside the left page, the search page and the in-app browser.
 * The three grids start from built-in strings, and a daily refresh fetches server groups and saves
 * them through the content provider. Later starts read those rows back. Group and event ids and a
 * refresh timestamp in preferences decide whether a start refreshes and which group a manual
 * refresh asks for next. The helpers read grids through their adapters.
 */
package com.evlatec.ui;

import static com.evlatec.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.b5m.mylauncher.R;
import com.evlatec.provider.MyDatabaseHelper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuidePageTest {

	/**
	 * Content URIs of the three guide tables, used to count saved rows.
	 */
	static final Uri ICONS = MyDatabaseHelper.GuideIconColumn.CONTENT_URI, NETS = MyDatabaseHelper.GuideNetColumn.CONTENT_URI,
			HOTS = MyDatabaseHelper.GuideHotSpotColumn.CONTENT_URI;

	static int rows(Uri uri) {
		// The cursor is closed once counted, so repeated counts leave none open.
		try (Cursor c = context().getContentResolver().query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	static ViewGroup row(Object page, int grid, int i) {
		// Accepts an activity or a fragment's root view, so one helper serves both the guide page
		// and its left-page copy.
		View root = page instanceof Activity ? ((Activity) page).getWindow().getDecorView() : (View) page;
		GridView g = (GridView) root.findViewById(grid);
		// A null convertView makes the adapter build the row from its current data instead of
		// reusing a shown one.
		return (ViewGroup) g.getAdapter().getView(i, null, g);
	}

	/** The name a grid row shows (its last view). */
	static String shown(Object page, int grid, int i) {
		ViewGroup row = row(page, grid, i);
		return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
	}

	static String str(int id) {
		return context().getString(id);
	}

	/**
	 * A refresh timestamp of now marks today's refresh as done, so a new page fetches nothing on
	 * start. Group ids 11 and 21 make the next manual refreshes load 12 and 22.
	 */
	static void skipDailyRefresh(int event) {
		prefs().edit().putLong("guide_refresh_timestamp", System.currentTimeMillis()).putInt("guide_event_id", event)
				.putInt("guide_group_net_id", 11).putInt("guide_group_hotspot_id", 21).commit();
	}

	static void dailyRefresh() {
		// Moving the main looper forward 100 ms lets the delayed start-up refresh fire. The wait
		// ends once hotspot group 21 is stored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(() -> prefs().getInt("guide_group_hotspot_id", -1) == 21);
	}

	static View guideFragment() {
		LeftPageActivity left = Robolectric.buildActivity(LeftPageActivity.class).setup().get();
		// Takes the first pager item of a new left page, the guide fragment, and returns its view.
		return ((FragmentPagerAdapter) ((ViewPager) left.findViewById(R.id.content_view_pager)).getAdapter()).getItem(0).getView();
	}

	@Test
	public void firstStartShowsBuiltInDataThenSavesGetDeskAndALaterStartReadsTheDatabase() {
		GuidePageActivity page = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
		// Before any fetch the grids hold built-in names; indexes are zero-based, so item 7 is the
		// eighth icon.
		assertEquals(str(R.string.icon_name_08), shown(page, R.id.icon_list, 7));
		assertEquals(str(R.string.net_name_12), shown(page, R.id.net_list, 11));
		assertEquals(str(R.string.hotspot_name_02), shown(page, R.id.hotspot_list, 1));
		dailyRefresh();
		assertEquals("JD", shown(page, R.id.icon_list, 4));
		assertEquals("Sina", shown(page, R.id.net_list, 0));
		assertEquals("football", shown(page, R.id.hotspot_list, 1));
		assertEquals(1, prefs().getInt("guide_event_id", -1));
		assertEquals(1, prefs().getInt("guide_group_icon_id", -1));
		assertEquals(11, prefs().getInt("guide_group_net_id", -1));
		// 28 is the total number of rows one daily refresh saves across the three tables.
		assertEquals(28, rows(ICONS) + rows(NETS) + rows(HOTS));

		ContentValues v = new ContentValues();
		v.put("name", "Saved");
		// Renaming a saved row shows that the next start reads the database, since only a database
		// read could show the new name.
		context().getContentResolver().update(NETS, v, "url = ?", new String[] { "http://www.sina.com.cn" });
		GuidePageActivity later = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
		assertEquals("Saved", shown(later, R.id.net_list, 0));
		assertEquals("Baidu", shown(later, R.id.icon_list, 0));
		ImageView icon = (ImageView) row(later, R.id.icon_list, 0).getChildAt(0);
		assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());   // the stand-in's, kept as Base64
		assertEquals("football", shown(later, R.id.hotspot_list, 1));
	}

	@Test
	public void tapsOpenTheBrowserAndCountRefreshLoadsNextGroupsAndAFlingCloses() throws Exception {
		String user = signIn();
		skipDailyRefresh(1);
		GuidePageActivity page = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
		row(page, R.id.icon_list, 0).performClick();
		Intent i = next(page, BrowserActivity.class);
		// 9 is a default missing from the intent, so an absent WEB_TYPE fails the check instead of
		// matching -1 or 0.
		assertEquals(-1, i.getIntExtra("WEB_TYPE", 9));
		assertEquals(str(R.string.icon_url_01), i.getStringExtra("url"));
		row(page, R.id.net_list, 1).performClick();
		assertEquals(str(R.string.net_url_02), next(page, BrowserActivity.class).getStringExtra("url"));
		// Opening a site counts task 5; a hot word counts task 4 and also logs a record with the
		// given fields.
		waitFor(() -> taskNum(user, 5) == 1);
		row(page, R.id.hotspot_list, 2).performClick();
		i = next(page, BrowserActivity.class);
		assertEquals(0, i.getIntExtra("WEB_TYPE", 9));
		assertEquals(str(R.string.hotspot_name_03), i.getStringExtra("SEARCH_CONTENT"));
		waitFor(() -> taskNum(user, 4) == 1);
		waitFor(() -> lastBi("uid", user, "et", "1007", "ei", "3", "li", "3") != null);

		// Each manual refresh moves one group on, 11 to 12 and 21 to 22, and replaces that grid's
		// saved rows. After both, the net and hotspot tables hold 20 rows.
		page.findViewById(R.id.net_refresh).performClick();
		waitFor(() -> prefs().getInt("guide_group_net_id", -1) == 12);
		assertEquals("Taobao", shown(page, R.id.net_list, 0));
		page.findViewById(R.id.hotspot_refresh).performClick();
		waitFor(() -> prefs().getInt("guide_group_hotspot_id", -1) == 22);
		assertEquals("food", shown(page, R.id.hotspot_list, 0));
		assertEquals(20, rows(NETS) + rows(HOTS));

		page.findViewById(R.id.search_bar_layout).performClick();
		next(page, GuideSearchActivity.class);
		// A leftward fling finishes the guide page.
		fling(page, -300, 0);
		assertTrue(page.isFinishing());
	}

	/** Waits for a worker without running the UI thread's queue. */
	static void workerDone(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for at most 1500 tries, about 15 seconds. Sleeping instead of calling
		// waitFor keeps posted UI work queued.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void aRefreshLeavesTheShownGridsToTheUiThread() throws Exception {
		skipDailyRefresh(1);
		GuidePageActivity page = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
		page.findViewById(R.id.net_refresh).performClick();
		workerDone(() -> prefs().getInt("guide_group_net_id", -1) == 12);
		// The worker has already stored the new group, yet the grid still shows the built-in name.
		// So the view change is posted to the UI thread, and waitFor then runs that queue.
		assertEquals(str(R.string.net_name_01), shown(page, R.id.net_list, 0));
		waitFor(() -> "Taobao".equals(shown(page, R.id.net_list, 0)));

		// The same must hold for the fragment copy on the left page.
		View guide = guideFragment();
		guide.findViewById(R.id.hotspot_refresh).performClick();
		workerDone(() -> prefs().getInt("guide_group_hotspot_id", -1) == 22);
		assertEquals(str(R.string.hotspot_name_01), shown(guide, R.id.hotspot_list, 0));
		waitFor(() -> "food".equals(shown(guide, R.id.hotspot_list, 0)));
	}

	@Test
	public void guidePageFragmentOnTheLeftPageRefreshesAndSaves() {
		View guide = guideFragment();
		assertEquals(str(R.string.net_name_01), shown(guide, R.id.net_list, 0));
		dailyRefresh();
		assertEquals("Sina", shown(guide, R.id.net_list, 0));
		guide.findViewById(R.id.hotspot_refresh).performClick();
		waitFor(() -> prefs().getInt("guide_group_hotspot_id", -1) == 22);
		assertEquals("food", shown(guide, R.id.hotspot_list, 0));
		// The refresh made in the fragment was saved, so a new left page shows the fetched hot
		// words and the saved icons.
		View later = guideFragment();
		assertEquals("food", shown(later, R.id.hotspot_list, 0));
		assertEquals("Baidu", shown(later, R.id.icon_list, 0));
		later.findViewById(R.id.search_bar_layout).performClick();
		next((Activity) later.getContext(), GuideSearchActivity.class);
	}

	@Test
	public void searchPageSearchesTypedTextAndHotWordsAndRefreshesThem() throws Exception {
		String user = signIn();
		skipDailyRefresh(1);
		GuideSearchActivity search = Robolectric.buildActivity(GuideSearchActivity.class).setup().get();
		TextView third = (TextView) search.findViewById(R.id.search_txt_03);
		assertEquals(str(R.string.hotspot_name_03), third.getText().toString());
		((EditText) search.findViewById(R.id.search_bar_edit)).setText(" red car ");
		search.findViewById(R.id.search).performClick();
		Intent i = next(search, BrowserActivity.class);
		assertEquals(0, i.getIntExtra("WEB_TYPE", 9));
		assertEquals("red car", i.getStringExtra("SEARCH_CONTENT"));
		third.performClick();
		assertEquals(str(R.string.hotspot_name_03), next(search, BrowserActivity.class).getStringExtra("SEARCH_CONTENT"));
		waitFor(() -> taskNum(user, 4) == 1);

		search.findViewById(R.id.refresh).performClick();
		// The refresh replaces the hot words and stores group 22. A new search page then shows the
		// saved words.
		waitFor(() -> "phones".equals(third.getText().toString()) && prefs().getInt("guide_group_hotspot_id", -1) == 22);
		GuideSearchActivity later = Robolectric.buildActivity(GuideSearchActivity.class).setup().get();
		assertEquals("phones", text(later, R.id.search_txt_03));
	}

	static String loaded(int type, String extra, String value) {
		// Builds a browser with one type and one extra, and returns the URL its WebView last
		// loaded, or null when nothing loaded.
		Intent i = new Intent(context(), BrowserActivity.class).putExtra("WEB_TYPE", type).putExtra(extra, value);
		WebView web = (WebView) Robolectric.buildActivity(BrowserActivity.class, i).setup().get().findViewById(R.id.inside_browser);
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void browserLoadsUrlsAndSearchesButNoOtherSchemes() {
		assertEquals("http://www.qq.com", loaded(-1, "url", "http://www.qq.com"));
		assertEquals("http://www.baidu.com/s?wd=news", loaded(0, "SEARCH_CONTENT", "news"));
		// A file URL is refused, so nothing loads and the result is null.
		assertNull(loaded(-1, "url", "file:///sdcard/a.html"));
	}

	@Test
	public void browserKeepsThePageTheUserWentOnToWhenItResumes() {
		Intent i = new Intent(context(), BrowserActivity.class).putExtra("url", "http://www.qq.com");
		ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class, i).setup();
		WebView web = (WebView) browser.get().findViewById(R.id.inside_browser);
		// Calling the client as a tapped link would, then running a full stop and restart, checks
		// that resuming does not reload the intent's URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.qq.com/news");   // a link tapped
		browser.pause().stop().restart().start().resume();
		assertEquals("http://www.qq.com/news", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void failedGetDeskKeepsWhatIsShownAndSavesNothing() {
		skipDailyRefresh(7);   // a past event: the guide service refuses it
		GuidePageActivity page = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
		page.findViewById(R.id.net_refresh).performClick();
		// The failure toast carries a fixed message, not a resource string.
		waitForToast("get null jsonData");
		// Clearing toasts keeps the first failure from satisfying the second wait.
		ShadowToast.reset();
		GuideSearchActivity search = Robolectric.buildActivity(GuideSearchActivity.class).setup().get();
		search.findViewById(R.id.refresh).performClick();
		waitForToast("get null jsonData");
		assertEquals(str(R.string.net_name_01), shown(page, R.id.net_list, 0));
		assertEquals(str(R.string.hotspot_name_01), text(search, R.id.search_txt_01));
		// Nothing was saved, and the hotspot group id stays at 21.
		assertEquals(0, rows(NETS) + rows(HOTS));
		assertEquals(21, prefs().getInt("guide_group_hotspot_id", -1));
	}
}
