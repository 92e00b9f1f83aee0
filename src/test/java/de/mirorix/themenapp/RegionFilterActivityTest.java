/*
 * Robolectric tests of RegionFilterActivity. Each test opens the filter through the intent the
 * main menu builds from a category URI, waits until the background load has given the search field
 * its adapter, and then drives the country, province and region spinners, the search dropdown, the
 * select button or the GPS button. Started intents are read from the activity's shadow, and
 * openList builds the DetailListTabActivity they name to check which titles the chosen region
 * yields. The GPS tests feed fixes through the shadow LocationManager and through the static
 * LocationManagement.CURRENT_LOCATION, which stays set across tests unless a test resets it. The
 * last test checks Region's bounding box directly.
 */
package de.mirorix.themenapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.mirorix.alpregio.BadHindelang.DetailListTabActivity;
import de.mirorix.alpregio.BadHindelang.LocationManagement;
import de.mirorix.alpregio.BadHindelang.R;
import de.mirorix.host.AppTestBase;
import de.mirorix.objects.Region;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.NavigationItemsHelper;

public class RegionFilterActivityTest extends AppTestBase {
	/**
	 * The Robolectric application. The regiontree file written through it in the first test lands
	 * in the app's private files, where the filter then finds the tree the spinners show.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** opens the filter as the main menu's category entry does and waits for the spinners */
	private RegionFilterActivity openFilter(String uri) {
		Intent intent = NavigationItemsHelper.getIntentFromUri(ctx, uri, uri.substring(uri.indexOf("://") + 3));
		// Fails early if the URI routes to another activity, before any of the filter's own checks
		// run.
		assertEquals(RegionFilterActivity.class.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start, post-create, resume and making it
		// visible, so its views exist and its loading has started.
		RegionFilterActivity filter = Robolectric.buildActivity(RegionFilterActivity.class, intent).setup().get();
		// The regions load in the background; without this wait the spinners may still be empty.
		// After 10 seconds the wait gives false and the test fails.
		assertTrue(waitUntil(() -> loaded(filter), 10000));
		return filter;
	}

	/** the regions are loaded once the search field has its list */
	private static boolean loaded(RegionFilterActivity filter) {
		// A null adapter means not loaded yet. The test that holds back background work relies on
		// the adapter staying null until the load ends.
		return ((AutoCompleteTextView) filter.findViewById(R.id.autocomplete_search)).getAdapter() != null;
	}

	private static Spinner spinner(RegionFilterActivity filter, int id) {
		return (Spinner) filter.findViewById(id);
	}

	private static List<String> names(Adapter adapter) {
		List<String> names = new ArrayList<String>();
		// Casts every item to Region, so this only works on adapters that hold regions: the three
		// spinners and the search field.
		for (int i = 0; i < adapter.getCount(); i++) names.add(((Region) adapter.getItem(i)).getName());
		return names;
	}

	private static boolean grey(Spinner spinner, int position) {
		// Passing null as the recycled view makes the adapter build a fresh row, so its colour is
		// the one the adapter chooses for this position.
		TextView row = (TextView) spinner.getAdapter().getView(position, null, spinner);
		// Light grey marks a region for which the category has no content; only that exact colour
		// counts.
		return row.getCurrentTextColor() == Color.LTGRAY;
	}

	private static List<String> shown(ListView dropDown) {
		List<String> names = new ArrayList<String>();
		// Only the rows the ListView has laid out count, so this is what the dropdown shows after
		// filtering, not everything in its adapter.
		for (int i = 0; i < dropDown.getChildCount(); i++) names.add(((TextView) dropDown.getChildAt(i)).getText().toString());
		return names;
	}

	/** a row of the search field's dropdown as it is on screen */
	private static boolean grey(ListView dropDown, int position) {
		// position is an index among the shown rows, so after filtering, index 0 is the first row
		// on screen.
		return ((TextView) dropDown.getChildAt(position)).getCurrentTextColor() == Color.LTGRAY;
	}

	/** loads the list the filter's intent leads to, with the given regions */
	private static DetailListTabActivity openList(Intent next) {
		DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class, next).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.detailList);
		// Both conditions must hold: the list has rows, and its progress bar is gone. The list
		// gets up to 15 seconds.
		assertTrue(waitUntil(() -> rows.getAdapter().getCount() > 0
				&& list.findViewById(R.id.progressBarDetailList).getVisibility() == View.GONE, 15000));
		return list;
	}

	private static List<String> titles(DetailListTabActivity list) {
		List<String> titles = new ArrayList<String>();
		for (TourOrPoi t : list.getCurrentListElements()) titles.add(t.getTitle());
		return titles;
	}

	@Test
	public void spinnersFillFromTreeRefillBelowAndGreyOutRegionsWithoutObjects() throws Exception {
		// a second province and country, so that changing them has something to refill
		try (FileOutputStream out = ctx.openFileOutput("regiontree", Context.MODE_PRIVATE)) {
			// Tree used below: Deutschland holds Bayern (Allgäu, Oberbayern, Franken) and
			// Baden-Württemberg (Schwarzwald); Österreich holds Tirol (Zillertal). Closing the
			// stream before the filter opens makes the whole file readable. MODE_PRIVATE replaces
			// any earlier file.
			out.write(("[{\"id\":\"-1762293082529569188\",\"name\":\"Deutschland\",\"region\":["
					+ "{\"id\":\"r-by\",\"name\":\"Bayern\",\"region\":[{\"id\":\"r-allgaeu\",\"name\":\"Allgäu\"},"
					+ "{\"id\":\"r-obb\",\"name\":\"Oberbayern\"},{\"id\":\"r-fr\",\"name\":\"Franken\"}]},"
					+ "{\"id\":\"r-bw\",\"name\":\"Baden-Württemberg\",\"region\":[{\"id\":\"r-sw\",\"name\":\"Schwarzwald\"}]}]},"
					+ "{\"id\":\"r-at\",\"name\":\"Österreich\",\"region\":[{\"id\":\"r-t\",\"name\":\"Tirol\","
					+ "\"region\":[{\"id\":\"r-zi\",\"name\":\"Zillertal\"}]}]}]").getBytes("UTF-8"));
		}
		// a first visit: the shipped snapshot of Wanderung (both tours lie in the Allgäu)
		RegionFilterActivity filter = openFilter("tours://Wanderung");
		Spinner countries = spinner(filter, R.id.spinnerCountries);
		Spinner provinces = spinner(filter, R.id.spinnerProvinces);
		Spinner regions = spinner(filter, R.id.spinnerRegions);
		// The grey marks can arrive after the spinners fill, so the test waits for Oberbayern
		// (position 1) to turn grey before it checks the rest.
		assertTrue(waitUntil(() -> grey(regions, 1), 10000));
		assertEquals(List.of("Deutschland", "Österreich"), names(countries.getAdapter()));
		assertEquals(List.of("Bayern", "Baden-Württemberg"), names(provinces.getAdapter()));
		assertEquals(List.of("Allgäu", "Oberbayern", "Franken"), names(regions.getAdapter()));
		// Only the Allgäu has Wanderung tours, so Franken, Baden-Württemberg and Österreich are
		// grey as well, at every level of the tree.
		assertFalse(grey(regions, 0));
		assertTrue(grey(regions, 2));
		assertTrue(grey(provinces, 1));
		assertTrue(grey(countries, 1));
		// The preselected region is the Allgäu, the first region here and the only one with
		// content.
		assertEquals("Allgäu", ((Region) regions.getSelectedItem()).getName());

		// Choosing the second province refills the region spinner with that province's only child,
		// which has no tours and so is grey.
		provinces.setSelection(1);
		assertTrue(waitUntil(() -> names(regions.getAdapter()).equals(List.of("Schwarzwald")), 2000));
		assertTrue(grey(regions, 0));
		// A new country refills the provinces, and the region spinner follows from the new first
		// province, Tirol, whose child is Zillertal.
		countries.setSelection(1);
		assertTrue(waitUntil(() -> names(provinces.getAdapter()).equals(List.of("Tirol")), 2000));
		assertEquals(List.of("Zillertal"), names(regions.getAdapter()));
	}

	@Test
	public void selectAndSearchOpenTheListOfTheChosenRegion() {
		// Aussichtspunkt has a POI in the Allgäu and one in Oberbayern, none in Franken
		RegionFilterActivity filter = openFilter("pois://Aussichtspunkt");
		TextView select = (TextView) filter.findViewById(R.id.selectButton);
		assertEquals("Auswählen", select.getText().toString());
		assertEquals("Allgäu", ((Region) spinner(filter, R.id.spinnerRegions).getSelectedItem()).getName());
		select.performClick();
		Intent next = shadowOf(filter).getNextStartedActivity();
		// The extra carries only the selected region's id, in an array of one.
		assertArrayEquals(new String[] { "r-allgaeu" }, next.getStringArrayExtra("regions"));
		assertEquals(List.of("Aussichtspunkt Hirschberg"), titles(openList(next)));

		// A second, fresh filter. Franken (position 2) turning grey shows that the content check
		// is done before the search is used.
		RegionFilterActivity second = openFilter("pois://Aussichtspunkt");
		assertTrue(waitUntil(() -> grey(spinner(second, R.id.spinnerRegions), 2), 10000));
		// The toggle shows the search field with its dropdown already open, as the next asserts
		// check.
		second.findViewById(R.id.toggle2).performClick();
		AutoCompleteTextView search = (AutoCompleteTextView) second.findViewById(R.id.autocomplete_search);
		// The search lists the regions by name (Allgäu, Franken, Oberbayern), unlike the spinner,
		// which keeps the tree's order (Allgäu, Oberbayern, Franken).
		assertEquals(List.of("Allgäu", "Franken", "Oberbayern"), names(search.getAdapter()));
		assertTrue(search.isPopupShowing());
		// The popup's ListView is reached through the private field mPopup, because its rows are
		// what carry the grey marks on screen.
		ListView dropDown = ((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).getListView();
		assertTrue(waitUntil(() -> shown(dropDown).equals(List.of("Allgäu", "Franken", "Oberbayern")), 2000));
		assertEquals(List.of(false, true, false), List.of(grey(dropDown, 0), grey(dropDown, 1), grey(dropDown, 2)));
		// typed text filters the dropdown; a region without content stays grey wherever it is shown
		search.setText("Fra");
		// Typed text filters the dropdown: with "Fra" only Franken is left, and it is now row 0 on
		// screen.
		assertTrue(waitUntil(() -> shown(dropDown).equals(List.of("Franken")), 2000));
		assertTrue(grey(dropDown, 0));
		search.setText("Ober");
		assertTrue(waitUntil(() -> shown(dropDown).equals(List.of("Oberbayern")), 2000));
		assertFalse(grey(dropDown, 0));
		// Clicking the one row left, Oberbayern, starts the list for r-obb, which holds the Kanzel
		// POI.
		dropDown.performItemClick(dropDown.getChildAt(0), 0, 0);
		next = shadowOf(second).getNextStartedActivity();
		assertArrayEquals(new String[] { "r-obb" }, next.getStringArrayExtra("regions"));
		assertEquals(List.of("Kanzel am Ammergebirge"), titles(openList(next)));
	}

	@Test
	public void gpsButtonOpensTheRegionsAroundTheFixOrSaysGpsIsOff() {
		RegionFilterActivity filter = openFilter("tours://Bergtour");
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are off, so the click only shows the toast and starts nothing.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		filter.findViewById(R.id.GpsButton).performClick();
		assertEquals("GPS ist deaktiviert.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(filter).getNextStartedActivity());

		// With GPS on, the click waits for a fix; simulateLocation then delivers one, and the
		// activity starts once the region is found.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		filter.findViewById(R.id.GpsButton).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.5);
		fix.setLongitude(10.4);
		shadowOf(lm).simulateLocation(fix);
		assertTrue(waitUntil(() -> shadowOf(filter).peekNextStartedActivity() != null, 2000));
		Intent next = shadowOf(filter).getNextStartedActivity();
		assertEquals(DetailListTabActivity.class.getName(), next.getComponent().getClassName());
		assertArrayEquals(new String[] { "r-allgaeu" }, next.getStringArrayExtra("regions"));
		// CASE must be 1. The default of 0 makes a missing extra fail too.
		assertEquals(1, next.getIntExtra("CASE", 0));

		// the known position follows the user: a precise fix, then a quarter of an hour later only coarse ones far away
		LocationManagement.instance();
		// LocationManagement.instance() is created before these fixes. The second fix comes 15
		// minutes later on both clocks: 15 × 60000 ms on wall time and 15 × 60000000000 ns on
		// elapsed time, which needs the long literal because it is past the int range.
		long now = System.currentTimeMillis(), elapsed = SystemClock.elapsedRealtimeNanos();
		// A precise fix (5 m) in the Allgäu, then a coarser one (50 m) near Oberbayern.
		shadowOf(lm).simulateLocation(fix(47.5, 10.4, 5, now, elapsed));
		shadowOf(lm).simulateLocation(fix(47.8, 11.5, 50, now + 15 * 60000, elapsed + 15 * 60000000000L));
		// Idling the main looper runs anything the fixes posted before the button reads the
		// position.
		shadowOf(Looper.getMainLooper()).idle();
		filter.findViewById(R.id.GpsButton).performClick();
		// The newer coarse fix wins over the older precise one, so the regions around it are
		// opened.
		assertArrayEquals(new String[] { "r-obb" }, shadowOf(filter).getNextStartedActivity().getStringArrayExtra("regions"));
	}

	/**
	 * Sets both wall time and elapsed-realtime nanos, so code that compares fixes by age sees
	 * consistent times on either clock.
	 */
	private static Location fix(double lat, double lon, float accuracy, long time, long elapsedNanos) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(accuracy);
		fix.setTime(time);
		fix.setElapsedRealtimeNanos(elapsedNanos);
		return fix;
	}

	@Test
	public void selectAndGpsWaitForTheRegionsAndAClosedFilterOpensNothing() throws Exception {
		// other background work holds the loading back
		CountDownLatch busy = new CountDownLatch(1);
		// AsyncTask.execute(Runnable) queues on AsyncTask's serial default executor. While this
		// task blocks on the latch, tasks queued behind it do not start.
		AsyncTask.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		// A position set directly, so the GPS button has no need to wait for a fix.
		LocationManagement.CURRENT_LOCATION = fix(47.5, 10.4, 5, 0, 0);
		Intent intent = NavigationItemsHelper.getIntentFromUri(ctx, "tours://Bergtour", "Bergtour");
		RegionFilterActivity filter = Robolectric.buildActivity(RegionFilterActivity.class, intent).setup().get();
		filter.findViewById(R.id.selectButton).performClick();
		filter.findViewById(R.id.GpsButton).performClick();
		// Neither click started anything while the regions were still held back.
		assertNull(shadowOf(filter).getNextStartedActivity());
		// Releasing the latch lets the queued loading run.
		busy.countDown();
		assertTrue(waitUntil(() -> loaded(filter), 10000));
		filter.findViewById(R.id.GpsButton).performClick();
		assertArrayEquals(new String[] { "r-allgaeu" }, shadowOf(filter).getNextStartedActivity().getStringArrayExtra("regions"));

		// closed while it waits for a fix: the fix opens nothing
		LocationManagement.CURRENT_LOCATION = null;
		// CURRENT_LOCATION is cleared just above, so the next GPS click has to wait for a fix, and
		// GPS is enabled so that it can.
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<RegionFilterActivity> c = Robolectric.buildActivity(RegionFilterActivity.class, intent).setup();
		assertTrue(waitUntil(() -> loaded(c.get()), 10000));
		c.get().findViewById(R.id.GpsButton).performClick();
		// The activity is destroyed while it waits for the fix.
		c.pause().stop().destroy();
		shadowOf(lm).simulateLocation(fix(47.5, 10.4, 5, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The fix came after destroy, so the activity started nothing.
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void bboxHoldsItsEdgesAndNothingBeyond() {
		Region allgaeu = new Region("Allgäu", "r-allgaeu");
		// The string is minimum longitude, minimum latitude, maximum longitude, maximum latitude,
		// while isInBbox takes latitude first: (47.4, 10.2) is the lower-left corner.
		allgaeu.setBbox("10.2,47.4,10.6,47.6");
		// All four edges count as inside; 0.01 beyond any edge, on either axis, is outside.
		assertTrue(allgaeu.isInBbox(47.4, 10.2));
		assertTrue(allgaeu.isInBbox(47.6, 10.6));
		assertTrue(allgaeu.isInBbox(47.5, 10.2));
		assertTrue(allgaeu.isInBbox(47.6, 10.4));
		assertFalse(allgaeu.isInBbox(47.5, 10.19));
		assertFalse(allgaeu.isInBbox(47.61, 10.4));
		assertFalse(allgaeu.isInBbox(47.39, 10.4));
		assertFalse(allgaeu.isInBbox(47.5, 10.61));
		// a box on the zero meridian and equator
		Region zero = new Region("Null", "z");
		// Longitude from -1 to 1 and latitude from 0 to 2. The point (0, 0) lies on the lower
		// latitude edge, and latitude -0.1 falls just below it.
		zero.setBbox("-1.0,0.0,1.0,2.0");
		assertTrue(zero.isInBbox(0, 0));
		assertFalse(zero.isInBbox(-0.1, 0));
		// A region with no bounding box set contains no point.
		assertFalse(new Region("ohne", "o").isInBbox(47.5, 10.4));
	}
}
