package com.evlatec.ui;

import static com.evlatec.AppTestSupport.click;
import static com.evlatec.AppTestSupport.context;
import static com.evlatec.AppTestSupport.outbox;
import static com.evlatec.AppTestSupport.prefs;
import static com.evlatec.AppTestSupport.startNext;
import static com.evlatec.AppTestSupport.text;
import static com.evlatec.AppTestSupport.waitFor;
import static com.evlatec.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.b5m.mylauncher.Launcher;
import com.b5m.mylauncher.R;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The id must belong to an EditText, or the cast fails.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Waits for a newly shown captcha image and returns the code it shows. */
	private static String captcha(Activity a) throws Exception {
		// The background becomes a BitmapDrawable once a captcha image has loaded.
		View pic = a.findViewById(R.id.verification_pic);
		waitFor(() -> pic.getBackground() instanceof BitmapDrawable);
		// Clearing the background means the next call waits for a new image rather than the one
		// already read.
		pic.setBackground(null);
		// The code is looked up under the device id that the app keeps in "uuid".
		return outbox().getJSONObject("captcha").getString(prefs().getString("uuid", ""));
	}

	/** Asks for an SMS code with the get_mobile_verify button and returns the new code sent. */
	private static String sms(Activity a, String mobile) throws Exception {
		// optString returns an empty string when no code has been sent to this mobile yet.
		String old = outbox().getJSONObject("sms").optString(mobile);
		click(a, R.id.get_mobile_verify);
		String[] code = new String[1];
		waitFor(() -> {
			try {
				// The wait ends only when the code differs from the previous one, so a code left
				// over from an earlier request is never returned.
				return !(code[0] = outbox().getJSONObject("sms").optString(mobile)).equals(old);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return code[0];
	}

	private static void expectToast(Activity a, int id, String text) {
		// The reset keeps an older toast with the same text from satisfying the wait.
		ShadowToast.reset();
		click(a, id);
		waitForToast(text);
	}

	private static void logIn(LoginActivity login, String account, String password) throws Exception {
		type(login, R.id.account, account);
		type(login, R.id.password, password);
		// Every attempt reads a fresh captcha.
		type(login, R.id.verification, captcha(login));
		click(login, R.id.login);
	}

	private static String register(RegisterActivity register, String password) throws Exception {
		// "15" followed by nine digits. For example, nextInt 42 gives 15000000042.
		String mobile = String.format("15%09d", new Random().nextInt(1000000000));
		type(register, R.id.account, mobile);
		type(register, R.id.verification, captcha(register));
		type(register, R.id.mobile_verify, sms(register, mobile));
		type(register, R.id.password, password);
		type(register, R.id.password_again, password);
		expectToast(register, R.id.register, context().getString(R.string.register_success));
		assertEquals(mobile, prefs().getString("account", null));
		// Only the account is kept. The password is never stored.
		assertNull(prefs().getString("password", null));
		assertTrue(register.isFinishing());
		return mobile;
	}

	@Test
	public void logInFromTheSkipLoginDialogOpensLauncher() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcome_content_pager);
		// Jumps to page 1 without animation. The fake drag then pulls 30% of a page width toward
		// the next page, which shows the skip-login dialog.
		pager.setCurrentItem(1, false);
		pager.beginFakeDrag();
		pager.fakeDragBy(-pager.getWidth() * 0.3f);
		pager.endFakeDrag();
		// The positive button leads to LoginActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		LoginActivity login = startNext(welcome, LoginActivity.class);

		EditText password = (EditText) login.findViewById(R.id.password);
		click(login, R.id.show_password);
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		click(login, R.id.show_password);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		// Waits for the first image before change_pic asks for another. The wait in logIn then
		// gets the new image.
		captcha(login);
		click(login, R.id.change_pic);

		logIn(login, "13800000000", "123456");
		waitForToast(R.string.login_success);
		assertEquals("13800000000", prefs().getString("account", null));
		assertNull(prefs().getString("password", null));
		// That account's userId is 10001.
		assertEquals("10001", prefs().getString("userId", null));
		assertTrue(login.isFinishing());
		startNext(login, Launcher.class);
	}

	@Test
	public void registerFromLoginInTheIntroOpensLauncherAndTheAccountLogsIn() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		click(welcome, R.id.go_login);
		LoginActivity login = startNext(welcome, LoginActivity.class);
		captcha(login);
		// Leaving for registration finishes the login page.
		click(login, R.id.register);
		assertTrue(login.isFinishing());
		RegisterActivity register = startNext(login, RegisterActivity.class);
		click(register, R.id.protocal);
		// The agreement link opens TxtActivity with the agreement text.
		TxtActivity txt = startNext(register, TxtActivity.class);
		assertEquals(context().getString(R.string.protocal_txt), text(txt, R.id.txt));

		register(register, "secret1");
		String userId = prefs().getString("userId", null);
		startNext(register, Launcher.class);

		// Removing userId while keeping the account simulates signing in again. The password is
		// not stored, so it is typed once more.
		prefs().edit().remove("userId").commit();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Signing in with the new account returns the same userId that registration saved.
		logIn(again, prefs().getString("account", null), "secret1");
		waitForToast(R.string.login_success);
		assertEquals(userId, prefs().getString("userId", null));
	}

	@Test
	public void resetPasswordReplacesIt() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		click(welcome, R.id.go_register);
		String mobile = register(startNext(welcome, RegisterActivity.class), "old123");
		click(welcome, R.id.go_login);
		LoginActivity login = startNext(welcome, LoginActivity.class);
		captcha(login);
		click(login, R.id.forget);
		FindPasswordActivity find = startNext(login, FindPasswordActivity.class);

		type(find, R.id.account, mobile);
		type(find, R.id.mobile_verify, sms(find, mobile));
		// The trailing space is part of the password typed here and at login.
		type(find, R.id.password, "new456 ");
		type(find, R.id.password_again, "new456 ");
		expectToast(find, R.id.confirm, context().getString(R.string.password_reset_done));
		login = startNext(find, LoginActivity.class);

		// After the reset the old password is refused.
		logIn(login, mobile, "old123");
		waitForToast("wrong password");
		logIn(login, mobile, "new456 ");
		waitForToast(R.string.login_success);
	}

	@Test
	public void errorPathsShowTheirMessages() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		click(welcome, R.id.go_register);
		RegisterActivity register = startNext(welcome, RegisterActivity.class);
		// An empty form is caught before anything else is checked.
		expectToast(register, R.id.register, context().getString(R.string.register_content_incomplete));
		type(register, R.id.account, "13800000000");
		type(register, R.id.verification, captcha(register));
		type(register, R.id.mobile_verify, "000000");
		type(register, R.id.password, "a1");
		type(register, R.id.password_again, "a2");
		// One click turns the agreement off, so it starts out checked.
		click(register, R.id.check);
		expectToast(register, R.id.register, context().getString(R.string.not_agree_protocal_fail));
		// Turning the agreement back on moves the check to the next rule, matching passwords.
		click(register, R.id.check);
		expectToast(register, R.id.register, context().getString(R.string.password_not_match));
		// " A1" differs from "a1" in case and by the leading space, and it is still reported as a
		// mismatch.
		type(register, R.id.password_again, " A1");
		expectToast(register, R.id.register, context().getString(R.string.password_not_match));
		// The mobile of the known test account cannot be registered again.
		expectToast(register, R.id.get_mobile_verify, "mobile already registered");

		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		type(find, R.id.account, "19900000000");
		expectToast(find, R.id.get_mobile_verify, "mobile not registered");
		type(find, R.id.password, "a1");
		type(find, R.id.password_again, "a2");
		expectToast(find, R.id.confirm, context().getString(R.string.password_not_match));
		// A trailing space alone counts as a mismatch, so the passwords are compared without
		// trimming.
		type(find, R.id.password_again, "a1 ");
		expectToast(find, R.id.confirm, context().getString(R.string.password_not_match));
		// Back goes to LoginActivity.
		click(find, R.id.back);
		startNext(find, LoginActivity.class);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.account, "13800000000");
		type(login, R.id.password, "123456");
		// Prefixing the real code makes the captcha wrong while every other field stays valid.
		type(login, R.id.verification, "x" + captcha(login));
		expectToast(login, R.id.login, "wrong captcha");
		// Passes only if a new captcha image is shown after the failed login.
		captcha(login);
	}
}
