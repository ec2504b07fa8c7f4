/*
 * Robolectric tests that sign in with the shared helpers, build TaskActivity and
 * TaskDailyActivity, click their views and wait for text, toasts and the per-user task counters
 * read through taskNum. Requests are prepared with stub before the activity that loads them is
 * built, because loading starts at setup. Each daily row shows "Name (done/goal)", and its button
 * reads the get string once the goal is reached. Claiming toasts success and hides the button.
 * After another page raises a counter, the tests pause and resume the daily page before they
 * expect the new count in its title.
 */
package com.evlatec.ui;

import static com.evlatec.AppTestSupport.click;
import static com.evlatec.AppTestSupport.context;
import static com.evlatec.AppTestSupport.lastBi;
import static com.evlatec.AppTestSupport.next;
import static com.evlatec.AppTestSupport.prefs;
import static com.evlatec.AppTestSupport.signIn;
import static com.evlatec.AppTestSupport.startNext;
import static com.evlatec.AppTestSupport.stub;
import static com.evlatec.AppTestSupport.taskNum;
import static com.evlatec.AppTestSupport.text;
import static com.evlatec.AppTestSupport.waitFor;
import static com.evlatec.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.b5m.mylauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** My tasks, daily tasks and the one-tap wallpaper task against the task and points stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

	@Test
	public void taskPageShowsPointsAndAvatarAndOpensDailyTasks() throws Exception {
		String user = signIn();
		// Both task requests must be stubbed before setup(), since the page asks for them while it
		// is being built. Only after that can the points field be expected to read 10.
		stub("/api/task?action=activateBhpAdd&userId=" + user);
		stub("/api/task?action=activateBhp&userId=" + user);
		TaskActivity task = Robolectric.buildActivity(TaskActivity.class).setup().get();
		// The points text and the avatar bitmap are polled together, so the test goes on only when
		// both have been filled in.
		waitFor(() -> "10".equals(text(task, R.id.bangzuan))
				&& task.findViewById(R.id.user_pic).getBackground() instanceof BitmapDrawable);
		// The name shown is the account that signIn left in preferences, not a value the page
		// fetched.
		assertEquals(prefs().getString("account", ""), text(task, R.id.user_name));
		click(task, R.id.dailytask_layout);
		next(task, TaskDailyActivity.class);
		// Tapping the name opens LoginActivity even for a signed-in user.
		click(task, R.id.user_name);
		next(task, LoginActivity.class);
		// Two events with et 1007 must be recorded for this user: one with an empty ei and one
		// whose ei is the login_register_model string.
		waitFor(() -> lastBi("uid", user, "et", "1007", "ei", "") != null
				&& lastBi("uid", user, "et", "1007", "ei", context().getString(R.string.login_register_model)) != null);
	}

	@Test
	public void searchTaskIsClaimedAfterThreeSearchesAndAddsItsReward() throws Exception {
		String user = signIn();
		ActivityController<TaskDailyActivity> controller = Robolectric.buildActivity(TaskDailyActivity.class).setup();
		TaskDailyActivity daily = controller.get();
		// The page counts as loaded once its set button shows the get string.
		waitForInfo(daily);
		click(daily, R.id.search);
		GuideSearchActivity search = startNext(daily, GuideSearchActivity.class);
		// Three taps on the same search word make three searches, which fills the search task's
		// counter (task 4) to its goal of 3.
		for (int i = 0; i < 3; i++) {
			click(search, R.id.search_txt_01);
		}
		waitFor(() -> taskNum(user, 4) == 3);
		// The daily page shows the new count only after this pause and resume.
		controller.pause().resume();
		waitFor(() -> "Search (3/3)".equals(text(daily, R.id.search_title)));
		assertEquals(context().getString(R.string.get), text(daily, R.id.search));
		click(daily, R.id.search);
		waitForToast(R.string.get_bangzuan_success);
		// A claimed task hides its button, so it cannot be claimed twice from this page.
		assertEquals(View.GONE, daily.findViewById(R.id.search).getVisibility());
		click(daily, R.id.back);
		TaskActivity task = startNext(daily, TaskActivity.class);
		waitFor(() -> "10".equals(text(task, R.id.bangzuan)));
	}

	@Test
	public void wallpaperTaskSetsTheWallpaperAfterTheLastAndCountsIt() throws Exception {
		String user = signIn();
		ActivityController<TaskDailyActivity> controller = Robolectric.buildActivity(TaskDailyActivity.class).setup();
		TaskDailyActivity daily = controller.get();
		waitForInfo(daily);
		WallpaperManager wallpapers = WallpaperManager.getInstance(context());
		// Each pass opens WallPaperActivity, which sets the next wallpaper and finishes by itself.
		// Pass i is expected to have used image i.png (1.png, then 2.png), a 120-pixel-wide
		// bitmap, and to leave task 6's counter at i.
		for (int i = 1; i <= 2; i++) {
			click(daily, R.id.wallpaper);
			WallPaperActivity page = startNext(daily, WallPaperActivity.class);
			waitFor(page::isFinishing);
			assertTrue(prefs().getString("wallpaper_single_url", "").endsWith("/wallpaper/" + i + ".png"));
			assertEquals(120, shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
			// The lambda needs an effectively final copy of the loop counter.
			final int n = i;
			waitFor(() -> taskNum(user, 6) == n);
		}
		controller.pause().resume();
		// Two of three changes leave the wallpaper task short of its goal, so the title reads 2/3
		// and nothing can be claimed.
		waitFor(() -> "Change wallpaper (2/3)".equals(text(daily, R.id.wallpaper_title)));
	}

	@Test
	public void signedOutOrWithoutAnAnswerTaskPagesGoBack() {
		// No signIn here, so the task page refuses to open the daily tasks and starts no activity.
		TaskActivity task = Robolectric.buildActivity(TaskActivity.class).setup().get();
		click(task, R.id.dailytask_layout);
		waitForToast(R.string.not_login);
		assertNull(shadowOf(task).getNextStartedActivity());
		TaskDailyActivity daily = Robolectric.buildActivity(TaskDailyActivity.class).setup().get();
		// Built without a user, the daily page shows the server's reason, finishes and returns to
		// TaskActivity.
		waitForToast("unknown user, please log in");
		assertTrue(daily.isFinishing());
		next(daily, TaskActivity.class);

		// values no request url can carry: the requests get no answer
		prefs().edit().putString("userId", "no such id").putString("wallpaper_single_url", "no such url").commit();
		TaskDailyActivity failed = Robolectric.buildActivity(TaskDailyActivity.class).setup().get();
		// With an unusable user id the daily page reports get_task_data_fail and leaves. With an
		// unusable stored URL the wallpaper page reports get_data_fail and leaves too.
		waitForToast(R.string.get_task_data_fail);
		assertTrue(failed.isFinishing());
		next(failed, TaskActivity.class);
		WallPaperActivity wallpaper = Robolectric.buildActivity(WallPaperActivity.class).setup().get();
		waitForToast(R.string.get_data_fail);
		assertTrue(wallpaper.isFinishing());
	}

	@Test
	public void beforeTheGoalTasksOpenTheirPagesAndAClaimTooLateShowsTheReason() throws Exception {
		String user = signIn();
		// A HOME resolve in the package "android" makes the home query answer something other than
		// this app. In this test the set task is therefore not done (task 1 stays 0) and its
		// button opens the home intent.
		ResolveInfo chooser = new ResolveInfo();
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "android";
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(home, chooser);
		// One sWordAdd request puts the search task at 1/3 when the page loads.
		stub("/api/task?action=sWordAdd&userId=" + user);
		TaskDailyActivity daily = Robolectric.buildActivity(TaskDailyActivity.class).setup().get();
		waitFor(() -> "Search (1/3)".equals(text(daily, R.id.search_title)));
		int[] buttons = {R.id.search, R.id.net, R.id.wallpaper, R.id.b5m, R.id.bhp, R.id.set};
		String[] opens = {GuideSearchActivity.class.getName(), GuidePageActivity.class.getName(), WallPaperActivity.class.getName(),
				"http://dl.launcher.example/app/shop.apk", "http://dl.launcher.example/mobile/apk/korea_guanwang.apk",
				Intent.CATEGORY_HOME};
		// Every row is still below its goal here, so each tap opens its page instead of claiming.
		for (int i = 0; i < buttons.length; i++) {
			click(daily, buttons[i]);
			Intent intent = shadowOf(daily).getNextStartedActivity();
			// The target is the component's class name, else the data URI for download rows, else
			// the first category. The set row has neither a component nor data, so it yields
			// CATEGORY_HOME.
			String target = intent.getComponent() != null ? intent.getComponent().getClassName()
					: intent.getData() != null ? intent.getData().toString() : intent.getCategories().iterator().next();
			assertEquals(opens[i], target);
		}
		assertEquals(0, taskNum(user, 1));

		// Three intoNavigationAdd requests bring the open-sites task to 3/3 before the two pages
		// load.
		for (int i = 0; i < 3; i++) {
			stub("/api/task?action=intoNavigationAdd&userId=" + user);
		}
		// Both pages load while the reward is unclaimed, so each shows the get button.
		TaskDailyActivity first = Robolectric.buildActivity(TaskDailyActivity.class).setup().get();
		TaskDailyActivity second = Robolectric.buildActivity(TaskDailyActivity.class).setup().get();
		waitFor(() -> "Open sites (3/3)".equals(text(first, R.id.net_title)) && "Open sites (3/3)".equals(text(second, R.id.net_title)));
		click(first, R.id.net);
		waitForToast(R.string.get_bangzuan_success);
		// The second claim reaches the server after the first one succeeded. Its reason is shown
		// as a toast, and the button stays visible.
		click(second, R.id.net);
		waitForToast("reward already claimed today");
		assertEquals(View.VISIBLE, second.findViewById(R.id.net).getVisibility());
	}

	@Test
	public void setClaimsWhenThisAppIsTheDefaultHome() throws Exception {
		String user = signIn();   // Robolectric resolves HOME to this app's Launcher: the default home
		TaskDailyActivity daily = Robolectric.buildActivity(TaskDailyActivity.class).setup().get();
		// Here the set row reaches its goal without any stubbed request, and task 1 is counted as
		// 1.
		waitFor(() -> context().getString(R.string.get).equals(text(daily, R.id.set)));
		waitFor(() -> taskNum(user, 1) == 1);
		click(daily, R.id.set);
		waitForToast(R.string.get_bangzuan_success);
		// Claiming set hides the whole setting row, not just its button.
		assertEquals(View.GONE, daily.findViewById(R.id.daily_setting_layout).getVisibility());
	}

	/**
	 * Ready means the set button shows the get string. That holds only when this app is the
	 * default home, as in setClaimsWhenThisAppIsTheDefaultHome.
	 */
	private static void waitForInfo(TaskDailyActivity daily) {
		waitFor(() -> context().getString(R.string.get).equals(text(daily, R.id.set)));
	}
}
