/*
 * Draws a tour on a Google map as one stroked path through its points. At construction it records
 * the bounding box of those points in microdegrees for the getters. The points vector is kept
 * rather than copied, and it is projected to screen pixels anew on every draw, so the line follows
 * panning and zooming.
 */
package de.mirorix.maputils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.Vector;

/**
 * The path of a tour on the Google map. The bounds of its points (in microdegrees) let the map
 * fit the whole tour.
 */
public class PathOverlay extends Overlay {

	private final Vector<GeoPoint> points;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * The bounds start at the opposite extremes so the first point sets them; an empty vector
	 * leaves each min above its max.
	 */
	private int minLatitude = Integer.MAX_VALUE, maxLatitude = Integer.MIN_VALUE;
	private int minLongitude = Integer.MAX_VALUE, maxLongitude = Integer.MIN_VALUE;

	/**
	 * @param densityDpi scales the line width (4 px at 160 dpi)
	 */
	public PathOverlay(Vector<GeoPoint> points, int densityDpi) {
		this.points = points;
		for (GeoPoint p : points) {
			minLatitude = Math.min(minLatitude, p.getLatitudeE6());
			maxLatitude = Math.max(maxLatitude, p.getLatitudeE6());
			minLongitude = Math.min(minLongitude, p.getLongitudeE6());
			maxLongitude = Math.max(maxLongitude, p.getLongitudeE6());
		}
		paint.setColor(Color.argb(200, 220, 0, 60));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// At 240 dpi this gives 4 * 240 / 160 = 6 px; round joins and caps smooth the corners of
		// the line.
		paint.setStrokeWidth(4 * densityDpi / 160f);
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

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing, and fewer than two points cannot form a line.
		if (shadow || points.size() < 2) {
			return;
		}
		Projection projection = mapView.getProjection();
		// One Point is reused for every projection, which avoids an allocation per point on each
		// frame.
		Point p = new Point();
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			projection.toPixels(points.get(i), p);
			// The first point opens the path, and every later one extends it with a straight
			// segment.
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		canvas.drawPath(path, paint);
	}
}
