/*
 * A stand-in of the Google Maps v1 add-on (com.google.android.maps), which no registry serves, written for this
 * project. It keeps centre, zoom, satellite flag and overlays, projects with Web Mercator and draws the overlays
 * on a plain background; it loads no tiles.
 */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Moves to the point at once (no animation). */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Sets the zoom level, kept within 1..MapView.MAX_ZOOM, and returns the new level. */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	/** Picks the highest zoom level that shows the spans around the centre. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
