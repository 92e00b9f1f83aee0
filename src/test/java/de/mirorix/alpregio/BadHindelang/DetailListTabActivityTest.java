/*
 * Runs DetailListTabActivity end to end against the API stub. Each test builds the launch intent
 * the way the app does and starts the activity under Robolectric. It waits for the progress bar to
 * disappear, then checks the adapter order, the visible row titles, the cache files in private
 * storage and the dialogs shown. The helpers are meant to be chained: open() for setup, layout()
 * after any tab or scroll change, ids() for the data order and shownTitles() for what the rows
 * render. Merkzettel tests fill the stored list through OAApi before opening, and failure tests
 * damage a cache file or stop the stub server first.
 */
package de.mirorix.alpregio.BadHindelang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import de.mirorix.host.AppTestBase;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.themenapp.RegionFilterActivity;
import de.mirorix.utils.NavigationItemsHelper;

/** Issue 5: the lists of DetailListTabActivity, started with the intents the app builds. */
public class DetailListTabActivityTest extends AppTestBase {
	/**
	 * Theme URI shared by the theme-topic and tab-sorting tests; its part after the scheme also
	 * names the cache file, as in "oids-bergsommer[season=summer]".
	 */
	private static final String THEME = "themenapp://bergsommer[season=summer]";
	/**
	 * Robolectric's application context, used both for building intents and for the file helpers,
	 * so they read the same private files directory the activity writes.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Opens a menu URI as the main menu does, through the region filter's "select" where the app goes that way. */
	private ActivityController<DetailListTabActivity> open(String uri, String name) {
		// Some menu URIs resolve to the region filter instead of the list; then the filter has to
		// run first, because the list intent it starts is the one the app would really use.
		Intent intent = NavigationItemsHelper.getIntentFromUri(ctx, uri, name);
		if (intent.getComponent().getClassName().equals(RegionFilterActivity.class.getName())) {
			RegionFilterActivity filter = Robolectric.buildActivity(RegionFilterActivity.class, intent).setup().get();
			Spinner regions = (Spinner) filter.findViewById(R.id.spinnerRegions);
			// The region spinner fills asynchronously; clicking select before an item is selected
			// would not lead to a list, so the test waits up to 10 s.
			assertTrue(waitUntil(() -> regions.getSelectedItem() != null, 10000));
			filter.findViewById(R.id.selectButton).performClick();
			// The intent the filter tried to start replaces the original and is opened as the list
			// below.
			intent = shadowOf(filter).getNextStartedActivity();
		}
		return open(intent);
	}

	private static ActivityController<DetailListTabActivity> open(Intent intent) {
		// setup() drives the activity from create through resume, but loading continues in the
		// background, so the progress bar turning GONE within 15 s is what marks the list as
		// filled.
		ActivityController<DetailListTabActivity> c = Robolectric.buildActivity(DetailListTabActivity.class, intent).setup();
		assertTrue(waitUntil(() -> c.get().findViewById(R.id.progressBarDetailList).getVisibility() == View.GONE, 15000));
		// One more looper pass lets the ListView lay out its children, which shownTitles() and the
		// row clicks rely on.
		layout();
		return c;
	}

	private static void layout() {
		// Runs main-looper tasks posted within the next 100 ms, enough for a layout pass; without
		// it getChildCount() can still reflect the previous data.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The ids in the list's order. */
	private static List<String> ids(DetailListTabActivity a) {
		// Reads the adapter, not the child views, so the result covers every row, including those
		// scrolled off screen.
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < a.getDetailList().getAdapter().getCount(); i++)
			ids.add(((TourOrPoi) a.getDetailList().getAdapter().getItem(i)).getId());
		return ids;
	}

