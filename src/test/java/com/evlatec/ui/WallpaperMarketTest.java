/*
 * Robolectric tests of the wallpaper market, which is opened through
 * WallPaperMarketActivityPreload; the preload finishes and starts WallPaperMarketActivity. The
 * market's tabs are fragments whose grids show 20 items first. They fetch the next page when the
 * last row is bound, while the loaded count is below the total. Tapping an image opens a sheet
 * (cover) with apply and download_and_apply. Downloads are saved under wozhuo/wallpaper in
 * external storage, and the local tab offers a picked image, the next wallpaper and the downloaded
 * list. The rank and newest page counters are static, so each test resets them in openMarket
 * before the market is built.
 */
package com.evlatec.ui;

import static com.evlatec.AppTestSupport.click;
import static com.evlatec.AppTestSupport.next;
import static com.evlatec.AppTestSupport.prefs;
import static com.evlatec.AppTestSupport.startNext;
import static com.evlatec.AppTestSupport.text;
import static com.evlatec.AppTestSupport.waitFor;
import static com.evlatec.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.b5m.mylauncher.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperMarketTest {

	/**
	 * The market built by openMarket, which every test works on.
	 */
	WallPaperMarketActivity market;
	/**
	 * The download folder. Tests assert it does not exist when nothing should have been saved, so
	 * it is created only by a save.
	 */
	File saved;

	@Before
	public void openMarket() {
		// a fresh process: the tabs' page counters start at 0
		WallPaperRankFragment.mTotalRank = WallPaperRankFragment.mLoadedRank = 0;
		WallPaperNewestFragment.mTotalNewest = WallPaperNewestFragment.mLoadedNewest = 0;
		WallPaperMarketActivityPreload preload = Robolectric.buildActivity(WallPaperMarketActivityPreload.class).setup().get();
		// The preload page must finish by itself after starting the market.
		assertTrue(preload.isFinishing());
		market = startNext(preload, WallPaperMarketActivity.class);
		saved = new File(Environment.getExternalStorageDirectory(), "wozhuo/wallpaper");
	}

	private AbsListView grid(Fragment fragment) {
		// A tab's fragment creates its view later than the market, so the grid can be looked up
		// only once that view exists.
		waitFor(() -> fragment.getView() != null);
		return (AbsListView) fragment.getView().findViewById(R.id.wallpaper_list);
	}

	private AbsListView detail() {
		return (AbsListView) market.findViewById(R.id.detail_list);
	}

	/** Binds one row as the list would when it comes into view. */
	private static View bind(AbsListView list, int position) {
		// A null convertView makes a new row on every call. Binding the last position is what
		// makes a grid ask for its next page.
		return list.getAdapter().getView(position, null, list);
	}

	private void search(String keyword) {
		// The search tab must be opened first, or the edit box and button are not shown.
		click(market, R.id.search_tab_layout);
		((TextView) market.findViewById(R.id.search_edit)).setText(keyword);
		click(market, R.id.search_btn);
	}

	private void openSheet() {
		// "dog" matches three wallpapers. The first image is tapped, and the sheet is ready once
		// the cover is shown.
		search("dog");
		waitFor(() -> detail().getCount() == 3);
		bind(detail(), 0).findViewById(R.id.img).performClick();
		waitFor(() -> market.findViewById(R.id.cover).isShown());
	}

	private Bitmap wallpaper() {
		// The bitmap last set as the system wallpaper, or null while none has been set.
		return shadowOf(WallpaperManager.getInstance(market)).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	private static int resId(Drawable d) {
		// The drawable resource a drawable was made from, so icons can be compared by resource id.
		return shadowOf(d).getCreatedFromResId();
	}

	private static File png(File dir, String name) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The file is always a 30 by 50 PNG, whatever its name says. Tests recognise it as the
			// wallpaper by its width of 30.
			Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private View local(int id) {
		// The local tab is clicked on every call so that the view belongs to the tab currently
		// shown.
		click(market, R.id.local_tab_layout);
		waitFor(() -> market.mLocalFragment.getView() != null);
		return market.mLocalFragment.getView().findViewById(id);
	}

	@Test
	public void categoryOpensDetailGridAndLoadsSecondPage() {
		AbsListView categories = grid(market.mCategoryFragment);
		waitFor(() -> categories.getCount() == 3);
		// Binding row 0 fills it in the way the grid would when it comes into view.
		View nature = bind(categories, 0);
		assertEquals("Nature", ((TextView) nature.findViewById(R.id.txt)).getText().toString());
		assertTrue(nature.findViewById(R.id.img).getBackground() instanceof BitmapDrawable);
		nature.findViewById(R.id.img).performClick();
		// A category opens with 20 of its items. Binding item 19 loads 5 more, for 25.
		waitFor(() -> detail().getCount() == 20);
		bind(detail(), 19);
		waitFor(() -> detail().getCount() == 25);
	}

	@Test
	public void rankLoadsNextPageWhileTotalExceedsLoaded() {
		AbsListView rank = grid(market.mRankFragment);
		waitFor(() -> rank.getCount() == 20);
		bind(rank, 19);
		// The rank has more than 20 items, so binding the last row fetches 17 more, for 37.
		waitFor(() -> rank.getCount() == 37);
	}

	@Test
	public void keywordSearchOpensMatchesOnTheWallpaperTab() {
		search("cat");
		waitFor(() -> detail().getCount() == 3);
		// A search that finds matches hides the search layout and shows them in the detail grid.
		waitFor(() -> !market.findViewById(R.id.search_layout).isShown());
		assertTrue(detail().isShown());
	}

	@Test
	public void downloadAndApplySetsWallpaperAndSavesFile() {
		openSheet();
		click(market, R.id.download_and_apply);
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(".jpg is saved"));
		// The saved file is the only one in the folder, so earlier runs must leave nothing there.
		assertEquals(1, saved.listFiles().length);
		waitFor(() -> wallpaper() != null);
	}

	@Test
	public void localTabSetsPickedImage() throws Exception {
		local(R.id.area_01).performClick();
		// Tapping the first area asks for an image with ACTION_GET_CONTENT and waits for the
		// result.
		Intent pick = shadowOf(market).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File img = png(market.getCacheDir(), "pick.png");
		shadowOf(market).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
		waitForToast(R.string.set_wallpaper_success);
		// A width of 30 shows that the picked file, not a downloaded wallpaper, was applied.
		assertEquals(30, wallpaper().getWidth());
	}

	@Test
	public void downloadedWallpaperIsAppliedAndDeleted() throws Exception {
		// The list shows file names as they are, including this timestamp-like name.
		File file = png(saved, "2020-01-01-10:00:00.jpg");
		local(R.id.area_03).performClick();
		WallPaperDownloadedActivity downloaded = startNext(market, WallPaperDownloadedActivity.class);
		AbsListView list = (AbsListView) downloaded.findViewById(R.id.list);
		waitFor(() -> list.getCount() == 1);
		View row = bind(list, 0);
		assertEquals(file.getName(), ((TextView) row.findViewById(R.id.txt)).getText().toString());
		row.findViewById(R.id.item_layout).performClick();
		waitFor(() -> downloaded.findViewById(R.id.preview_layout).isShown());
		click(downloaded, R.id.apply);
		waitForToast(R.string.set_wallpaper_success);
		assertEquals(30, shadowOf(WallpaperManager.getInstance(downloaded)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
		// Applying closes the preview.
		assertFalse(downloaded.findViewById(R.id.preview_layout).isShown());

		// The row must be tapped again because the preview closed after apply.
		bind(list, 0).findViewById(R.id.item_layout).performClick();
		waitFor(() -> downloaded.findViewById(R.id.preview_layout).isShown());
		click(downloaded, R.id.delete);
		waitForToast(R.string.delete_success);
		// Deleting removes the file and its row at once, leaving an empty list.
		assertFalse(file.exists());
		assertEquals(0, list.getCount());
	}

	@Test
	public void detailGridSheetAndBackKey() {
		openSheet();
		// Tapping the cover closes the sheet while keeping the grid.
		click(market, R.id.cover);
		waitFor(() -> !market.findViewById(R.id.cover).isShown());
		bind(detail(), 1).findViewById(R.id.img).performClick();
		waitFor(() -> market.findViewById(R.id.cover).isShown());
		// The back key closes the sheet first. It leaves the grid shown until it is pressed again.
		market.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> !market.findViewById(R.id.cover).isShown());
		assertTrue(detail().isShown());
		// the back key then closes and empties the grid, and so does the back button
		market.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(detail().isShown());
		assertEquals(0, detail().getCount());
		search("e");   // 33 names: a keyword's grid pages too
		waitFor(() -> detail().getCount() == 20);
		bind(detail(), 19);
		// 20 plus a second page of 13 makes the 33 matches.
		waitFor(() -> detail().getCount() == 33);
		click(market, R.id.back);
		assertFalse(detail().isShown());
		assertEquals(0, detail().getCount());

		// apply sets the wallpaper without saving it; an image the store no longer has is reported
		openSheet();
		click(market, R.id.apply);
		waitFor(() -> wallpaper() != null);
		// The folder does not exist afterwards, because apply saves nothing.
		assertFalse(saved.exists());
		// Changing the URL in mDetailList takes effect on the next bind, because the row reads its
		// URL from this list.
		market.mDetailList.get(1).url = "http://img.launcher.example/img/wallpaper/999.png";
		bind(detail(), 1).findViewById(R.id.img).performClick();
		waitFor(() -> market.findViewById(R.id.cover).isShown());
		click(market, R.id.apply);
		waitForToast(R.string.get_pic_fail);
		// download and apply of it saves nothing and says so
		bind(detail(), 1).findViewById(R.id.img).performClick();
		waitFor(() -> market.findViewById(R.id.cover).isShown());
		click(market, R.id.download_and_apply);
		waitFor(() -> ShadowToast.showedToast("download fail"));
		assertFalse(saved.exists());
	}

	@Test
	public void searchWordsRefreshTapAndNoMatch() {
		click(market, R.id.search_tab_layout);
		AbsListView words = (AbsListView) market.findViewById(R.id.search_type_list);
		List<String> shown = new ArrayList<String>(market.mSearchTypeList);
		// The search tab always shows 15 words. refresh_btn replaces them with a different set of
		// the same size.
		assertEquals(15, words.getCount());
		click(market, R.id.refresh_btn);
		assertEquals(15, words.getCount());
		assertNotEquals(shown, market.mSearchTypeList);
		// The grid is bound to mSearchTypeList itself, so row 4 shows its entry 4.
		assertEquals(market.mSearchTypeList.get(4), ((TextView) bind(words, 4).findViewById(R.id.txt)).getText().toString());

		search("nothing-like-this");
		// A keyword with no match reports get_data_fail, fills nothing and keeps the search layout
		// open.
		waitForToast(R.string.get_data_fail);
		assertEquals(0, detail().getCount());
		assertTrue(market.findViewById(R.id.search_layout).isShown());

		search("Black Cat");   // typed with a space: the keyword goes out encoded
		waitFor(() -> detail().getCount() == 1);
		// Closing the grid with back, then reopening the search tab, gives a fresh word list to
		// tap.
		click(market, R.id.back);
		click(market, R.id.search_tab_layout);
		market.mSearchTypeList.set(0, "snow");   // as if drawn from wallpaper_type
		bind(words, 0).findViewById(R.id.txt).performClick();
		// Tapping a word searches it as if typed: "snow" finds two.
		waitFor(() -> detail().getCount() == 2);
		waitFor(() -> !market.findViewById(R.id.search_layout).isShown());
	}

	@Test
	public void settingsWifiOnlyLoginAndSuggestion() throws Exception {
		Context app = market.getApplicationContext();
		// An account must be stored before the resume at the end, which shows it as the user name.
		prefs().edit().putString("account", "13800000000").commit();
		click(market, R.id.setting_tab_layout);
		click(market, R.id.setting_detail_layout);
		ImageView wifiIcon = (ImageView) market.findViewById(R.id.wifi_switch);
		click(market, R.id.wifi_switch_layout);
		// The switch stores wifi_only_enable and swaps its icon to the on drawable.
		assertTrue(prefs().getBoolean("wifi_only_enable", false));
		assertEquals(R.drawable.default_setting_on, resId(wifiIcon.getDrawable()));

		// without Wi-Fi nothing is downloaded and the sheet stays; with Wi-Fi the same tap saves
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		openSheet();
		click(market, R.id.download_and_apply);
		// With Wi-Fi only on and Wi-Fi off, the toast appears as soon as the button is tapped.
		assertEquals(market.getString(R.string.wifi_only_is_on), ShadowToast.getTextOfLatestToast());
		// The sleep and idle let any delayed work run before the test asserts that nothing was
		// saved or set.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(saved.exists());
		assertNull(wallpaper());
		assertTrue(market.findViewById(R.id.cover).isShown());
		wifi.setWifiEnabled(true);
		click(market, R.id.download_and_apply);
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(".jpg is saved"));

		// The settings tab is reopened so the switch can be turned off again.
		click(market, R.id.setting_tab_layout);
		click(market, R.id.wifi_switch_layout);
		assertFalse(prefs().getBoolean("wifi_only_enable", true));
		assertEquals(R.drawable.default_setting_off, resId(wifiIcon.getDrawable()));

		click(market, R.id.suggest_layout);
		next(market, DeskSuggestActivity.class);
		click(market, R.id.user_pic);
		next(market, LoginActivity.class);
		click(market, R.id.user_name);
		next(market, LoginActivity.class);
		// onResume reads the stored account again and shows it as the user name.
		market.onResume();
		assertEquals("13800000000", text(market, R.id.user_name));
	}

	@Test
	public void marketIsBuiltAgainAfterRotation() {
		ActivityController<WallPaperMarketActivity> rotated = Robolectric.buildActivity(WallPaperMarketActivity.class).setup();
		waitFor(() -> grid(rotated.get().mCategoryFragment).getCount() == 3);
		// recreate builds a new activity; its category grid must load its 3 items again.
		rotated.recreate();
		waitFor(() -> grid(rotated.get().mCategoryFragment).getCount() == 3);
	}

	@Test
	public void rankBadgesAndNewestPaging() {
		AbsListView rank = grid(market.mRankFragment);
		waitFor(() -> rank.getCount() == 20);
		// Badges use rank_01 to rank_03 for the first three rows. From row 4 on, the badge has no
		// background.
		assertEquals(R.drawable.rank_01, resId(bind(rank, 0).findViewById(R.id.rank_img).getBackground()));
		assertEquals(R.drawable.rank_03, resId(bind(rank, 2).findViewById(R.id.rank_img).getBackground()));
		assertNull(bind(rank, 3).findViewById(R.id.rank_img).getBackground());

		click(market, R.id.newest_tab_layout);
		AbsListView newest = grid(market.mNewestFragment);
		waitFor(() -> newest.getCount() == 20);
		bind(newest, 19);
		waitFor(() -> newest.getCount() == 37);
		// The newest tab's static counter follows the rows loaded: 20 then 17 more, for 37.
		assertEquals(37, WallPaperNewestFragment.mLoadedNewest);
	}

	@Test
	public void localTabNextWallpaperAndDownloadedList() throws Exception {
		local(R.id.area_03).performClick();
		// With no downloads the third area shows a toast and starts no activity.
		waitForToast(R.string.wallpaper_downloaded_null);
		assertNull(shadowOf(market).getNextStartedActivity());

		// The second area sets the next wallpaper (120 wide), shows it in the preview and stores
		// its URL.
		local(R.id.area_02).performClick();
		ImageView preview = (ImageView) market.mLocalFragment.getView().findViewById(R.id.preview_img);
		waitFor(() -> preview.getBackground() instanceof BitmapDrawable);
		assertEquals(120, wallpaper().getWidth());
		String first = prefs().getString("wallpaper_single_url", "");
		// A second tap moves on to another wallpaper, so the stored URL changes.
		local(R.id.area_02).performClick();
		waitFor(() -> !first.equals(prefs().getString("wallpaper_single_url", "")));

		// the downloaded list: the back key hides the preview first
		png(saved, "saved.jpg");
		local(R.id.area_03).performClick();
		WallPaperDownloadedActivity downloaded = startNext(market, WallPaperDownloadedActivity.class);
		AbsListView list = (AbsListView) downloaded.findViewById(R.id.list);
		waitFor(() -> list.getCount() == 1);
		bind(list, 0).findViewById(R.id.item_layout).performClick();
		waitFor(() -> downloaded.findViewById(R.id.preview_layout).isShown());
		// While the preview is open, the back key only hides it and the page stays open.
		downloaded.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(downloaded.findViewById(R.id.preview_layout).isShown());
		assertFalse(downloaded.isFinishing());
	}
}
