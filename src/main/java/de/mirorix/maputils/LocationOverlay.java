/*
 * Holds at most one OverlayItem, the user's position, and serves it to ItemizedOverlay through
 * createItem and size.
 */
package de.mirorix.maputils;

import android.content.Context;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import de.mirorix.alpregio.BadHindelang.R;

import java.util.ArrayList;

/**
 * The user's position on the Google map, drawn with the location marker. A new position
 * replaces the one shown before. Taps on it do nothing.
 */
public class LocationOverlay extends ItemizedOverlay<OverlayItem> {

	private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

	public LocationOverlay(Context context) {
		// boundCenter puts the marker's centre on the position, while the tour icons stand on
		// their point with their bottom edge.
		super(boundCenter(context.getResources().getDrawable(R.drawable.location_marker)));
	}

	/**
	 * Shows the position at once in place of the last one (the overlay is already on the map)
	 */
	public void addOverlay(OverlayItem item) {
		items.clear();
		items.add(item);
		// ItemizedOverlay reads the items only through createItem and size after populate, so
		// populate must follow every change.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}
}
