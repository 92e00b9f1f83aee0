/*
 * Maps menu navigation URIs to intents for the app's screens. canHandleUri decides whether a URI
 * is usable, and getIntentFromUri checks it first, then builds the intent with its extras.
 * Category URIs go through getPositions, which looks the name up in the loaded tour or POI tree,
 * and then through getCategoryIntent. A tour or POI URI only counts as handled once the matching
 * tree is loaded and contains the name.
 */
package de.mirorix.utils;

import android.content.Context;
import android.content.Intent;

import de.mirorix.alpregio.BadHindelang.AppProperties;
import de.mirorix.alpregio.BadHindelang.DetailListTabActivity;
import de.mirorix.alpregio.BadHindelang.EmergencyCallActivity;
import de.mirorix.alpregio.BadHindelang.MapsGroup;
import de.mirorix.alpregio.BadHindelang.MyApplication;
import de.mirorix.alpregio.BadHindelang.OAApi;
import de.mirorix.alpregio.BadHindelang.OfflineSettingsActivity;
import de.mirorix.alpregio.BadHindelang.SubMenuListActivity;
import de.mirorix.themenapp.RegionFilterActivity;

/**
 * Turns the navigation URIs of the menu resources into intents.
 * tours://<name> and pois://<name> name a category group or category of the tour or POI tree,
 * themenapp://<topic>[k=v]... a theme topic (the topic starts at index 12, as OAApi expects),
 * menu://toptips, menu://merkzettel, menu://map, menu://emergency and menu://offlineSettings the
 * fixed screens. submenu://N is parsed by MainActivity and not handled here.
 */
public class NavigationItemsHelper {
	private static final String TOURS = "tours://";
	private static final String POIS = "pois://";
	private static final String THEME = "themenapp://";

	/**
	 * True only for URIs getIntentFromUri turns into an intent; a category name must be in its tree.
	 */
	public static boolean canHandleUri(String uri) {
		if (uri == null)
			return false;
		if (uri.startsWith(TOURS) || uri.startsWith(POIS))
			return getPositions(MyApplication.getAppContext(), uri) != null;
		if (uri.startsWith(THEME))
			return uri.indexOf('[') > THEME.length();
		// toptips is matched by prefix, so suffixed forms pass; the other fixed screens must match
		// exactly.
		return uri.startsWith("menu://toptips") || uri.equals("menu://merkzettel") || uri.equals("menu://map")
				|| uri.equals("menu://emergency") || uri.equals("menu://offlineSettings");
	}

	/**
	 * @param name the menu label, passed on as "headerText"
	 * @return the intent to start, null if the URI cannot be handled
	 */
	public static Intent getIntentFromUri(Context ctx, String uri, String name) {
		if (!canHandleUri(uri))
			return null;
		Intent intent;
		if (uri.startsWith(TOURS) || uri.startsWith(POIS)) {
			// The positions are looked up again with the given context; canHandleUri has already
			// made sure they are non-null.
			return getCategoryIntent(ctx, getPositions(ctx, uri), uri.startsWith(TOURS), name);
		} else if (uri.startsWith(THEME)) {
			intent = new Intent(ctx, AppProperties.includeRegionFilter() ? RegionFilterActivity.class
					: DetailListTabActivity.class);
			intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_THEMEAPP);
			intent.putExtra("topicUrl", uri);
			intent.putExtra("touren", true);
			intent.putExtra("headerText", name);
		} else if (uri.startsWith("menu://toptips")) {
			intent = new Intent(ctx, DetailListTabActivity.class);
			intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_TOPTIPPS);
			intent.putExtra("headerText", name);
		} else if (uri.equals("menu://merkzettel")) {
			intent = new Intent(ctx, DetailListTabActivity.class);
			intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_MERKZETTEL);
			intent.putExtra("onMerkzettel", true);
			intent.putExtra("headerText", name);
		} else if (uri.equals("menu://map")) {
			intent = new Intent(ctx, MapsGroup.class);
		} else if (uri.equals("menu://emergency")) {
			intent = new Intent(ctx, EmergencyCallActivity.class);
		} else {
			intent = new Intent(ctx, OfflineSettingsActivity.class);
		}
		return intent;
	}

	/**
	 * A group ({-1, i}) opens SubMenuListActivity listing its categories, a category ({j, i}) its
	 * list, through the region filter when that is included.
	 */
	public static Intent getCategoryIntent(Context ctx, int[] positions, boolean touren, String name) {
		Intent intent;
		// positions must be non-null with at least one element; -1 in the first slot marks a
		// group, which gets a submenu of its categories instead of a list.
		if (positions[0] == -1)
			intent = new Intent(ctx, SubMenuListActivity.class);
		else
			intent = new Intent(ctx, AppProperties.includeRegionFilter() ? RegionFilterActivity.class
					: DetailListTabActivity.class);
		intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
		intent.putExtra("positions", positions);
		intent.putExtra("touren", touren);
		intent.putExtra("headerText", name);
		return intent;
	}

	/**
	 * @return {j, i} or {-1, i} from OAApi.getPositionInTree, null if the name is not in the tree
	 */
	private static int[] getPositions(Context ctx, String uri) {
		boolean touren = uri.startsWith(TOURS);
		OAApi api = OAApi.instance(ctx);
		// A tree that is not loaded yields null, so category URIs are refused until it is loaded.
		if ((touren ? api.getCatTreeTouren() : api.getCatTreePOIs()) == null)
			return null;
		int[] positions = api.getPositionInTree(uri.substring(touren ? TOURS.length() : POIS.length()), touren);
		return positions[1] == -1 ? null : positions;
	}
}
