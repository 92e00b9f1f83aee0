/*
 * Keeps one marker in an osmdroid icon overlay, which the map adds through getLocationOverlay.
 * addItem empties the overlay before adding, so it holds only the latest item, and then asks the
 * OpenStreetMap activity's map view to redraw. Taps and long presses on the marker are not
 * consumed.
 */
package de.mirorix.maputils;

import android.content.Context;

import de.mirorix.alpregio.BadHindelang.OpenStreetMap;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The user's position on the osmdroid map, drawn with osmdroid's person icon.
 * A new position replaces the one shown before.
 */
public class OSMLocationOverlay {

	/**
	 * Used only to reach the map view for a redraw; the proxy built from it supplies the icon.
	 */
	private final Context context;

	private final ItemizedIconOverlay<OverlayItem> locationOverlay;

	public OSMLocationOverlay(Context context) {
		this.context = context;
		DefaultResourceProxyImpl proxy = new DefaultResourceProxyImpl(context);
		// Starts with an empty list; the icon and the proxy come from osmdroid's default
		// resources.
		locationOverlay = new ItemizedIconOverlay<OverlayItem>(new ArrayList<OverlayItem>(),
				proxy.getDrawable(ResourceProxy.bitmap.person), new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemSingleTapUp(int index, OverlayItem item) {
						// Returning false leaves taps unhandled, so they go on to the map and to
						// other overlays.
						return false;
					}

					@Override
					public boolean onItemLongPress(int index, OverlayItem item) {
						return false;
					}
				}, proxy);
	}

	public void addItem(OverlayItem item) {
		// The old position is removed first, so the overlay never shows more than one marker.
		locationOverlay.removeAllItems(false);
		locationOverlay.addItem(item);
		// Redraws only when the context is the OpenStreetMap activity and its map view exists;
		// otherwise the marker appears on the next redraw. postInvalidate may be called from any
		// thread.
		if (context instanceof OpenStreetMap && ((OpenStreetMap) context).getOSMMapView() != null) {
			((OpenStreetMap) context).getOSMMapView().postInvalidate();
		}
	}

	public Overlay getLocationOverlay() {
		return locationOverlay;
	}
}
