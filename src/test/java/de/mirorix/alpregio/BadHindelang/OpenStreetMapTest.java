/*
 * Drives the osmdroid map activity OpenStreetMap, held by a MapsGroup, in its three hosts: the
 * detail list's map tab, a tour's details map tab and the standalone menu map. Tests cover markers
 * and their balloons, the tour path, position tracking, compass, fullscreen, scale, map type
 * switching and saving tiles offline. v looks views up by id name so one check fits either map
 * activity. Location, sensors, storage stats, dialogs and toasts go through Robolectric shadows,
 * looper time is advanced with idle, and results that appear later are polled with waitUntil.
 */
package de.mirorix.alpregio.BadHindelang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import microsoft.mappoint.TileSystem;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import de.mirorix.host.AppTestBase;
import de.mirorix.maputils.MyOSMMapView;
import de.mirorix.maputils.OSMPathOverlay;
import de.mirorix.utils.NavigationItemsHelper;

/** Issue 7: the outdooractive (osmdroid) maps. Helpers here serve GoogleMapsTest too. */
public class OpenStreetMapTest extends AppTestBase {
	@Before
	public void summerMap() {
		// CURRENT_MAP is static and outlives each test; the winter test changes it, so every test
		// starts from the summer map.
		MapsGroup.CURRENT_MAP = MapsGroup.MAP_OUTDOORACTIVE_SUMMER;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A GPS fix as the phone reports it. */
	static void fix(double lat, double lon) {
		// Enables the GPS provider and feeds a fix stamped with the current wall and elapsed time,
		// then idles the main looper so work posted for the fix has run before fix returns.
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Within about 30 m. */
	static void assertNear(double lat, double lon, int latE6, int lonE6) {
		// Coordinates are in millionths of a degree; 300 of them are about 33 m of latitude and
		// about 23 m of longitude at 47.5° N.
		assertEquals(lat * 1E6, latE6, 300);
		assertEquals(lon * 1E6, lonE6, 300);
	}

	/** The "Bergtour" list (tours 1001, 1002) as the region filter opens it, map tab selected, fix at 1001's start. */
	static DetailListTabActivity openList() {
		// The fix is set before the list opens, so distances shown later are measured from 1001's
		// start.
		fix(47.505, 10.37);
		// The intent of the menu URI is redirected to the list activity with a regions extra, as
		// the region filter would send it.
		Intent i = NavigationItemsHelper.getIntentFromUri(app(), "tours://Bergtour", "Bergtour")
				.setClass(app(), DetailListTabActivity.class).putExtra("regions", new String[] { "r-allgaeu" });
		DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class, i).setup().get();
		assertTrue(waitUntil(() -> list.findViewById(R.id.progressBarDetailList).getVisibility() == View.GONE
				&& list.getCurrentListElements().size() == 2, 10000));
		list.getTabHost().setCurrentTab(1);
		return list;
	}

	/** The details of tour 1001 as a list click opens them, with the map tab selected. */
	static DetailsTabActivity openTour() {
		Intent i = new Intent(app(), DetailsTabActivity.class).putExtra("headerText", "Rundtour über den Hirschberg")
				.putExtra("touren", true).putExtra("objectId", "1001").putExtra("CASE", 1);
		DetailsTabActivity details = Robolectric.buildActivity(DetailsTabActivity.class, i).setup().get();
		// The tour's data loads after setup; the map tab is selected only once it is there.
		assertTrue(waitUntil(() -> details.getCurrentObjectData() != null, 10000));
		details.getTabHost().setCurrentTab(1);
		return details;
	}

	/** The standalone map of the menu entry "Karte" (menu://map). */
	static MapsGroup openStandalone() {
		return Robolectric.buildActivity(MapsGroup.class, NavigationItemsHelper.getIntentFromUri(app(), "menu://map", "Karte"))
				.setup().get();
	}

	static MapsGroup group(ActivityGroup parent, String tab) {
		return (MapsGroup) parent.getLocalActivityManager().getActivity(tab);
	}

	static View v(Activity map, String id) {
		// Views of the OpenStreetMap activity carry the suffix OSM in their id names, so one
		// helper finds the same control in either map activity.
		String name = id + (map instanceof OpenStreetMap ? "OSM" : "");
		return map.findViewById(map.getResources().getIdentifier(name, "id", map.getPackageName()));
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** Draws as the screen does (osmdroid renews its projection then). */
	static void draw(View v) {
		v.computeScroll();
		// Bitmap.createBitmap rejects zero sizes, so the view must already be laid out.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	/** Map options button, then the map type at list position item. */
	static void chooseMapType(Activity map, int item) {
		v(map, "buttonMapOptions").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog offers four map types; this file uses 0 for the summer map and 2 for the
		// Google map.
		assertEquals(4, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(item);
	}

	/** Compass button, a sensor event of 200.7°, then a tap on the compass closes it. */
	static void checkCompass(Activity map) {
		// An orientation sensor is registered with the shadow manager before the compass opens, so
		// the activity has a sensor to listen to.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(sensor);
		v(map, "buttonCompass").performClick();
		assertEquals(View.VISIBLE, v(map, "compassLayer").getVisibility());
		assertEquals(View.GONE, v(map, "buttonMapPosition").getVisibility());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { 200.7f, 0, 0 }).build());
		// 200.7 is shown as 200, cut rather than rounded, with the direction S.
		assertEquals("200°", text(v(map, "compassDegrees")));
		assertEquals("S", text(v(map, "compassDirection")));
		v(map, "compassView").performClick();
		assertEquals(View.GONE, v(map, "compassLayer").getVisibility());
		assertEquals(View.VISIBLE, v(map, "buttonMapPosition").getVisibility());
		assertFalse(shadowOf(sm).hasListener((android.hardware.SensorEventListener) map));
	}

	/** Fullscreen hides the list's header, tabs, separator and status bar; a second click restores them. */
	static void checkFullscreen(DetailListTabActivity list, Activity map) {
		View[] bars = { list.getTabHost().getTabWidget(), (View) list.getTabsHeader().getParent(), list.getTabSeparatorDetailList() };
		// First pass: one click hides the bars and sets FLAG_FULLSCREEN; second pass: the next
		// click shows them again and clears the flag.
		for (int visibility : new int[] { View.GONE, View.VISIBLE }) {
			v(map, "buttonFullscreen").performClick();
			for (View bar : bars)
				assertEquals(visibility, bar.getVisibility());
			assertEquals(visibility == View.GONE, (list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		}
	}

	/** The scale text: metres across the scale image at the latitude and (osmdroid) zoom. */
	static void assertScale(Activity map, double latitude, int osmZoom) {
		// Web Mercator ground resolution: 156543.03 m per pixel at the equator at zoom 0, times
		// the cosine of the latitude, halved with each zoom level, times the image's width in
		// pixels. At 47.505° and zoom 13 that is about 12.9 m per pixel, so a 100-pixel image
		// reads about 1290 m.
		double metres = 156543.03 * Math.cos(Math.toRadians(latitude)) / (1 << osmZoom) * v(map, "mapScaleImage").getWidth();
		String[] shown = text(v(map, "mapScale")).split(" ");
		assertEquals("m", shown[1]);
		assertEquals(metres, Double.parseDouble(shown[0]), metres * 0.03);
	}

	static List<String> titles(ItemizedIconOverlay<OverlayItem> overlay) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < overlay.size(); i++)
			titles.add(overlay.getItem(i).getTitle());
		Collections.sort(titles);
		return titles;
	}

	@SuppressWarnings("unchecked")
	static ItemizedIconOverlay<OverlayItem> overlay(OpenStreetMap map, int index) {
		List<Overlay> overlays = map.getOSMMapView().getOverlays();
		// The overlay at this index may appear only after setup, so this waits up to 10 s for it.
		assertTrue(waitUntil(() -> overlays.size() > index, 10000));
		return (ItemizedIconOverlay<OverlayItem>) overlays.get(index);
	}

	/** The tile under the point, numbered by osmdroid's own tile system. */
	static Point tile(GeoPoint p, int zoom) {
		// Point to pixel at this zoom, then pixel to tile, the same numbering the saved tile paths
		// use.
		Point px = TileSystem.LatLongToPixelXY(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6, zoom, null);
		return TileSystem.PixelXYToTileXY(px.x, px.y, null);
	}

	/** A tap on the Iseler marker at x, y shows its balloon (title, distance); a tap on that opens its details. */
	static void checkIselerBalloon(ViewGroup mapView, float x, float y) {
		tap(mapView, x, y);
		// The balloon is the map view's first child, with the title and the distance as its first
		// two children.
		ViewGroup balloon = (ViewGroup) mapView.getChildAt(0);
		assertEquals("Gipfeltour auf den Iseler", text(balloon.getChildAt(0)));
		// From the fix at 47.505, 10.37 to 47.498, 10.415: 0.007° of latitude is about 780 m and
		// 0.045° of longitude about 3380 m at this latitude, about 3470 m in all, shown as 3.5 km.
		assertEquals("Entfernung: 3.5 km", text(balloon.getChildAt(1)));
		balloon.performClick();
		Intent details = shadowOf(app()).getNextStartedActivity();
		assertEquals(DetailsTabActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("1002", details.getStringExtra("objectId"));
		assertTrue(details.getBooleanExtra("touren", false));
	}

	@Test
	public void listMapShowsMarkersWhoseBalloonOpensDetailsAfterResorting() {
		DetailListTabActivity list = openList();
		OpenStreetMap map = group(list, "karteListe").getOpenStreetMapActivity();
		ItemizedIconOverlay<OverlayItem> markers = overlay(map, 0);
		assertEquals(List.of("Gipfeltour auf den Iseler", "Rundtour über den Hirschberg"), titles(markers));
		// sorted by title in the list tab, and back on the map the markers stay as they are
		list.getTabHost().setCurrentTab(0);
		assertEquals("1002", list.getCurrentListElements().get(0).getId());
		list.getTabHost().setCurrentTab(1);
		// The Iseler marker is picked by title, since the overlay's item order is not relied on.
		OverlayItem iseler = markers.getItem(markers.getItem(0).getTitle().startsWith("Gipfel") ? 0 : 1);
		assertEquals(new GeoPoint(47.498, 10.415), iseler.getPoint());
		MyOSMMapView view = map.getOSMMapView();
		draw(view);
		Point p = view.getProjection().toMapPixels(iseler.getPoint(), null);
		Rect screen = view.getProjection().getScreenRect();
		// World pixels minus the screen rectangle's origin give view coordinates; the tap falls 10
		// pixels above the marker's point.
		checkIselerBalloon(view, p.x - screen.left, p.y - screen.top - 10);
	}

	@Test
	public void tourMapShowsStartPathAndLinkedPoisZoomedToThePath() {
		OpenStreetMap map = group(openTour(), "karteDetails").getOpenStreetMapActivity();
		ItemizedIconOverlay<OverlayItem> start = overlay(map, 0);
		// Overlays by index: 0 the start marker, 1 the path, 2 the pois linked to the tour.
		assertEquals(List.of("Startpunkt der Tour"), titles(start));
		assertEquals(new GeoPoint(47.505, 10.37), start.getItem(0).getPoint());
		OSMPathOverlay path = (OSMPathOverlay) map.getOSMMapView().getOverlays().get(1);
		// Path bounds in millionths of a degree: latitude 47.4975 to 47.5125, longitude 10.37 to
		// 10.39.
		assertEquals(List.of(47497500, 47512500, 10370000, 10390000),
				List.of(path.getMinLatitude(), path.getMaxLatitude(), path.getMinLongitude(), path.getMaxLongitude()));
		assertEquals(List.of("Gasthof Hirsch", "Hirschalpe"), titles(overlay(map, 2)));
		BoundingBoxE6 box = map.getOSMMapView().getBoundingBox();
		// The visible box contains the whole path, and a width under 40000, twice the path's
		// 20000, shows the map zoomed to the path rather than left wide.
		assertTrue(box.getLatNorthE6() >= 47512500 && box.getLatSouthE6() <= 47497500);
		assertTrue(box.getLonWestE6() <= 10370000 && box.getLonEastE6() >= 10390000);
		assertTrue(box.getLongitudeSpanE6() < 2 * 20000);
	}

	@Test
	public void positionButtonTracksFixesAndShowsDegrees() {
		fix(47.505, 10.37);
		OpenStreetMap map = openStandalone().getOpenStreetMapActivity();
		MyOSMMapView view = map.getOSMMapView();
		// Turning tracking on adds a position marker as overlay 0 and records tracking in the
		// activity's intent.
		v(map, "buttonMapPosition").performClick();
		@SuppressWarnings("unchecked")
		ItemizedIconOverlay<OverlayItem> me = (ItemizedIconOverlay<OverlayItem>) view.getOverlays().get(0);
		assertEquals(1, me.size());
		assertTrue(map.getIntent().getBooleanExtra("tracking", false));
		fix(47.511, 10.381);
		// the new position replaces the old one
		assertEquals(1, me.size());
		assertEquals(new GeoPoint(47.511, 10.381), me.getItem(0).getPoint());
		// Two seconds of looper time pass before the centre is checked against the new fix.
		idle(2000);
		draw(view);
		assertNear(47.511, 10.381, view.getMapCenter().getLatitudeE6(), view.getMapCenter().getLongitudeE6());
		// 47.511° is 47° 30.66', that is 30' 39.6", shown as 39: seconds are cut, not rounded;
		// 10.381° gives 22' 51.6", shown as 51, with O as the east letter.
		assertEquals("47° 30' 39\" N, 10° 22' 51\" O", text(v(map, "locationDegrees")));
		v(map, "buttonMapPosition").performClick();
		assertTrue(view.getOverlays().isEmpty());
	}

	@Test
	public void compassShowsDegreesAndDirection() {
		checkCompass(openStandalone().getOpenStreetMapActivity());
	}

	@Test
	public void fullscreenHidesAndRestoresHeaderAndTabs() {
		DetailListTabActivity list = openList();
		checkFullscreen(list, group(list, "karteListe").getOpenStreetMapActivity());
	}

	@Test
	public void scaleTextFollowsTheZoom() {
		OpenStreetMap map = openStandalone().getOpenStreetMapActivity();
		draw(map.getOSMMapView());
		idle(200);
		assertScale(map, 47.505, 13);
		map.getOSMMapView().getController().setZoom(14);
		idle(200);
		assertScale(map, 47.505, 14);
	}

	@Test
	public void winterMapShowsOnlyWinterTilesAndTheDialogSwitchesToSummerAndGoogle() throws InterruptedException {
		// from 15 November to 31 March the first map is the winter map
		MapsGroup.CURRENT_MAP = MapsGroup.MAP_OUTDOORACTIVE_WINTER;
		// the tiles that maps of earlier tests still load are not this map's
		for (int n = -1; n != apistub.ApiServer.requests().size(); Thread.sleep(300))
			n = apistub.ApiServer.requests().size();
		// The loop above samples the request count every 300 ms until two samples agree, so the
		// log is cleared only once requests from earlier maps have stopped arriving.
		apistub.ApiServer.requests().clear();
		MapsGroup group = openStandalone();
		OpenStreetMap map = group.getOpenStreetMapActivity();
		assertEquals("OutdoorActiveWinter", map.getOSMMapView().getTileProvider().getTileSource().name());
		draw(map.getOSMMapView());
		// Winter tiles at zoom 13 are requested, and half a second later no summer tile path has
		// been requested.
		assertTrue(waitUntil(() -> apistub.ApiServer.requests().toString().contains("/mobile/winter/13/"), 10000));
		idle(500);
		assertFalse(apistub.ApiServer.requests().toString(), apistub.ApiServer.requests().toString().contains("/mobile/map/"));
		chooseMapType(map, 0);
		assertEquals(MyOSMMapView.SUMMER_NAME, map.getOSMMapView().getTileProvider().getTileSource().name());
		chooseMapType(map, 2);
		assertNull(group.getOpenStreetMapActivity());
		GoogleMaps google = group.getGoogleMapsActivity();
		assertEquals(MapsGroup.MAP_GOOGLE, MapsGroup.CURRENT_MAP);
		// the map's start point (config) stays the centre
		assertNear(47.505, 10.37, google.getCurrentLatitudeE6(), google.getCurrentLongitudeE6());
		assertEquals(13, google.getCurrentZoomLevel());
	}

	@Test
	public void standaloneMapSavesTheDraggedAreaOffline() throws Exception {
		MapsGroup group = openStandalone();
		OpenStreetMap map = group.getOpenStreetMapActivity();
		MyOSMMapView view = map.getOSMMapView();
		view.getController().setZoom(9);
		RoboMenu menu = new RoboMenu(group);
		group.onCreateOptionsMenu(menu);
		group.onPrepareOptionsMenu(menu);
		assertTrue(menu.findMenuItem("Karte offline speichern").isVisible());
		group.onOptionsItemSelected(menu.findMenuItem("Karte offline speichern"));
		// below zoom 11 the map first zooms in to 11
		assertEquals(11, view.getZoomLevel());
		assertEquals(View.VISIBLE, v(map, "savingLayer").getVisibility());
		draw(view);
		// dragged from the lower right to the upper left
		View saving = map.findViewById(R.id.savingViewOSM);
		// The expected area takes the drag's end point as its north-west corner and its start
		// point as its south-east corner.
		touch(saving, MotionEvent.ACTION_DOWN, 170, 180);
		touch(saving, MotionEvent.ACTION_MOVE, 160, 170);
		touch(saving, MotionEvent.ACTION_UP, 150, 160);
		TreeSet<String> expected = new TreeSet<String>(), entries = new TreeSet<String>();
		GeoPoint nw = (GeoPoint) view.getProjection().fromPixels(150, 160), se = (GeoPoint) view.getProjection().fromPixels(170, 180);
		// Every tile between the two corners' tiles at zooms 10 to 16, named source/zoom/x/y.png.
		for (int z = 10; z <= 16; z++) {
			Point a = tile(nw, z), b = tile(se, z);
			for (int x = a.x; x <= b.x; x++)
				for (int y = a.y; y <= b.y; y++)
					expected.add(MyOSMMapView.SUMMER_NAME + "/" + z + "/" + x + "/" + y + ".png");
		}
		// the space check needs exactly the expected count of tiles (35480 bytes each)
		File sd = Environment.getExternalStorageDirectory();
		// Available space is blocks times BLOCK_SIZE, at most one byte short of the tiles' total,
		// so the first attempt lacks space and blocks + 1 is enough: with a block size of 4096 and
		// 100 tiles, 3548000 bytes are needed, 866 blocks give 3547136 and 867 give 3551232.
		int blocks = (int) ((expected.size() * 35480L - 1) / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(sd, 100000, blocks, blocks);
		map.findViewById(R.id.buttonSaveOffline).performClick();
		assertTrue(waitUntil(() -> "Download fehlgeschlagen. Nicht genügend Speicherplatz auf der SD Karte."
				.equals(ShadowToast.getTextOfLatestToast()), 10000));
		ShadowStatFs.registerStats(sd, 100000, blocks + 1, blocks + 1);
		map.findViewById(R.id.buttonSaveOffline).performClick();
		assertTrue(waitUntil(() -> "Download erfolgreich.".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertEquals(100, ((ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progressDialogBar)).getProgress());
		// Exactly one archive named offline_….zip, holding exactly the expected tiles.
		File[] zips = new File(sd, "osmdroid").listFiles((d, n) -> n.matches("offline_.*\\.zip"));
		assertEquals(1, zips.length);
		try (ZipFile zip = new ZipFile(zips[0])) {
			zip.stream().forEach(e -> entries.add(e.getName()));
		}
		assertEquals(expected, entries);
		// The last entry split at / and . gives source name, zoom, x and y; osmdroid's archive
		// reader must find that tile in the zip.
		String[] last = expected.last().split("[/.]");
		assertNotNull(ArchiveFileFactory.getArchiveFile(zips[0]).getInputStream(MyOSMMapView.SUMMER,
				new MapTile(Integer.parseInt(last[1]), Integer.parseInt(last[2]), Integer.parseInt(last[3]))));

		// tiles that keep failing (a file where the folder of zoom 16 goes) end the save as failed
		File staging = new File(sd, MyOSMMapView.SUMMER_NAME);
		// The staging folder named after the tile source is gone after a finished save; with a
		// file named 16 in the recreated folder, the zoom-16 folder cannot be made there.
		assertTrue(waitUntil(() -> !staging.exists(), 5000));
		staging.mkdirs();
		new File(staging, "16").createNewFile();
		map.findViewById(R.id.buttonSaveOffline).performClick();
		assertTrue(waitUntil(() -> "Download fehlgeschlagen.".equals(ShadowToast.getTextOfLatestToast()), 20000));

		// without an SD card the save says so
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		map.findViewById(R.id.buttonSaveOffline).performClick();
		assertTrue(waitUntil(() -> "Download fehlgeschlagen. Es konnte keine SD Karte gefunden werden."
				.equals(ShadowToast.getTextOfLatestToast()), 10000));
	}
}
