/*
 * Drives the desk settings screen and its suggestion page, checking what each shows and what each
 * tap starts, saves or sends. Every test builds a fresh activity with setup(), so the activity has
 * been created, started and resumed before any assertion. A later open rereads what earlier taps
 * saved. Network replies come from the AppTestSupport stubs and outbox, and waitFor polls until
 * the asynchronous loads reach the views.
 */
package com.evlatec.ui;

import static com.evlatec.AppTestSupport.click;
import static com.evlatec.AppTestSupport.context;
import static com.evlatec.AppTestSupport.fling;
import static com.evlatec.AppTestSupport.icon;
import static com.evlatec.AppTestSupport.next;
import static com.evlatec.AppTestSupport.outbox;
import static com.evlatec.AppTestSupport.prefs;
import static com.evlatec.AppTestSupport.signIn;
import static com.evlatec.AppTestSupport.startNext;
import static com.evlatec.AppTestSupport.stub;
import static com.evlatec.AppTestSupport.text;
import static com.evlatec.AppTestSupport.waitFor;
import static com.evlatec.AppTestSupport.waitForToast;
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

	private static DeskSettingActivity open() {
		return Robolectric.buildActivity(DeskSettingActivity.class).setup().get();
	}

	@Test
	public void showsTheSignedInUserWithPointsAndAvatar() throws Exception {
		String user = signIn();
		stub("/api/task?action=setDeskAdd&userId=" + user);   // claims one task: 10 points
		stub("/api/task?action=setDesk&userId=" + user);
		DeskSettingActivity desk = open();
		// The name comes straight from the stored account preference, with no network wait.
		assertEquals(prefs().getString("account", ""), text(desk, R.id.user_name));
		// Points arrive from the stubbed task calls after the activity starts, so the check polls
		// instead of asserting once.
		waitFor(() -> "10".equals(text(desk, R.id.bangzuan)));
		// The avatar counts as loaded once its background has been replaced by a decoded bitmap.
		waitFor(() -> desk.findViewById(R.id.user_pic).getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void rowsOpenTheirPagesAndAFlingDownCloses() {
		DeskSettingActivity desk = open();
		click(desk, R.id.suggest_layout);
		startNext(desk, DeskSuggestActivity.class);
		click(desk, R.id.thanks_layout);
		assertEquals(context().getString(R.string.thanks_txt), text(startNext(desk, TxtActivity.class), R.id.txt));
		// The avatar and the name both lead to the login page.
		for (int id : new int[] {R.id.user_pic, R.id.user_name}) {
			click(desk, id);
			next(desk, LoginActivity.class);
		}
		// A downward fling, with zero x and positive y, finishes the page.
		fling(desk, 0, 300);
		assertTrue(desk.isFinishing());
	}

	@Test
	public void scrollEffectChoiceIsSavedAndShownOnTheNextStart() {
		DeskSettingActivity desk = open();
		// With nothing saved, the first effect is marked as chosen.
		assertEquals(R.drawable.scroll_effect_on, icon(desk, R.id.check_01));
		click(desk, R.id.slide_setting_layout);
		assertEquals(View.VISIBLE, desk.findViewById(R.id.scroll_effect_layout).getVisibility());
		// Picking an option closes the chooser and stores its zero-based index, so the fourth
		// option is saved as 3.
		click(desk, R.id.scroll_effect_04);
		assertEquals(View.GONE, desk.findViewById(R.id.scroll_effect_layout).getVisibility());
		assertEquals(3, context().getSharedPreferences("com.b5m.mylauncher.prefs", Context.MODE_PRIVATE).getInt("screenEffect", -1));
		// A new instance must mark the saved choice and clear the default mark.
		desk = open();
		assertEquals(R.drawable.scroll_effect_on, icon(desk, R.id.check_04));
		assertEquals(R.drawable.scroll_effect_off, icon(desk, R.id.check_01));
	}

	@Test
	public void defaultDeskRowHidesWhenThisAppIsHomeAndOpensTheChooserOtherwise() {
		// By default the home intent resolves to this package, so the row starts hidden.
		assertEquals(View.GONE, open().findViewById(R.id.default_desk_layout).getVisibility());

		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo chooser = new ResolveInfo();
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "android";
		// Dropping this package's home entry and adding one from the "android" package makes the
		// system chooser the home resolution, which is the case where this app is not home.
		shadowOf(context().getPackageManager()).removeResolveInfosForIntent(home, context().getPackageName());
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(home, chooser);
		DeskSettingActivity desk = open();
		assertEquals(View.VISIBLE, desk.findViewById(R.id.need_open).getVisibility());
		assertEquals(R.drawable.default_setting_off, icon(desk, R.id.need_open_icon));
		// The row then starts a home-category intent so the user can pick a default.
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
		// The fields are checked only after the success toast, because sending is asynchronous.
		waitForToast(R.string.commit_success);
		// Concatenating both fields checks in one assertion that each was cleared.
		assertEquals("", suggest.getText().toString() + contact.getText());
		JSONArray feedback = outbox().getJSONArray("feedback");
		// The last feedback entry is the one just sent, and the random suffix keeps it apart from
		// earlier entries.
		JSONObject last = feedback.getJSONObject(feedback.length() - 1);
		assertEquals(text, last.getString("suggestion"));
		assertEquals("me@example.com", last.getString("contact"));
	}

	@Test
	public void emptyOrRefusedSuggestionIsNotTakenAndTheFieldsStay() {
		DeskSuggestActivity page = Robolectric.buildActivity(DeskSuggestActivity.class).setup().get();
		EditText suggest = page.findViewById(R.id.suggest_edit);
		click(page, R.id.commit);
		// An empty suggestion is rejected at once without a request, so the toast is read without
		// waiting.
		assertEquals(context().getString(R.string.commit_content_empty), ShadowToast.getTextOfLatestToast());
		// Whitespace-only text passes the local check, but the service refuses it and the fields
		// are kept for editing.
		suggest.setText("   ");
		click(page, R.id.commit);
		waitForToast(R.string.commit_fail);
		assertEquals("   ", suggest.getText().toString());
		click(page, R.id.back);
		assertTrue(page.isFinishing());
	}
}
