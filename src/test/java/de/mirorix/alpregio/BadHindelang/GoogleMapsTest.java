/*
 * Tests the Google map mode inside MapsGroup, reusing the OpenStreetMapTest helpers to open the
 * list, tour and standalone maps and to pick entries of the map-type dialog. A Google map is
 * reached in one of two ways. One is switching from the default summer tile map through the
 * dialog. The other is presetting MapsGroup.CURRENT_MAP before the map opens. The tests then read
 * the MyMapView overlays by index: markers or position first, the tour path second, linked points
 * of interest third. CURRENT_MAP is a static shared by all tests, so summerMap() resets it before
 * each one.
 */
package de.mirorix.alpregio.BadHindelang;

import static de.mirorix.alpregio.BadHindelang.OpenStreetMapTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import de.mirorix.host.AppTestBase;
import de.mirorix.maputils.MyMapView;
import de.mirorix.maputils.PathOverlay;

/** Issue 8: the Google map mode (on the Maps v1 stand-in). */
public class GoogleMapsTest extends AppTestBase {
	@Before
	public void summerMap() {
		MapsGroup.CURRENT_MAP = MapsGroup.MAP_OUTDOORACTIVE_SUMMER;
	}

	/** "Google Maps" in the map-type dialog of an outdooractive map, once its markers are shown. */
	static GoogleMaps toGoogle(Activity osm) {
		// The map-type dialog is used only after the markers have loaded, which the progress bar
		// turning GONE signals.
		assertTrue(waitUntil(() -> osm.findViewById(R.id.progressBarMapsOSM).getVisibility() == View.GONE, 10000));
		// Dialog entry 2 picks Google Maps; the Google activity then lives in the same MapsGroup
		// parent.
		chooseMapType(osm, 2);
		return ((MapsGroup) osm.getParent()).getGoogleMapsActivity();
	}

	/** The standalone map, with Google Maps chosen earlier in this process. */
	static GoogleMaps standaloneGoogle() {
		// Set before opening, so the standalone map starts in Google mode without going through
		// the dialog.
		MapsGroup.CURRENT_MAP = MapsGroup.MAP_GOOGLE;
		return openStandalone().getGoogleMapsActivity();
	}

	static MyMapView view(GoogleMaps map) {
		return (MyMapView) map.findViewById(R.id.mapview);
	}

	@SuppressWarnings("unchecked")
	static ItemizedOverlay<OverlayItem> items(GoogleMaps map, int index, int size) {
		List<Overlay> overlays = view(map).getOverlays();
		// Overlays are added asynchronously; this polls until the overlay at the index exists and
		// holds exactly the expected number of items.
		assertTrue(waitUntil(() -> overlays.size() > index && ((ItemizedOverlay<OverlayItem>) overlays.get(index)).size() == size, 10000));
		return (ItemizedOverlay<OverlayItem>) overlays.get(index);
	}

	@Test
	public void listMapShowsMarkersWhoseBalloonOpensDetails() {
		DetailListTabActivity list = openList();
		GoogleMaps map = toGoogle(group(list, "karteListe").getOpenStreetMapActivity());
		ItemizedOverlay<OverlayItem> markers = items(map, 0, 2);
		// sorted by title in the list tab, and back on the map
		list.getTabHost().setCurrentTab(0);
		list.getTabHost().setCurrentTab(1);
		// Marker order is not relied on, so the Iseler marker is picked by its title.
		OverlayItem iseler = markers.getItem(markers.getItem(0).getTitle().startsWith("Gipfel") ? 0 : 1);
		assertEquals(47498000, iseler.getPoint().getLatitudeE6());
		// The balloon is tapped 5 px above the marker's projected point.
		Point p = view(map).getProjection().toPixels(iseler.getPoint(), null);
		checkIselerBalloon(view(map), p.x, p.y - 5);
	}

