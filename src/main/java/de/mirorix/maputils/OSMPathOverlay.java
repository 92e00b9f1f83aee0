/*
 * Draws a tour as one osmdroid path in translucent red. While adding the points, it records the
 * smallest and largest latitude and longitude in microdegrees. The getters read these bounds,
 * which are fixed after construction.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Color;

import java.util.Vector;

import org.osmdroid.util.GeoPoint;

/**
 * The line of a tour on the osmdroid map; also gives the bounds of the tour
 * in microdegrees.
 */
public class OSMPathOverlay extends org.osmdroid.views.overlay.PathOverlay {

	/**
	 * The bounds start at the opposite extremes so the first point sets all four; with no points,
	 * each min stays above its max.
	 */
	private int minLatitude = Integer.MAX_VALUE, maxLatitude = Integer.MIN_VALUE,
			minLongitude = Integer.MAX_VALUE, maxLongitude = Integer.MIN_VALUE;

	/**
	 * @param points the points of the tour
	 * @param densityDpi the screen density, the line width is scaled by densityDpi / 160
	 */
	public OSMPathOverlay(Vector<GeoPoint> points, int densityDpi, Context context) {
		super(Color.argb(200, 220, 0, 60), context);
		// The stroke is 4 px at 160 dpi; at 480 dpi it is 4 * 480 / 160 = 12 px.
		getPaint().setStrokeWidth(4f * densityDpi / 160f);
		getPaint().setAntiAlias(true);
		for (GeoPoint gp : points) {
			minLatitude = Math.min(minLatitude, gp.getLatitudeE6());
			maxLatitude = Math.max(maxLatitude, gp.getLatitudeE6());
			minLongitude = Math.min(minLongitude, gp.getLongitudeE6());
			maxLongitude = Math.max(maxLongitude, gp.getLongitudeE6());
			addPoint(gp);
		}
	}

	public int getMinLatitude() {
		return minLatitude;
	}

	public int getMaxLatitude() {
		return maxLatitude;
	}

	public int getMinLongitude() {
		return minLongitude;
	}

	public int getMaxLongitude() {
		return maxLongitude;
	}
}
