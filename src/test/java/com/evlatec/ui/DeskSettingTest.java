package com.evlatec.ui;

import static com.evlatec.AppTestSupport.click;
import static com.evlatec.AppTestSupport.context;
import static com.evlatec.AppTestSupport.fling;
import static com.evlatec.AppTestSupport.outbox;
import static com.evlatec.AppTestSupport.startNext;
import static com.evlatec.AppTestSupport.waitFor;
import static com.evlatec.AppTestSupport.waitForToast;
import static com.evlatec.ui.SwitchTest.icon;
import static com.evlatec.ui.SwitchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;

import com.b5m.mylauncher.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeskSettingTest {

	private static String get(String path, String key) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1" + path).openStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString(key);
		}
	}

	/** Registers a fresh user with the stand-in's user centre and claims one task for it (10 points). */
	private static String newUserWithPoints(String mobile) throws Exception {
		String device = UUID.randomUUID().toString();
		get("/sys/image/validate.htm?equipmentId=" + device, "code");
		String captcha = outbox().getJSONObject("captcha").getString(device);
		get("/user/info/mobile/sendMsgByImageCode.htm?mobile=" + mobile + "&code=" + captcha + "&equipmentId=" + device, "code");
		String sms = outbox().getJSONObject("sms").getString(mobile);
		String id = get("/user/info/data/register2.htm?mobile=" + mobile + "&password=e10adc&mobileCode=" + sms, "data");
		get("/api/task?action=setDeskAdd&userId=" + id, "code");
		get("/api/task?action=setDesk&userId=" + id, "code");
		return id;
	}

	private static DeskSettingActivity open() {
		return Robolectric.buildActivity(DeskSettingActivity.class).setup().get();
	}

	@Test
	public void showsTheSignedInUserWithPointsAndAvatar() throws Exception {
		String mobile = String.format("139%08d", Math.floorMod(System.nanoTime(), 100000000L));
		context().getSharedPreferences("mylauncher", Context.MODE_PRIVATE).edit()
				.putString("account", mobile).putString("userId", newUserWithPoints(mobile)).commit();
		DeskSettingActivity desk = open();
		assertEquals(mobile, text(desk, R.id.user_name));
		waitFor(() -> "10".equals(text(desk, R.id.bangzuan)));
		waitFor(() -> desk.findViewById(R.id.user_pic).getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void rowsOpenTheirPagesAndAFlingDownCloses() {
		DeskSettingActivity desk = open();
		click(desk, R.id.suggest_layout);
		startNext(desk, DeskSuggestActivity.class);
		click(desk, R.id.thanks_layout);
		assertEquals(context().getString(R.string.thanks_txt), text(startNext(desk, TxtActivity.class), R.id.txt));
		for (int id : new int[] {R.id.user_pic, R.id.user_name}) {
			click(desk, id);
			assertEquals(LoginActivity.class.getName(), shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
		}
		fling(desk, 0, 300);
		assertTrue(desk.isFinishing());
	}

	@Test
	public void scrollEffectChoiceIsSavedAndShownOnTheNextStart() {
		DeskSettingActivity desk = open();
		assertEquals(R.drawable.scroll_effect_on, icon(desk, R.id.check_01));
		click(desk, R.id.slide_setting_layout);
		assertEquals(View.VISIBLE, desk.findViewById(R.id.scroll_effect_layout).getVisibility());
		click(desk, R.id.scroll_effect_04);
		assertEquals(View.GONE, desk.findViewById(R.id.scroll_effect_layout).getVisibility());
		assertEquals(3, context().getSharedPreferences("com.b5m.mylauncher.prefs", Context.MODE_PRIVATE).getInt("screenEffect", -1));
		desk = open();
		assertEquals(R.drawable.scroll_effect_on, icon(desk, R.id.check_04));
		assertEquals(R.drawable.scroll_effect_off, icon(desk, R.id.check_01));
	}

	@Test
	public void defaultDeskRowHidesWhenThisAppIsHomeAndOpensTheChooserOtherwise() {
		assertEquals(View.GONE, open().findViewById(R.id.default_desk_layout).getVisibility());

		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo chooser = new ResolveInfo();
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "android";
		shadowOf(context().getPackageManager()).removeResolveInfosForIntent(home, context().getPackageName());
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(home, chooser);
		DeskSettingActivity desk = open();
		assertEquals(View.VISIBLE, desk.findViewById(R.id.need_open).getVisibility());
		assertEquals(R.drawable.default_setting_off, icon(desk, R.id.need_open_icon));
		click(desk, R.id.default_desk_layout);
		assertTrue(shadowOf(desk).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void suggestionIsSentToTheFeedbackService() throws Exception {
		DeskSuggestActivity page = Robolectric.buildActivity(DeskSuggestActivity.class).setup().get();
		EditText suggest = page.findViewById(R.id.suggest_edit);
		EditText contact = page.findViewById(R.id.contact_edit);
		String text = "More wallpapers " + UUID.randomUUID();
		suggest.setText(text);
		contact.setText("me@example.com");
		click(page, R.id.commit);
		waitForToast(R.string.commit_success);
		assertEquals("", suggest.getText().toString() + contact.getText());
		JSONArray feedback = outbox().getJSONArray("feedback");
		JSONObject last = feedback.getJSONObject(feedback.length() - 1);
		assertEquals(text, last.getString("suggestion"));
		assertEquals("me@example.com", last.getString("contact"));
	}

	@Test
	public void emptyOrRefusedSuggestionIsNotTakenAndTheFieldsStay() {
		DeskSuggestActivity page = Robolectric.buildActivity(DeskSuggestActivity.class).setup().get();
		EditText suggest = page.findViewById(R.id.suggest_edit);
		click(page, R.id.commit);
		assertEquals(context().getString(R.string.commit_content_empty), ShadowToast.getTextOfLatestToast());
		suggest.setText("   ");
		click(page, R.id.commit);
		waitForToast(R.string.commit_fail);
		assertEquals("   ", suggest.getText().toString());
		click(page, R.id.back);
		assertTrue(page.isFinishing());
	}
}
