package com.evlatec;

import static com.evlatec.AppTestSupport.lastBi;
import static com.evlatec.AppTestSupport.startNext;
import static com.evlatec.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.b5m.mylauncher.Launcher;
import com.b5m.mylauncher.R;
import com.evlatec.ui.LoginActivity;
import com.evlatec.ui.WelcomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app reaches the stand-in servers through its own code. */
@RunWith(RobolectricTestRunner.class)
public class StandInTest {

	@Test
	public void loginPageShowsTheCaptchaFromTheUserCentre() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View pic = login.findViewById(R.id.verification_pic);
		// The captcha view gets a BitmapDrawable background only after the image has downloaded.
		waitFor(() -> pic.getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void introStartButtonReportsItsEventToTheBiCollector() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		((ViewPager) welcome.findViewById(R.id.welcome_content_pager)).setCurrentItem(2);
		welcome.findViewById(R.id.jump_btn).performClick();
		startNext(welcome, Launcher.class);
		// A one-element array lets the lambda hand back the matching event, since a captured local
		// cannot be reassigned.
		JSONObject[] event = new JSONObject[1];
		waitFor(() -> (event[0] = lastBi("et", "1001")) != null);
		// These fields are the ones BiToJsonUtil.doBI overwrites, so they show that its path
		// produced the event.
		assertEquals(Build.MODEL, event[0].getString("dev"));
		assertEquals(Build.VERSION.RELEASE, event[0].getString("mod"));
		assertEquals("android", event[0].getString("os"));
		// cl comes from BiChannel.channel_id, which the test expects to be 5004.
		assertEquals("5004", event[0].getString("cl"));
		assertFalse(event[0].getString("ldfa").isEmpty());
	}
}
