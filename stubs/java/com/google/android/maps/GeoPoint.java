/*
 * A stand-in of the Google Maps v1 add-on (com.google.android.maps), which no registry serves, written for this
 * project. It keeps centre, zoom, satellite flag and overlays, projects with Web Mercator and draws the overlays
 * on a plain background; it loads no tiles.
 */
package com.google.android.maps;

/** A geographical point in microdegrees. */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
