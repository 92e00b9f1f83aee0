/*
 * A stand-in of the Google Maps v1 add-on (com.google.android.maps), which no registry serves, written for this
 * project. It keeps centre, zoom, satellite flag and overlays, projects with Web Mercator and draws the overlays
 * on a plain background; it loads no tiles.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** Something drawn over the map. The MapView draws its overlays in list order and offers them touches in reverse. */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap at point p; true when handled, which stops the tap there. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** Any touch event before the map handles it; true consumes it. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
