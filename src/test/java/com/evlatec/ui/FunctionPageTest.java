/*
 * Exercises the launcher's left page: the pager holding the function page, its date header and
 * tiles, the app shortcuts and the one-tap wallpaper change. Tiles are clicked directly, and the
 * intents they start are read from the activity's shadow. Wallpaper loading is awaited with
 * waitFor because it finishes asynchronously.
 */
package com.evlatec.ui;

import static com.evlatec.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.b5m.mylauncher.Launcher;
import com.b5m.mylauncher.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FunctionPageTest {

	/**
	 * Builds and sets up a new left page on each call.
	 */
	static LeftPageActivity leftPage() {
		return Robolectric.buildActivity(LeftPageActivity.class).setup().get();
	}

	@Test
	public void leftwardFlingClosesTheLeftPageFromTheFunctionPageOnly() {
		LeftPageActivity left = leftPage();
		ViewPager pager = (ViewPager) left.findViewById(R.id.content_view_pager);
		// Item 0 is another page, so a leftward fling there must not close anything; only on item
		// 1, the function page, does it finish.
		pager.setCurrentItem(0);
		fling(left, -300, 0);
		assertFalse(left.isFinishing());
		pager.setCurrentItem(1);
		fling(left, -300, 0);
		assertTrue(left.isFinishing());
	}

	@Test
	public void showsTodayAndItsTilesOpenTheirPagesAndTheCalendarTileOpensTheCalendarAndClosesHome() {
		// A live launcher lets the test see the calendar tile finish it.
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		LeftPageActivity left = leftPage();
		// The header uses the GMT+8 calendar. Calendar.MONTH is zero-based, so it indexes
		// month_of_year directly; March, for example, gives 2.
		Calendar today = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
		assertEquals(context().getResources().getStringArray(R.array.month_of_year)[today.get(Calendar.MONTH)], text(left, R.id.month_txt));
		assertEquals("" + today.get(Calendar.DATE), text(left, R.id.date_txt));
		int[] tiles = { R.id.wallpaper_market_layout, R.id.switch_layout, R.id.search_layout, R.id.memory_clean_layout,
				R.id.task_layout, R.id.desk_setting_layout };
		Class<?>[] pages = { WallPaperMarketActivity.class, SwitchActivity.class, GuideSearchActivity.class,
				CleanMemoryActivity.class, TaskActivity.class, DeskSettingActivity.class };
		// Tiles and pages are matched by index, so both arrays must keep the same order.
		for (int i = 0; i < tiles.length; i++) {
			left.findViewById(tiles[i]).performClick();
			next(left, pages[i]);
		}
		left.findViewById(R.id.calendar_layout).performClick();
		assertEquals(new ComponentName("com.android.calendar", "com.android.calendar.LaunchActivity"),
				shadowOf(left).getNextStartedActivity().getComponent());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void appTilesStartTheInstalledAppOrOpenItsDownload() {
		ResolveInfo main = new ResolveInfo();   // com.b5mandroid is installed
		main.activityInfo = new ActivityInfo();
		main.activityInfo.packageName = "com.b5mandroid";
		main.activityInfo.name = "com.b5mandroid.Main";
		// Registering a launcher activity for the package makes that shortcut start it. The other
		// shortcut's package has none, so its tap falls back to a download view intent.
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.b5mandroid"), main);
		LeftPageActivity left = leftPage();
		left.findViewById(R.id.b5m_layout).performClick();
		assertEquals("com.b5mandroid.Main", shadowOf(left).getNextStartedActivity().getComponent().getClassName());
		left.findViewById(R.id.bhp_layout).performClick();
		Intent download = shadowOf(left).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://dl.shop.example/mobile/apk/korea_guanwang.apk", download.getDataString());
	}

	@Test
	public void wallpaperTileSetsTheNextWallpaperWithItsPreviewAndCountsIt() throws Exception {
		String user = signIn();
		LeftPageActivity left = leftPage();
		View cover = left.findViewById(R.id.preview_cover), preview = left.findViewById(R.id.preview_img);
		left.findViewById(R.id.wallpaper_layout).performClick();
		// The cover shows while the next wallpaper loads and hides once its preview is set.
		assertEquals(View.VISIBLE, cover.getVisibility());
		waitFor(() -> preview.getBackground() != null);
		assertEquals(View.GONE, cover.getVisibility());
		assertTrue(prefs().getString("wallpaper_single_url", "").endsWith("/img/wallpaper/1.png"));
		// The image is applied as the system wallpaper as well as shown in the preview.
		assertEquals(120, shadowOf(WallpaperManager.getInstance(left)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
		// Each change is counted against task 6 for the signed-in user. A second tap moves to the
		// next image and raises the count to 2.
		waitFor(() -> taskNum(user, 6) == 1);
		left.findViewById(R.id.wallpaper_layout).performClick();
		waitFor(() -> prefs().getString("wallpaper_single_url", "").endsWith("/img/wallpaper/2.png"));
		waitFor(() -> taskNum(user, 6) == 2);

		prefs().edit().putString("wallpaper_single_url", "not a url").commit();   // a request that cannot be sent
		left.findViewById(R.id.wallpaper_layout).performClick();
		// An unsendable saved URL ends in the failure toast, and the cover must still be hidden
		// afterwards.
		waitForToast(R.string.get_data_fail);
		assertEquals(View.GONE, cover.getVisibility());
	}
}
