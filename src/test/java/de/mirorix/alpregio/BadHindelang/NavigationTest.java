/*
 * Walks the app's menu tree: each test clicks a labelled list entry, takes the Intent that click
 * started and builds the next activity from it, either to go one level deeper or just to check
 * that the screen starts. click and items read entries straight from the list's adapter, and
 * waitUntil covers lists and spinners that fill only after setup.
 */
package de.mirorix.alpregio.BadHindelang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.mirorix.host.AppTestBase;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.themenapp.RegionFilterActivity;
import de.mirorix.utils.NavigationItemsHelper;

/** Menu entries opened by clicks from the main menu. */
public class NavigationTest extends AppTestBase {
	@Test
	public void aGroupListsItsCategoriesAndACategoryOpensItsListThroughTheRegionFilter() {
		// The main list's "Wandern" entry leads to a submenu whose entries are its categories, in
		// the order the adapter holds them.
		Intent group = click(startMain().get(), R.id.hauptliste, "Wandern");
		SubMenuListActivity sub = Robolectric.buildActivity(SubMenuListActivity.class, group).setup().get();
		assertEquals(List.of("Bergtour", "Wanderung"), items(sub, R.id.subMenuList));

		Intent category = click(sub, R.id.subMenuList, "Wanderung");
		assertEquals(RegionFilterActivity.class.getName(), category.getComponent().getClassName());
		RegionFilterActivity filter = Robolectric.buildActivity(RegionFilterActivity.class, category).setup().get();
		Spinner regions = (Spinner) filter.findViewById(R.id.spinnerRegions);
		// The region spinner fills after setup, so the select button is pressed only once a region
		// is selected, waiting up to 10 s.
		assertTrue(waitUntil(() -> regions.getSelectedItem() != null, 10000));
		filter.findViewById(R.id.selectButton).performClick();

		// Robolectric records the intent the select button started, and the detail list is built
		// from that intent alone.
		Intent listIntent = shadowOf(filter).getNextStartedActivity();
		DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class, listIntent).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.detailList);
		assertTrue(waitUntil(() -> rows.getAdapter().getCount() == 2, 15000));
		Set<String> titles = new HashSet<String>();
		for (Object o : items(list, R.id.detailList))
			titles.add(((TourOrPoi) o).getTitle());
		assertEquals(Set.of("Talweg nach Hinterstein", "Wanderung zum Engeratsgundsee"), titles);
	}

	@Test
	public void aSubmenuListsItsPairsAndEachOpensItsTarget() {
		Intent service = click(startMain().get(), R.id.hauptliste, "Service");
		// getIntExtra falls back to 0, so a missing CASE extra fails here instead of matching.
		assertEquals(3, service.getIntExtra("CASE", 0));
		SubMenuListActivity sub = Robolectric.buildActivity(SubMenuListActivity.class, service).setup().get();
		assertEquals(List.of("Sehenswertes", "Offline-Einstellungen"), items(sub, R.id.subMenuList));

		SubMenuListActivity group = Robolectric.buildActivity(SubMenuListActivity.class,
				click(sub, R.id.subMenuList, "Sehenswertes")).setup().get();
		assertEquals(List.of("Museum", "Aussichtspunkt"), items(group, R.id.subMenuList));
		// click reads the intent with getNextStartedActivity right after each click, and that call
		// removes it, so this second click on sub is never confused with the first.
		Intent settings = click(sub, R.id.subMenuList, "Offline-Einstellungen");
		assertEquals(OfflineSettingsActivity.class.getName(), settings.getComponent().getClassName());
		Robolectric.buildActivity(OfflineSettingsActivity.class, settings).setup();
	}

	@Test
	public void emergencyCallButtonCalls() {
		Intent notruf = click(startMain().get(), R.id.hauptliste, "Notruf");
		EmergencyCallActivity emergency = Robolectric.buildActivity(EmergencyCallActivity.class, notruf).setup().get();
		emergency.findViewById(R.id.emergencyCallButton01).performClick();
		Intent call = shadowOf(emergency).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel", call.getData().getScheme());
	}

	@Test
	public void topTippsMerkzettelAndKarteOpenTheirScreens() {
		MainActivity main = startMain().get();
		assertTrue(waitUntil(() -> items(main, R.id.hauptliste).contains("Top Tipps"), 10000));
		Intent tips = click(main, R.id.hauptliste, "Top Tipps");
		assertEquals(AppProperties.DETAILLIST_CASE_TOPTIPPS, tips.getIntExtra("CASE", 0));
		Intent merkzettel = click(main, R.id.hauptliste, "Merkzettel");
		assertEquals(AppProperties.DETAILLIST_CASE_MERKZETTEL, merkzettel.getIntExtra("CASE", 0));
		assertTrue(merkzettel.getBooleanExtra("onMerkzettel", false));
		for (Intent i : new Intent[] { tips, merkzettel })
			assertEquals(DetailListTabActivity.class.getName(), i.getComponent().getClassName());
		Intent map = click(main, R.id.hauptliste, "Karte");
		assertEquals(MapsGroup.class.getName(), map.getComponent().getClassName());

		// Each target is built from its intent alone, so these lines fail if an intent lacks what
		// its screen needs at start.
		Robolectric.buildActivity(DetailListTabActivity.class, tips).setup();
		Robolectric.buildActivity(DetailListTabActivity.class, merkzettel).setup();
		Robolectric.buildActivity(MapsGroup.class, map).setup();
	}

	@Test
	public void categoriesMissingFromTheTreeAreLeftOut() {
		assertTrue(NavigationItemsHelper.canHandleUri("tours://Wanderung"));
		assertFalse(NavigationItemsHelper.canHandleUri("tours://Klettern"));
		assertFalse(NavigationItemsHelper.canHandleUri("pois://Wanderung"));
		// additionalSubMenu is a flat array of label and URI pairs; of the two pairs here only
		// Museum has a URI the tree knows, so Klettern is dropped without error.
		Intent intent = new Intent().putExtra("CASE", 3).putExtra("additionalSubMenu",
				new String[] { "Klettern", "tours://Klettern", "Museum", "pois://Museum" });
		SubMenuListActivity sub = Robolectric.buildActivity(SubMenuListActivity.class, intent).setup().get();
		assertEquals(List.of("Museum"), items(sub, R.id.subMenuList));
	}

	/** Clicks the entry with this label and returns the intent the click started. */
	static Intent click(Activity a, int listId, String label) {
		ListView list = (ListView) a.findViewById(listId);
		// indexOf compares the label with each adapter item by equals, so only an item equal to
		// that String matches; the label becomes the failure message when none does.
		int i = items(a, listId).indexOf(label);
		assertTrue(label, i >= 0);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Copies the adapter's items in order; an empty adapter gives an empty list, and click then
	 * fails for any label.
	 */
	static List<Object> items(Activity a, int listId) {
		ListAdapter adapter = ((ListView) a.findViewById(listId)).getAdapter();
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(adapter.getItem(i));
		return items;
	}
}
