/*
 * Covers start-up from the manifest and the home-screen fling. startFromManifest launches the
 * activity chosen by AppStart.launcherActivity with a MAIN/LAUNCHER intent, so the test follows
 * whatever the manifest declares. startNext then builds the activity that the previous one
 * started, from its own intent.
 */
package com.b5m.mylauncher;

import static com.evlatec.AppTestSupport.fling;
import static com.evlatec.AppTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.evlatec.ui.FunctionPageFragment;
import com.evlatec.ui.GuidePageFragment;
import com.evlatec.ui.LeftPageActivity;
import com.evlatec.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

	/**
	 * Each call builds a new instance of the same activity. State that earlier calls in the same
	 * test left in the app persists between them.
	 */
	private Activity startFromManifest() throws Exception {
		String name = AppStart.launcherActivity();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), name);
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
	}

	@Test
	public void firstStartShowsIntroLaterStartsOpenLauncher() throws Exception {
		Activity first = startFromManifest();
		// On the first start, the intro opens with three pages.
		assertTrue(first instanceof WelcomeActivity);
		ViewPager pager = (ViewPager) first.findViewById(R.id.welcome_content_pager);
		assertEquals(3, pager.getAdapter().getCount());
		// The intro neither finishes nor starts anything by itself.
		assertTrue(!first.isFinishing());
		assertNull(shadowOf(first).getNextStartedActivity());

		// The second launch runs after the first one has left its state behind. It finishes at
		// once and starts Launcher in its place.
		Activity second = startFromManifest();
		assertTrue(second.isFinishing());
		startNext(second, Launcher.class);
	}

	@Test
	public void flingOnLauncherOpensLeftPageWithGuideAndFunctionPages() {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		// 300 px in 50 ms is about 6000 px/s, well over Launcher's 1500 px/s threshold.
		fling(launcher, 300, 0);
		LeftPageActivity left = startNext(launcher, LeftPageActivity.class);
		ViewPager pager = (ViewPager) left.findViewById(R.id.content_view_pager);
		assertEquals(2, pager.getAdapter().getCount());
		// The left page opens on item 1, the function page, and the guide page sits at 0.
		assertEquals(1, pager.getCurrentItem());
		assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0) instanceof GuidePageFragment);
		assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof FunctionPageFragment);

		// Goes through the static instance, not through the local variable.
		Launcher.finishLauncher();
		assertTrue(launcher.isFinishing());
	}
}
