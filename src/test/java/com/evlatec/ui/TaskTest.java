package com.evlatec.ui;

import static com.evlatec.AppTestSupport.click;
import static com.evlatec.AppTestSupport.context;
import static com.evlatec.AppTestSupport.outbox;
import static com.evlatec.AppTestSupport.startNext;
import static com.evlatec.AppTestSupport.waitFor;
import static com.evlatec.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import com.b5m.mylauncher.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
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
		stub("action=activateBhpAdd&userId=" + user);
		stub("action=activateBhp&userId=" + user);
		TaskActivity task = Robolectric.buildActivity(TaskActivity.class).setup().get();
		waitFor(() -> "10".equals(text(task, R.id.bangzuan))
				&& task.findViewById(R.id.user_pic).getBackground() instanceof BitmapDrawable);
		assertEquals(prefs().getString("account", ""), text(task, R.id.user_name));
		click(task, R.id.dailytask_layout);
		assertEquals(TaskDailyActivity.class.getName(), next(task).getComponent().getClassName());
		click(task, R.id.user_name);
		assertEquals(LoginActivity.class.getName(), next(task).getComponent().getClassName());
		waitFor(() -> bi(user, "1007", "") && bi(user, "1007", context().getString(R.string.login_register_model)));
	}

	@Test
	public void searchTaskIsClaimedAfterThreeSearchesAndAddsItsReward() throws Exception {
		String user = signIn();
		ActivityController<TaskDailyActivity> controller = Robolectric.buildActivity(TaskDailyActivity.class).setup();
		TaskDailyActivity daily = controller.get();
		waitForInfo(daily);
		click(daily, R.id.search);
		GuideSearchActivity search = startNext(daily, GuideSearchActivity.class);
		for (int i = 0; i < 3; i++) {
			click(search, R.id.search_txt_01);
		}
		waitFor(() -> num(user, 4) == 3);
		controller.pause().resume();
		waitFor(() -> "Search (3/3)".equals(text(daily, R.id.search_title)));
		assertEquals(context().getString(R.string.get), text(daily, R.id.search));
		click(daily, R.id.search);
		waitForToast(R.string.get_bangzuan_success);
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
		for (int i = 1; i <= 2; i++) {
			click(daily, R.id.wallpaper);
			WallPaperActivity page = startNext(daily, WallPaperActivity.class);
			waitFor(page::isFinishing);
			assertTrue(prefs().getString("wallpaper_single_url", "").endsWith("/wallpaper/" + i + ".png"));
			assertEquals(120, shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
			final int n = i;
			waitFor(() -> num(user, 6) == n);
		}
		controller.pause().resume();
		waitFor(() -> "Change wallpaper (2/3)".equals(text(daily, R.id.wallpaper_title)));
	}

	@Test
	public void signedOutOrWithoutAnAnswerTaskPagesGoBack() {
		TaskActivity task = Robolectric.buildActivity(TaskActivity.class).setup().get();
		click(task, R.id.dailytask_layout);
		waitForToast(R.string.not_login);
		assertNull(next(task));
		TaskDailyActivity daily = Robolectric.buildActivity(TaskDailyActivity.class).setup().get();
		waitForToast("unknown user, please log in");
		assertTrue(daily.isFinishing());
		assertEquals(TaskActivity.class.getName(), next(daily).getComponent().getClassName());

		// values no request url can carry: the requests get no answer
		prefs().edit().putString("userId", "no such id").putString("wallpaper_single_url", "no such url").commit();
		TaskDailyActivity failed = Robolectric.buildActivity(TaskDailyActivity.class).setup().get();
		waitForToast(R.string.get_task_data_fail);
		assertTrue(failed.isFinishing());
		assertEquals(TaskActivity.class.getName(), next(failed).getComponent().getClassName());
		WallPaperActivity wallpaper = Robolectric.buildActivity(WallPaperActivity.class).setup().get();
		waitForToast(R.string.get_data_fail);
		assertTrue(wallpaper.isFinishing());
	}

	@Test
	public void beforeTheGoalTasksOpenTheirPagesAndAClaimTooLateShowsTheReason() throws Exception {
		String user = signIn();
		ResolveInfo chooser = new ResolveInfo();
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "android";
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(home, chooser);
		stub("action=sWordAdd&userId=" + user);
		TaskDailyActivity daily = Robolectric.buildActivity(TaskDailyActivity.class).setup().get();
		waitFor(() -> "Search (1/3)".equals(text(daily, R.id.search_title)));
		int[] buttons = {R.id.search, R.id.net, R.id.wallpaper, R.id.b5m, R.id.bhp, R.id.set};
		String[] opens = {GuideSearchActivity.class.getName(), GuidePageActivity.class.getName(), WallPaperActivity.class.getName(),
				"http://dl.launcher.example/app/shop.apk", "http://dl.launcher.example/mobile/apk/korea_guanwang.apk",
				Intent.CATEGORY_HOME};
		for (int i = 0; i < buttons.length; i++) {
			click(daily, buttons[i]);
			Intent intent = next(daily);
			String target = intent.getComponent() != null ? intent.getComponent().getClassName()
					: intent.getData() != null ? intent.getData().toString() : intent.getCategories().iterator().next();
			assertEquals(opens[i], target);
		}
		assertEquals(0, num(user, 1));

		for (int i = 0; i < 3; i++) {
			stub("action=intoNavigationAdd&userId=" + user);
		}
		TaskDailyActivity first = Robolectric.buildActivity(TaskDailyActivity.class).setup().get();
		TaskDailyActivity second = Robolectric.buildActivity(TaskDailyActivity.class).setup().get();
		waitFor(() -> "Open sites (3/3)".equals(text(first, R.id.net_title)) && "Open sites (3/3)".equals(text(second, R.id.net_title)));
		click(first, R.id.net);
		waitForToast(R.string.get_bangzuan_success);
		click(second, R.id.net);
		waitForToast("reward already claimed today");
		assertEquals(View.VISIBLE, second.findViewById(R.id.net).getVisibility());
	}

	@Test
	public void setClaimsWhenThisAppIsTheDefaultHome() throws Exception {
		String user = signIn();   // Robolectric resolves HOME to this app's Launcher: the default home
		TaskDailyActivity daily = Robolectric.buildActivity(TaskDailyActivity.class).setup().get();
		waitFor(() -> context().getString(R.string.get).equals(text(daily, R.id.set)));
		waitFor(() -> num(user, 1) == 1);
		click(daily, R.id.set);
		waitForToast(R.string.get_bangzuan_success);
		assertEquals(View.GONE, daily.findViewById(R.id.daily_setting_layout).getVisibility());
	}

	private static void waitForInfo(TaskDailyActivity daily) {
		waitFor(() -> context().getString(R.string.get).equals(text(daily, R.id.set)));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static SharedPreferences prefs() {
		return context().getSharedPreferences("mylauncher", Context.MODE_PRIVATE);
	}

	/** The task service's count of task t (1..6) for the user today. */
	private static int num(String user, int t) {
		try {
			return stub("action=info&userId=" + user).getJSONObject("data").getJSONObject("" + t).getInt("num");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean bi(String user, String et, String ei) {
		try {
			JSONArray bi = outbox().getJSONArray("bi");
			for (int i = 0; i < bi.length(); i++) {
				JSONObject e = bi.getJSONObject(i);
				if (user.equals(e.getString("uid")) && et.equals(e.getString("et")) && ei.equals(e.getString("ei"))) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Registers a fresh account with the user centre stand-in and stores it as LoginActivity does. */
	private static String signIn() throws Exception {
		String mobile = String.format("17%09d", Math.abs(System.nanoTime()) % 1000000000L), device = "task" + mobile;
		get("/sys/image/validate.htm?equipmentId=" + device);
		String captcha = outbox().getJSONObject("captcha").getString(device);
		get("/user/info/mobile/sendMsgByImageCode.htm?mobile=" + mobile + "&code=" + captcha + "&equipmentId=" + device);
		String sms = outbox().getJSONObject("sms").getString(mobile);
		String user = get("/user/info/data/register2.htm?mobile=" + mobile + "&password=e10adc3949ba59abbe56e057f20f883e&mobileCode="
				+ sms).getString("data");
		prefs().edit().putString("account", mobile).putString("userId", user).commit();
		return user;
	}

	private static JSONObject stub(String query) throws Exception {
		return get("/api/task?" + query);
	}

	private static JSONObject get(String path) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1" + path).openStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}
}
