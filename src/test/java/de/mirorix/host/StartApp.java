/*
 * Prepares a host run much as AppTestBase does, but clears no singletons and binds no
 * LocalService. It then turns the main looper for a fixed 8 seconds and prints the visible texts
 * and list items of the window shown at the end.
 */
package de.mirorix.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import de.mirorix.alpregio.BadHindelang.MainActivity;

/**
 * The start command (README): the host's part only. Starts the web-API stand-in, mounts the SD card, creates and
 * shows the launcher activity as a phone would, waits past the splash and prints the texts on screen.
 * It is excluded from the test run and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		apistub.ApiServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		Robolectric.buildActivity(android.app.Activity.class).setup(); // loads the framework before the splash runs
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
		// Runs for the full 8 s whatever the app does; idling every 100 ms lets work posted from
		// background threads reach the screen.
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("=== Screen of " + controller.get().getClass().getSimpleName() + " ===");
		print(controller.get().getWindow().getDecorView());
	}

	private static void print(View v) {
		// An invisible view hides its whole subtree, including any visible children.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
		// An adapter view prints each adapter item (its toString), indented by two spaces, and is
		// not descended into, so its row views are not printed a second time; a null adapter
		// prints nothing.
		if (v instanceof android.widget.AdapterView) {
			android.widget.Adapter a = ((android.widget.AdapterView<?>) v).getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) System.out.println("  " + a.getItem(i));
			return;
		}
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
