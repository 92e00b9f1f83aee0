/*
 * Tests MainActivity's start and its options against the API stub. Covered are the main list built
 * from the navigation items, the files the startup update writes and the cached fallback when the
 * server is down. Also covered are the "Mehr" pages shown in a ViewSwitcher, the offline settings
 * option and the GPS dialog. option() creates the options menu the way the framework would and
 * returns an item by title, so options are selected without a real menu.
 */
package de.mirorix.alpregio.BadHindelang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.mirorix.host.AppTestBase;

public class MainActivityTest extends AppTestBase {
	@Test
	public void startShowsTheMenuFromNavigationItems() {
		MainActivity main = startMain().get();
		ListView list = (ListView) main.findViewById(R.id.hauptliste);
		// The menu fills asynchronously, so the adapter is polled until all nine entries are
		// present.
		assertTrue(waitUntil(() -> list.getAdapter().getCount() == 9, 10000));
		List<Object> entries = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) entries.add(list.getAdapter().getItem(i));
		assertEquals(List.of("Wandern", "Bergtour", "Gastronomie", "Bergsommer", "Top Tipps", "Merkzettel", "Karte",
				"Notruf", "Service"), entries);
		// the update saved the trees and the top tips; GPS is on, so no dialog
		File dir = main.getFilesDir();
		// Only regiontree is awaited; the other files must already exist by then, and with GPS
		// enabled no dialog may have been shown.
		assertTrue(waitUntil(() -> new File(dir, "regiontree").exists(), 10000));
		for (String f : new String[] { "tourtree", "poitree", "oids-toptipps" })
			assertTrue(f, new File(dir, f).exists());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void splashEndsInTheMenuAlsoWithoutWindowFocus() {
		// e.g. the notification shade pulled down while the splash shows
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(false).get();
		assertTrue(waitUntil(() -> main.findViewById(R.id.hauptliste) != null, 10000));
	}

	@Test
	public void withoutServerTheCategoriesComeFromTheApiCache() {
		// With the server stopped, the menu lacks "Top Tipps", and the "Wandern" submenu still
		// lists its categories from the cache.
		apistub.ApiServer.stop();
		MainActivity main = startMain().get();
		assertEquals(List.of("Wandern", "Bergtour", "Gastronomie", "Bergsommer", "Merkzettel", "Karte", "Notruf",
				"Service"), NavigationTest.items(main, R.id.hauptliste));
		assertEquals(List.of("Bergtour", "Wanderung"), NavigationTest.items(Robolectric.buildActivity(
				SubMenuListActivity.class, NavigationTest.click(main, R.id.hauptliste, "Wandern")).setup().get(),
				R.id.subMenuList));
	}

	@Test
	public void mehrShowsImpressumAndAnmerkungenAndBackReturnsToTheMenu() {
		MainActivity main = startMain().get();
		ViewSwitcher switcher = (ViewSwitcher) main.findViewById(R.id.ImpressumSwitcher);
		WebView web = (WebView) main.findViewById(R.id.impressum);
		String[] pages = { "file:///android_asset/impressum.html", "file:///android_asset/Acknowledgements.html" };
		// The loop index picks both the dialog item and the expected page: 0 opens the Impressum,
		// 1 the acknowledgements.
		for (int i = 0; i < 2; i++) {
			main.onOptionsItemSelected(option(main, "Mehr"));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(i == 0 ? "Impressum" : "Anmerkungen", shadowOf(dialog).getItems()[i]);
			shadowOf(dialog).clickOnItem(i);
			assertEquals(pages[i], shadowOf(web).getLastLoadedUrl());
			// The page is shown as child 1 of the switcher; back returns to child 0, the menu,
			// without finishing the activity.
			assertEquals(1, switcher.getDisplayedChild());
			main.onBackPressed();
			assertEquals(0, switcher.getDisplayedChild());
			assertFalse(main.isFinishing());
		}
	}

	@Test
	public void offlineSettingsOptionOpensOfflineSettings() {
		MainActivity main = startMain().get();
		main.onOptionsItemSelected(option(main, "Offline-Einstellungen"));
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(OfflineSettingsActivity.class.getName(), settings.getComponent().getClassName());
		// Building the started activity checks that its intent is enough for it to set up.
		Robolectric.buildActivity(OfflineSettingsActivity.class, settings).setup();
	}

	@Test
	public void gpsOffAsksForTheLocationSettings() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity main = startMain().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("GPS ist deaktiviert"));
		// The positive button must open the location settings; idling the looper runs the click
		// handler before the check.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		// The negative button of the same dialog shows the reminder toast instead.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("GPS nicht aktiviert"));
	}

	/** The options menu as MainActivity builds it, and its item with this title. */
	private static MenuItem option(MainActivity main, String title) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle())) return menu.getItem(i);
		// A missing title fails the test with that title as the message.
		throw new AssertionError(title);
	}
}
