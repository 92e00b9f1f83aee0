/*
 * Gives every Robolectric test of the app the same start: apistub.ApiServer running, external
 * storage mounted with room, the app's static singletons cleared and LocalService bindable, and at
 * the end a wait until AsyncTask's pool is idle. Subclasses drive the app with waitUntil, which
 * keeps the main looper turning while background threads work, and with startMain.
 */
package de.mirorix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import de.mirorix.alpregio.BadHindelang.LocalService;
import de.mirorix.alpregio.BadHindelang.LocationManagement;
import de.mirorix.alpregio.BadHindelang.MainActivity;
import de.mirorix.alpregio.BadHindelang.OAApi;

/**
 * Host part of the tests: each test runs as a fresh app process on a phone with an SD card, with the web-API
 * stand-in up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@BeforeClass
	public static void startServer() {
		apistub.ApiServer.start();
	}

	@Before
	public void freshProcess() {
		// Started again before each test, so the next test has a running server even if an earlier
		// test stopped it.
		apistub.ApiServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The card has 2^20 blocks in all, and 2^19 of them are free and available to the app.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		// a new process starts without the app's singletons
		ReflectionHelpers.setStaticField(OAApi.class, "unique", null);
		ReflectionHelpers.setStaticField(LocationManagement.class, "unique", null);
		LocationManagement.CURRENT_LOCATION = null;
		// the system hands a bound client the service's binder
		Application app = RuntimeEnvironment.getApplication();
		// Maps LocalService's component to the binder of a service created here, so a client that
		// binds it gets that binder; onBind is given no intent.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class),
				Robolectric.buildService(LocalService.class).create().get().onBind(null));
	}

	/** A process's background tasks end within it, not in the next test's process. */
	@After
	public void finishBackgroundTasks() {
		// Waits up to 20 s and ignores the result, so tasks that are still running then do not
		// fail the test.
		waitUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 20000);
	}

	/** Runs the main looper while background work goes on, until the condition holds or the time is up. */
	public static boolean waitUntil(BooleanSupplier condition, long millis) {
		// Idling the looper before each check runs the callbacks that background work posted to
		// the main thread, so the condition sees their effect; it is checked at least once, even
		// when millis is 0.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				// Polls every 50 ms, which gives background threads time between looper runs.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait with false, as a timeout does.
				return false;
			}
		}
	}

	/**
	 * Starts the launcher activity as a phone does (focused window) and waits past the splash screen. A plain
	 * activity first takes the seconds that loading the framework costs, which a phone doesn't have, so that the
	 * window has its focus when the splash ends.
	 */
	public static ActivityController<MainActivity> startMain() {
		Robolectric.buildActivity(android.app.Activity.class).setup();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
		// Waits up to 10 s for the main list view; the controller is returned even if the view
		// never appears.
		waitUntil(() -> c.get().findViewById(de.mirorix.alpregio.BadHindelang.R.id.hauptliste) != null, 10000);
		return c;
	}
}
