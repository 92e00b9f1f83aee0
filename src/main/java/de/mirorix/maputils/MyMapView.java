/*
 * Extends MapView only to compare, after each draw of its children, zoom level, centre and width
 * with their last values, and to call GoogleMaps.calculateAndsetMapScale when any of them changed.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import de.mirorix.alpregio.BadHindelang.GoogleMaps;

/**
 * The Google map view of the GoogleMaps activity. After each draw in which the zoom level, the
 * centre or the width changed, it lets the activity update the map scale. Comparing with the last
 * values keeps the scale text's own redraw from calling it again.
 */
public class MyMapView extends MapView {

	/**
	 * lastZoom starts at -1, which no zoom level equals, so the first draw always updates the
	 * scale.
	 */
	private int lastZoom = -1, lastLatitude, lastLongitude, lastWidth;

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		GeoPoint center = getMapCenter();
		if (getZoomLevel() != lastZoom || center.getLatitudeE6() != lastLatitude
				|| center.getLongitudeE6() != lastLongitude || getWidth() != lastWidth) {
			lastZoom = getZoomLevel();
			lastLatitude = center.getLatitudeE6();
			lastLongitude = center.getLongitudeE6();
			lastWidth = getWidth();
			// Only a GoogleMaps activity as context gets the callback; other hosts just draw.
			if (getContext() instanceof GoogleMaps) {
				((GoogleMaps) getContext()).calculateAndsetMapScale();
			}
		}
	}
}