	/** The titles of the rows on screen. */
	private static List<String> shownTitles(DetailListTabActivity a) {
		// Only attached child views are read, so this yields the titles of the rows currently laid
		// out, starting at the first visible position.
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < a.getDetailList().getChildCount(); i++)
			titles.add(((TextView) a.getDetailList().getChildAt(i).findViewById(R.id.listRowTitle)).getText().toString());
		return titles;
	}

	private String file(String name) {
		// openFileInput reads the app's private files directory, the same place the list keeps its
		// "oids-" caches.
		try (InputStream in = ctx.openFileInput(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		} catch (Exception e) {
			// Any failure, including a file not written yet, yields an empty string, so callers
			// inside waitUntil simply keep polling.
			return "";
		}
	}

	/** A cache file cut off while it was written. */
	private void damageCache(String name) throws Exception {
		try (OutputStream out = ctx.openFileOutput(name, Context.MODE_PRIVATE)) {
			// Writes the start of a JSON array that never closes, so any later parse of this cache
			// fails and the activity has to fall back.
			out.write("[{\"id\":".getBytes("UTF-8"));
		}
	}

	private static String latestDialogTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog was shown or the latest one is no longer showing, which lets
		// waitUntil poll on the title.
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getTitle());
	}

	private static void clickOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button click posts the dialog's handler to the main looper; idling runs it before
		// the test checks the effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void menu(DetailListTabActivity a, String title) {
		RoboMenu menu = new RoboMenu(a);
		// The menu is created and then prepared as the framework would, so items changed in
		// onPrepareOptionsMenu are seen as the user sees them; every item with a matching title is
		// selected.
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle()))
				a.onOptionsItemSelected(menu.getItem(i));
	}

	/**
	 * A first open on a fresh install shows the shipped snapshot (assets/ApiCache/oids-<file>, sorted by title);
	 * the background update asks only for what changed after the snapshot and merges it into the cache.
	 */
	private void snapshotThenMerge(String uri, String name, String file, List<String> expected, String id, String oldTitle) {
		try {
			// Gives this id a changed title on the stub, so the background update has a difference
			// to merge; the finally block restores the old title for the other tests.
			apistub.ApiServer.touch(id, oldTitle + " (neu)");
			// Empties the request log so that only the requests made by this open are checked
			// below.
			apistub.ApiServer.requests().clear();
			DetailListTabActivity first = open(uri, name).get();
			// The snapshot shows first, so the adapter order must already follow the title order
			// before any update has arrived.
			assertEquals(expected, ids(first));
			assertTrue(shownTitles(first).contains(oldTitle));
			// The merged update reaches the cache file asynchronously; once the new title is
			// there, every expected id must still be present, showing a merge rather than a
			// replacement.
			assertTrue(waitUntil(() -> file("oids-" + file).contains(oldTitle + " (neu)"), 10000));
			for (String e : expected)
				assertTrue(file("oids-" + file).contains("\"" + e + "\""));
			// A request with lastModifiedAfter=null or a /tours? query would mean a full reload
			// instead of an incremental update.
			for (String r : apistub.ApiServer.requests())
				assertFalse(r, r.contains("lastModifiedAfter=null") || r.contains("/tours?"));
		} finally {
			apistub.ApiServer.touch(id, oldTitle);
		}
	}

	@Test
	public void categoryListShowsTheShippedSnapshotAndMergesTheUpdate() {
		snapshotThenMerge("tours://Bergtour", "Bergtour", "201", List.of("1002", "1001"), "1002", "Gipfeltour auf den Iseler");
		// A category list must ask the category endpoint with a lastModifiedAfter parameter.
		assertTrue(apistub.ApiServer.requests().stream().anyMatch(r -> r.contains("/category/201/oois?lastModifiedAfter=")));
	}

	@Test
	public void themeTopicListShowsTheShippedSnapshotAndMergesTheUpdate() {
		snapshotThenMerge(THEME, "Bergsommer", "bergsommer[season=summer]", List.of("1005", "1001", "1003"), "1003",
				"Wanderung zum Engeratsgundsee");
		// A theme list uses a different query form, carrying an lmf_d parameter.
		assertTrue(apistub.ApiServer.requests().stream().anyMatch(r -> r.contains("/category/bergsommer?") && r.contains("&lmf_d=")));
	}

	@Test
	public void tabsSortTheRowsAndARowClickOpensItsDetails() {
		// The location singleton is created before the fix is simulated, so it already exists when
		// the fix arrives; the distance tab depends on it.
		LocationManagement.instance();
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.505);
		fix.setLongitude(10.37);
		fix.setAccuracy(10);
		shadowOf(lm).simulateLocation(fix);
		DetailListTabActivity a = open(THEME, "Bergsommer").get();
		a.getTabHost().setCurrentTab(2); // Entfernung: 1001 at the fix, 1005 2.8 km, 1003 4.2 km
		layout();
		assertEquals(List.of("1001", "1005", "1003"), ids(a));
		assertEquals("Rundtour über den Hirschberg", shownTitles(a).get(0));
		a.getTabHost().setCurrentTab(3); // Dauer: 150, 180, 240 min
		layout();
		assertEquals(List.of("1005", "1003", "1001"), ids(a));
		// Back on the title tab the order is by title again: 1005 "Mountainbike…", 1001
		// "Rundtour…", 1003 "Wanderung…".
		a.getTabHost().setCurrentTab(0);
		layout();
		assertEquals(List.of("1005", "1001", "1003"), ids(a));
		assertEquals(List.of("Mountainbike-Runde Oberjoch", "Rundtour über den Hirschberg", "Wanderung zum Engeratsgundsee"),
				shownTitles(a));

		ListView list = a.getDetailList();
		// Clicks the second visible row, which is 1001 in title order.
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The started intent must carry the row's id and title, so the details page can load and
		// label itself.
		Intent details = shadowOf((android.app.Activity) a).getNextStartedActivity();
		assertEquals(DetailsTabActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("1001", details.getStringExtra("objectId"));
		assertEquals("Rundtour über den Hirschberg", details.getStringExtra("headerText"));
	}

	@Test
	public void searchShowsTheHitsAndClosingRestoresTheList() {
		ActivityController<DetailListTabActivity> c = open("tours://Bergtour", "Bergtour");
		DetailListTabActivity a = c.get();
		// newIntent delivers a search to the running activity; the query ends in a space, and the
		// header expected below shows it trimmed.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "iseler "));
		assertTrue(waitUntil(() -> a.getTabsHeader().getText().toString().equals("Suche nach „iseler”"), 10000));
		assertEquals(List.of("1002"), ids(a));
		// a second search while the hits show
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "hirschberg"));
		assertTrue(waitUntil(() -> a.getTabsHeader().getText().toString().equals("Suche nach „hirschberg”"), 10000));
		assertEquals(List.of("1001"), ids(a));
		View close = a.findViewById(R.id.searchCloseButton);
		assertEquals(View.VISIBLE, close.getVisibility());

		((ViewGroup) close).getChildAt(0).performClick();
		assertEquals("Bergtour", a.getTabsHeader().getText().toString());
		assertEquals(View.GONE, close.getVisibility());
		// Closing restores the full list in its former title order.
		assertEquals(List.of("1002", "1001"), ids(a));

		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "Zugspitze"));
		// A query without hits shows the "Kein Ergebnis" dialog and leaves the two current rows in
		// place.
		assertTrue(waitUntil(() -> "Kein Ergebnis".equals(latestDialogTitle()), 10000));
		assertEquals(2, ids(a).size());
	}

	@Test
	public void longClickAddsARowThatTheMerkzettelListShows() {
		DetailListTabActivity list = open("tours://Bergtour", "Bergtour").get();
		// The position is looked up rather than fixed, because the list's order decides where 1002
		// sits.
		int pos = ids(list).indexOf("1002");
		ListView lv = list.getDetailList();
		// The long-click listener is called directly with the row's view and position; it asks for
		// confirmation, which clickOk() gives.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos), pos, pos);
		clickOk();

		// A new list opened on the Merkzettel URI must read what the long click stored.
		DetailListTabActivity merkzettel = open("menu://merkzettel", "Merkzettel").get();
		assertEquals(List.of("1002"), ids(merkzettel));
		assertEquals(List.of("Gipfeltour auf den Iseler"), shownTitles(merkzettel));
	}

	@Test
	public void editModeDeletesTheRowClickedAfterScrolling() {
		OAApi api = OAApi.instance(ctx);
		// Twelve objects are fetched and stored directly through OAApi, enough for the list to
		// need scrolling.
		for (TourOrPoi t : api.getFullDataGsonsFromWeb("1001,1002,1003,1004,1005,1006,2001,2002,2003,2004,2005,2006", 1))
			api.addToMerkzettel(t);
		DetailListTabActivity a = open("menu://merkzettel", "Merkzettel").get();
		assertEquals(12, ids(a).size());
		a.getDetailList().setSelection(6);
		layout();
		// Position 6 is now the first visible row, so child 0 shows adapter item 6; the delete
		// below checks that a row maps back to its adapter position, not to its child index.
		assertEquals(6, a.getDetailList().getFirstVisiblePosition());
		menu(a, "Merkzettel bearbeiten");
		View row = a.getDetailList().getChildAt(0);
		String shown = ((TextView) row.findViewById(R.id.listRowTitle)).getText().toString();
		String id = ids(a).get(6);
		row.findViewById(R.id.listRowDelete).performClick();

		// The adapter and the stored Merkzettel must each lose exactly that one entry, and no
		// stored title may equal the title that row showed.
		assertEquals(11, ids(a).size());
		assertFalse(ids(a).contains(id));
		for (TourOrPoi t : api.recieveMerkzettelListElements())
			assertFalse(shown.equals(t.getTitle()));
		assertEquals(11, api.recieveMerkzettelListElements().size());
	}

	@Test
	public void removingTheLastEntryAndAnEmptyMerkzettelShowTheEmptyDialog() {
		OAApi api = OAApi.instance(ctx);
		api.addToMerkzettel(api.getFullDataGsonsFromWeb("2001", 1).get(0));
		DetailListTabActivity a = open("menu://merkzettel", "Merkzettel").get();
		menu(a, "Merkzettel bearbeiten");
		// Deleting the only entry empties the Merkzettel, which must bring up the empty dialog at
		// once.
		a.getDetailList().getChildAt(0).findViewById(R.id.listRowDelete).performClick();
		assertEquals("Ihr Merkzettel ist leer", latestDialogTitle());
		assertTrue(api.recieveMerkzettelListElements().isEmpty());
		clickOk();
		// Confirming the empty dialog closes the list.
		assertTrue(a.isFinishing());

		// Clears the recorded dialogs, so the check below sees the dialog from the second open and
		// not the earlier one.
		ShadowAlertDialog.reset();
		DetailListTabActivity again = open("menu://merkzettel", "Merkzettel").get();
		assertEquals("Ihr Merkzettel ist leer", latestDialogTitle());
		clickOk();
		assertTrue(again.isFinishing());
	}

	@Test
	public void topTippsListsTheSavedTopTips() {
		// The top tips must be saved first; the list activity only reads what was saved.
		assertTrue(OAApi.instance(ctx).updateAndSaveTopTippsOids());
		DetailListTabActivity a = open("menu://toptips", "Top Tipps").get();
		assertEquals("Top Tipps", a.getTabsHeader().getText().toString());
		assertEquals(List.of("1002", "1001", "1003"), ids(a));
		assertEquals(List.of("Gipfeltour auf den Iseler", "Rundtour über den Hirschberg", "Wanderung zum Engeratsgundsee"),
				shownTitles(a));
	}

	@Test
	public void damagedCacheLoadsFromTheWebOrWithTheServerDownShowsVerbindungsfehler() throws Exception {
		// setClass sends the intent straight to the list, skipping the region filter that open()
		// would run.
		Intent intent = NavigationItemsHelper.getIntentFromUri(ctx, "tours://Bergtour", "Bergtour")
				.setClass(ctx, DetailListTabActivity.class);
		damageCache("oids-201");
		// With the damaged cache the list loads from the web, in the server's order rather than by
		// title, and rewrites the cache with valid data.
		assertEquals(List.of("1001", "1002"), ids(open(intent).get()));
		assertTrue(file("oids-201").contains("\"1002\""));

		damageCache("oids-201");
		// The same damage with the stub stopped leaves nothing to load, so the error dialog
		// appears over an empty list.
		apistub.ApiServer.stop();
		DetailListTabActivity a = open(intent).get();
		assertEquals("Verbindungsfehler", latestDialogTitle());
		assertEquals(0, ids(a).size());
		clickOk();
		assertTrue(a.isFinishing());
	}
}