	@Test
	public void closingASearchShowsTheWholeListAgainOnTheSatelliteMap() {
		DetailListTabActivity list = openList();
		GoogleMaps map = toGoogle(group(list, "karteListe").getOpenStreetMapActivity());
		// Entry 3 switches to satellite; the search and its closing must still update that map.
		chooseMapType(map, 3);
		list.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "iseler"));
		items(map, 0, 1);
		((ViewGroup) list.findViewById(R.id.searchCloseButton)).getChildAt(0).performClick();
		items(map, 0, 2);
	}

	@Test
	public void tourMapShowsStartPathAndLinkedPoisFittedToThePath() {
		MapsGroup.CURRENT_MAP = MapsGroup.MAP_GOOGLE;
		GoogleMaps map = group(openTour(), "karteDetails").getGoogleMapsActivity();
		ItemizedOverlay<OverlayItem> start = items(map, 0, 1);
		assertEquals("Startpunkt der Tour", start.getItem(0).getTitle());
		PathOverlay path = (PathOverlay) view(map).getOverlays().get(1);
		// Path bounds in microdegrees: latitude 47.4975 to 47.5125, longitude 10.37 to 10.39.
		assertEquals(List.of(47497500, 47512500, 10370000, 10390000),
				List.of(path.getMinLatitude(), path.getMaxLatitude(), path.getMinLongitude(), path.getMaxLongitude()));
		ItemizedOverlay<OverlayItem> pois = items(map, 2, 2);
		assertEquals(List.of("Gasthof Hirsch", "Hirschalpe"), List.of(pois.getItem(0).getTitle(), pois.getItem(1).getTitle()).stream().sorted().toList());
		MyMapView view = view(map);
		// The screen corners, converted back to coordinates, must enclose the whole path.
		GeoPoint nw = view.getProjection().fromPixels(0, 0), se = view.getProjection().fromPixels(view.getWidth(), view.getHeight());
		assertTrue(nw.getLatitudeE6() >= 47512500 && se.getLatitudeE6() <= 47497500);
		assertTrue(nw.getLongitudeE6() <= 10370000 && se.getLongitudeE6() >= 10390000);
		// Limiting the width to twice the path's 20000 microdegrees of longitude shows the zoom
		// fits the path rather than merely containing it.
		assertTrue(se.getLongitudeE6() - nw.getLongitudeE6() < 2 * 20000);
	}

	@Test
	public void positionButtonTracksFixesAndShowsDegrees() {
		fix(47.505, 10.37);
		GoogleMaps map = standaloneGoogle();
		// The first click starts tracking and adds one position marker; the second click at the
		// end removes it, leaving no overlays.
		v(map, "buttonMapPosition").performClick();
		ItemizedOverlay<OverlayItem> me = items(map, 0, 1);
		assertNear(47.505, 10.37, map.getCurrentLatitudeE6(), map.getCurrentLongitudeE6());
		fix(47.511, 10.381);
		// the new position replaces the old one
		assertEquals(1, me.size());
		assertEquals(47511000, me.getItem(0).getPoint().getLatitudeE6());
		assertNear(47.511, 10.381, map.getCurrentLatitudeE6(), map.getCurrentLongitudeE6());
		// The expected text truncates: 47.511° is 47° 30.66′, shown as 30′, and 0.66′ is 39.6″,
		// shown as 39″; likewise 10.381° gives 22′ 51″.
		assertEquals("47° 30' 39\" N, 10° 22' 51\" O", text(v(map, "locationDegrees")));
		fix(47.1015, 9.0);
		assertEquals("47° 6' 5\" N, 9° 0' 0\" O", text(v(map, "locationDegrees")));
		v(map, "buttonMapPosition").performClick();
		assertTrue(view(map).getOverlays().isEmpty());
	}

	@Test
	public void compassShowsDegreesAndDirection() {
		checkCompass(standaloneGoogle());
	}

	@Test
	public void fullscreenHidesAndRestoresHeaderAndTabs() {
		DetailListTabActivity list = openList();
		checkFullscreen(list, toGoogle(group(list, "karteListe").getOpenStreetMapActivity()));
	}

	@Test
	public void scaleTextFollowsTheZoom() {
		GoogleMaps map = standaloneGoogle();
		draw(view(map));
		// After each zoom change the view is drawn again, so the scale text reflects the new
		// level.
		assertScale(map, 47.505, map.getCurrentZoomLevel());
		view(map).getController().setZoom(view(map).getZoomLevel() + 1);
		draw(view(map));
		assertScale(map, 47.505, map.getCurrentZoomLevel());
	}

	@Test
	public void satelliteOnAndOff() {
		GoogleMaps map = standaloneGoogle();
		chooseMapType(map, 3);
		assertTrue(view(map).isSatellite());
		assertEquals(MapsGroup.MAP_GOOGLE_SATELLITE, MapsGroup.CURRENT_MAP);
		chooseMapType(map, 2);
		assertFalse(view(map).isSatellite());
		assertEquals(MapsGroup.MAP_GOOGLE, MapsGroup.CURRENT_MAP);
	}

	@Test
	public void backToOutdooractiveWinterKeepsCentreAndZoom() {
		GoogleMaps map = standaloneGoogle();
		MapsGroup group = (MapsGroup) map.getParent();
		view(map).getController().setCenter(new GeoPoint(47520000, 10400000));
		view(map).getController().setZoom(15);
		// Entry 1 goes back to the winter tile map, which replaces the Google activity in the
		// group.
		chooseMapType(map, 1);
		assertNull(group.getGoogleMapsActivity());
		OpenStreetMap osm = group.getOpenStreetMapActivity();
		assertEquals(MapsGroup.MAP_OUTDOORACTIVE_WINTER, MapsGroup.CURRENT_MAP);
		assertEquals("OutdoorActiveWinter", osm.getOSMMapView().getTileProvider().getTileSource().name());
		assertNear(47.52, 10.4, osm.getCurrentLatitudeE6(), osm.getCurrentLongitudeE6());
		// The centre carries over, and the expected zoom is one level below the 15 set on the
		// Google map.
		assertEquals(14, osm.getOSMMapView().getZoomLevel());
	}
}
