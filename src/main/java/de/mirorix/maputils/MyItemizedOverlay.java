/*
 * Holds the tour or POI markers for the Google map and their shared Balloon. Callers add items,
 * optionally with their own marker through changeItemMarker, set the missing-index vector and then
 * call populateItems on the UI thread; only after populate does ItemizedOverlay draw and hit-test
 * the items through createItem and size. A tap on an item shows the balloon above it and pans
 * there, and a tap beside the icons removes it. Items follow positions but skip positions without
 * coordinates, which is why the balloon needs missingIndexes.
 */
package de.mirorix.maputils;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The map icons of tours or pois on the Google map. A tap on an icon shows a balloon with
 * title and snippet above it; if detailsOnTap is set, a tap on the balloon opens the details
 * of the element. The overlay is built and filled off the UI thread, so the balloon view is
 * created only on the first tap.
 */
public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

	/**
	 * The view the balloon is added to; in onTap(GeoPoint, MapView) the parameter of the same name
	 * hides it.
	 */
	private final MyMapView mapView;

	private final ArrayList<TourOrPoi> positions;

	private final Activity activity;

	private final boolean detailsOnTap;

	/**
	 * Indexes of the positions without coordinates (they have no item), kept by reference
	 * because it may be filled after this overlay was created
	 */
	private Vector<Integer> missingIndexes;

	/**
	 * Moves the balloon up by this many pixels, so it sits above the marker instead of covering
	 * it.
	 */
	private int bottomOffset;

	private Balloon balloon;

	public MyItemizedOverlay(Drawable defaultMarker, MyMapView mapView, ArrayList<TourOrPoi> positions,
			Activity activity, boolean detailsOnTap) {
		super(boundCenterBottom(defaultMarker));
		this.mapView = mapView;
		// a copy: the list tabs sort the list in place, the items keep their order
		this.positions = new ArrayList<TourOrPoi>(positions);
		this.activity = activity;
		this.detailsOnTap = detailsOnTap;
	}

	public void setBalloonBottomOffset(int pixels) {
		bottomOffset = pixels;
	}

	/**
	 * Gives the item its own marker (before it is added); null keeps the default marker
	 */
	public void changeItemMarker(OverlayItem item, Drawable marker) {
		if (marker != null) {
			// boundCenterBottom puts the marker's bottom centre on the point, as with the default
			// marker.
			item.setMarker(boundCenterBottom(marker));
		}
	}

	/**
	 * Only collects the item; populateItems makes it visible on the UI thread
	 */
	public void addOverlay(OverlayItem item) {
		items.add(item);
	}

	public void setMissingIndexes(Vector<Integer> missingIndexes) {
		this.missingIndexes = missingIndexes;
	}

	public void populateItems() {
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

	public void hideBalloon() {
		if (balloon != null && balloon.getParent() != null) {
			mapView.removeView(balloon);
		}
	}

	/**
	 * A tap beside the icons closes the balloon
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// super.onTap hit-tests the items and calls onTap(int) on a hit.
		boolean hit = super.onTap(p, mapView);
		if (!hit) {
			hideBalloon();
		}
		return hit;
	}

	@Override
	protected boolean onTap(int index) {

		if (balloon == null) {
			balloon = new Balloon(activity, positions, detailsOnTap);
		}

		OverlayItem item = getItem(index);
		// index counts items; show translates it to a position.
		balloon.show(index, missingIndexes, item.getTitle(), item.getSnippet());

		// The balloon's bottom centre is anchored at the item's point, raised by bottomOffset.
		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), 0, -bottomOffset, MapView.LayoutParams.BOTTOM_CENTER);
		// Added to the map once; later taps only move it.
		if (balloon.getParent() == null) {
			mapView.addView(balloon, params);
		} else {
			balloon.setLayoutParams(params);
		}
		// Pans the map so the tapped item is in the centre.
		mapView.getController().animateTo(item.getPoint());
		return true;
	}
}
