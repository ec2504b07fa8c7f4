/*
 * Robolectric launches whichever activity the merged manifest marks as MAIN/LAUNCHER, with the
 * same intent a launcher would send. launcherActivity parses the manifest to find that activity,
 * and LauncherStartTest reuses it. start runs the activity through setup, lets the main looper
 * settle, prints every visible non-empty text with printTexts, and draws the decor view into a
 * PNG.
 */
package com.b5m.mylauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the app as a launcher would: the manifest's MAIN/LAUNCHER activity under Robolectric.
 * Prints the texts it shows and saves a screenshot to target/screenshot.png.
 * Run: mvn test -Dtest=AppStart (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		String name = launcherActivity();
		System.out.println("Starting " + name);
		// setClassName with the application context targets a class inside the app's own package.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), name);
		// setup takes the activity through create, start, resume and becoming visible, so the
		// decor view is laid out and has a size.
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
		// Runs work the activity posted to the main thread, so the texts and the drawing reflect
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		if (printTexts(root) == 0) {
			System.out.println("No text shown");
		}
		// createBitmap throws if the decor view has a width or height of zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}

	/** The first activity the manifest lists with MAIN and LAUNCHER in one intent filter. */
	static String launcherActivity() throws Exception {
		Properties config = new Properties();
		// The path of the merged manifest comes from the android_merged_manifest property of this
		// classpath resource. If the resource is absent, load throws.
		config.load(AppStart.class.getResourceAsStream("/com/android/tools/test_config.properties"));
		// The default factory is not namespace-aware, so attributes are read by their literal
		// qualified name "android:name".
		Document manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(config.getProperty("android_merged_manifest")));
		NodeList filters = manifest.getElementsByTagName("intent-filter");
		for (int i = 0; i < filters.getLength(); i++) {
			Element filter = (Element) filters.item(i);
			String text = "";
			// Takes every descendant of the filter, including action, category and data elements.
			NodeList names = filter.getElementsByTagName("*");
			for (int j = 0; j < names.getLength(); j++) {
				// The space after each name turns the contains checks below into whole-name
				// matches. A name such as "android.intent.action.MAIN_X" does not contain
				// "android.intent.action.MAIN ".
				text += ((Element) names.item(j)).getAttribute("android:name") + " ";
			}
			if (text.contains("android.intent.action.MAIN ") && text.contains("android.intent.category.LAUNCHER ")) {
				// The parent of the filter is the activity element. Its name must be one
				// Class.forName can load.
				return ((Element) filter.getParentNode()).getAttribute("android:name");
			}
		}
		// Reached when no filter holds both the action and the category.
		throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
	}

	/** Prints the visible texts under the view and returns how many there were. */
	private static int printTexts(View view) {
		// A hidden or gone view skips its whole subtree, children included.
		if (view.getVisibility() != View.VISIBLE) {
			return 0;
		}
		int count = 0;
		// Empty texts are neither printed nor counted.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
			count++;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				count += printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
		return count;
	}
}
