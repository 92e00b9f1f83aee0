/*
 * Wraps an osmdroid ItemizedIconOverlay and acts as its gesture listener. The map adds
 * getIconsOverlay() to its overlays, items arrive through addItem, and a single tap shows the
 * shared Balloon above the item and pans to it. Long presses are not consumed. In this class only
 * hideBalloon takes the balloon off the map, apart from the balloon's own tap handling.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Vector;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The map icons of tours or pois on the osmdroid map. A tap on an icon shows a balloon
 * with title and snippet above it; if detailsOnTap is set, a tap on the balloon opens the
 * details of the element. The overlay is built and filled off the UI thread, so the
 * balloon view is created only on the first tap.
 */
public class OSMBalloonItemizedOverlay implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {

	/**
	 * Starts with an empty item list; this object is its listener, so taps arrive in
	 * onItemSingleTapUp.
	 */
	private final ItemizedIconOverlay<OverlayItem> iconsOverlay;

	private final Context context;

	private final MyOSMMapView mapView;

	private final ArrayList<TourOrPoi> positions;

	private final boolean detailsOnTap;

	/**
	 * Indexes of the positions without coordinates (they have no item), kept by reference
	 * because it may be filled after this overlay was created
	 */
	private Vector<Integer> missingIndexes;

	private int bottomOffset;

	private Balloon balloon;

	public OSMBalloonItemizedOverlay(Drawable defaultMarker, Context context, MyOSMMapView mapView,
			ArrayList<TourOrPoi> positions, boolean detailsOnTap) {
		this.context = context;
		this.mapView = mapView;
		// a copy: the list tabs sort the list in place, the items keep their order
		this.positions = new ArrayList<TourOrPoi>(positions);
		this.detailsOnTap = detailsOnTap;
		// DefaultResourceProxyImpl supplies osmdroid's built-in resources.
		iconsOverlay = new ItemizedIconOverlay<OverlayItem>(new ArrayList<OverlayItem>(), defaultMarker, this,
				new DefaultResourceProxyImpl(context));
	}

	public void setBalloonBottomOffset(int pixels) {
		bottomOffset = pixels;
	}

	public void addItem(OverlayItem item) {
		iconsOverlay.addItem(item);
	}

	public void setMissingIndexes(Vector<Integer> missingIndexes) {
		this.missingIndexes = missingIndexes;
	}

	public ItemizedIconOverlay<OverlayItem> getIconsOverlay() {
		return iconsOverlay;
	}

	public void hideBalloon() {
		if (balloon != null && balloon.getParent() != null) {
			mapView.removeView(balloon);
		}
	}

	@Override
	public boolean onItemSingleTapUp(int index, OverlayItem item) {

		if (balloon == null) {
			balloon = new Balloon(context, positions, detailsOnTap);
		}

		// index counts icon-overlay items; show translates it to a position.
		balloon.show(index, missingIndexes, item.getTitle(), item.getSnippet());

		// Unlike the Google LayoutParams, the osmdroid LayoutParams takes the alignment before the
		// x and y offsets; the balloon is raised by bottomOffset.
		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER, 0, -bottomOffset);
		// Added to the map once; later taps only move it.
		if (balloon.getParent() == null) {
			mapView.addView(balloon, params);
		} else {
			balloon.setLayoutParams(params);
		}
		mapView.getController().animateTo(item.getPoint());
		return true;
	}

	@Override
	public boolean onItemLongPress(int index, OverlayItem item) {
		// Returning false leaves long presses to other overlays and the map.
		return false;
	}
}
