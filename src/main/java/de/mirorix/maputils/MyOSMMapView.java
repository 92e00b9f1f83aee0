/*
 * Offers two XYTileSources that differ only in name and URL paths, both with zoom 0 to 17,
 * 256-pixel PNG tiles and four tile hosts. The constructor picks one from MapsGroup.CURRENT_MAP,
 * and setWinterMap switches later. A single scaleUpdater runnable is run from a delayed scroll and
 * zoom listener and posted after size changes; it calls back the hosting OpenStreetMap only when
 * this view is that activity's current map view and has a width.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.util.AttributeSet;

import de.mirorix.alpregio.BadHindelang.MapsGroup;
import de.mirorix.alpregio.BadHindelang.OpenStreetMap;

import org.osmdroid.ResourceProxy;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.views.MapView;

/**
 * The osmdroid map view of the outdooractive maps (summer and winter tiles).
 * It keeps the scale banner of its OpenStreetMap activity up to date after
 * zooming, scrolling and size changes.
 */
public class MyOSMMapView extends MapView {

	/**
	 * Name of the summer tile source; also the root folder of the tile entries in the
	 * offline zip archives (osmdroid looks tiles up as name/z/x/y.png)
	 */
	public static final String SUMMER_NAME = "OutdoorActiveSummer";

	/**
	 * Zoom levels 0 to 17 with 256-pixel ".png" tiles; requests are spread over the four base
	 * URLs.
	 */
	public static final XYTileSource SUMMER = new XYTileSource(SUMMER_NAME, ResourceProxy.string.unknown, 0, 17, 256, ".png",
			"http://s0.tiles.example/mobile/map/", "http://s1.tiles.example/mobile/map/",
			"http://s2.tiles.example/mobile/map/", "http://s3.tiles.example/mobile/map/");

	public static final XYTileSource WINTER = new XYTileSource("OutdoorActiveWinter", ResourceProxy.string.unknown, 0, 17, 256, ".png",
			"http://s0.tiles.example/mobile/winter/", "http://s1.tiles.example/mobile/winter/",
			"http://s2.tiles.example/mobile/winter/", "http://s3.tiles.example/mobile/winter/");

	/**
	 * The checks skip any map view that is not the activity's current one, and skip the time
	 * before layout, when a width of 0 would give no scale.
	 */
	private final Runnable scaleUpdater = new Runnable() {
		@Override
		public void run() {
			Context c = getContext();
			if (c instanceof OpenStreetMap && ((OpenStreetMap) c).getOSMMapView() == MyOSMMapView.this && getWidth() > 0) {
				((OpenStreetMap) c).calculateAndsetMapScale();
			}
		}
	};

	public MyOSMMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// on the source of the current map type, so no tile of the other source is ever requested
		setTileSource(MapsGroup.CURRENT_MAP == MapsGroup.MAP_OUTDOORACTIVE_WINTER ? WINTER : SUMMER);
		// osmdroid keeps the centre in whole pixels of the current zoom level: starting at the
		// highest level, a centre set before the zoom (as the map activity does) stays exact
		getController().setZoom(getMaxZoomLevel());
		// DelayedMapListener passes an event on only after a pause in scrolling or zooming, so the
		// scale is computed once per movement.
		setMapListener(new DelayedMapListener(new MapListener() {
			@Override
			public boolean onScroll(ScrollEvent event) {
				scaleUpdater.run();
				return true;
			}

			@Override
			public boolean onZoom(ZoomEvent event) {
				scaleUpdater.run();
				return true;
			}
		}));
	}

	/**
	 * Switches between the summer and the winter tiles
	 */
	public void setWinterMap(boolean winter) {
		ITileSource source = winter ? WINTER : SUMMER;
		// Compared by reference with the two constants; the same source is not set again, and the
		// map just redraws.
		if (getTileProvider().getTileSource() != source) {
			setTileSource(source);
		}
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// only when the size changed, so the text set by the scale (a new layout pass) ends here
		if (changed) {
			// Posted, so the scale is computed after the layout pass is over.
			post(scaleUpdater);
		}
	}
}
