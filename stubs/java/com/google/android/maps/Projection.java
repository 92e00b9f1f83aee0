/*
 * A stand-in of the Google Maps v1 add-on (com.google.android.maps), which no registry serves, written for this
 * project. It keeps centre, zoom, satellite flag and overlays, projects with Web Mercator and draws the overlays
 * on a plain background; it loads no tiles.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Converts between screen pixels of a MapView and geographical points. */
public interface Projection {
	GeoPoint fromPixels(int x, int y);

	/** Fills out (or a new Point when out is null) with the screen pixel of the point and returns it. */
	Point toPixels(GeoPoint in, Point out);
}
