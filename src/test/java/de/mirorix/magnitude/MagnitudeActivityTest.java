/*
 * Opens a Bergtour list with a simulated GPS fix and an orientation sensor, then selects the AR
 * tab. After each heading is sent through the sensor, the AR view is drawn onto a recording
 * canvas, so the tests can read which titles appear at which x. A last test checks how
 * MagnitudeActivity.screenX maps bearing and heading to x.
 */
package de.mirorix.magnitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import de.mirorix.alpregio.BadHindelang.DetailListTabActivity;
import de.mirorix.alpregio.BadHindelang.R;
import de.mirorix.host.AppTestBase;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.NavigationItemsHelper;

public class MagnitudeActivityTest extends AppTestBase {
	/**
	 * Index of the AR tab's indicator in the list's tab widget.
	 */
	private static final int AR_TAB = 5;
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
	private final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
	/** 1.7 km due south of tour 1001 "Rundtour über den Hirschberg"; tour 1002 lies east-north-east */
	private final Location fix = location(LocationManager.GPS_PROVIDER, 47.49, 10.37);
	private DetailListTabActivity list;

	private static Location location(String provider, double lat, double lon) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	/** the Bergtour list as the main menu opens it with the region filter off, and a location fix */
	private void openList() {
		// Registered before the list is built, so the sensor is there before any activity starts.
		shadowOf(sensors).addSensor(orientation);
		Intent intent = NavigationItemsHelper.getIntentFromUri(ctx, "tours://Bergtour", "Bergtour")
				.setClass(ctx, DetailListTabActivity.class);
		list = Robolectric.buildActivity(DetailListTabActivity.class, intent).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.detailList);
		// Two entries and a hidden progress bar show that the list has finished loading; only then
		// is the fix delivered.
		assertTrue(waitUntil(() -> rows.getAdapter().getCount() == 2
				&& list.findViewById(R.id.progressBarDetailList).getVisibility() == View.GONE, 15000));
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** taps the AR tab's indicator */
	private MagnitudeActivity selectArTab() {
		list.getTabWidget().getChildTabViewAt(AR_TAB).performClick();
		MagnitudeActivity ar = (MagnitudeActivity) list.getLocalActivityManager().getActivity("augmentedReality");
		// A width above zero shows the AR view has been laid out, and drawing it into a bitmap of
		// its size needs that, since a zero-size bitmap cannot be created.
		assertTrue(waitUntil(() -> arView(ar).getWidth() > 0, 5000));
		return ar;
	}

	private static View arView(MagnitudeActivity ar) {
		// Relies on the order of views under android.R.id.content: the first child's child 1 is
		// taken as the AR view.
		return ((ViewGroup) ((ViewGroup) ar.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
	}

	/** turns the phone to the heading and returns what the AR view draws: title → x */
	private List<Object[]> drawnAt(MagnitudeActivity ar, float heading) {
		// values[0] is the azimuth in degrees.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] { heading, 0, 0 }).setTimestamp(1).build());
		View arView = arView(ar);
		List<Object[]> drawn = new ArrayList<Object[]>();
		arView.draw(new Canvas(Bitmap.createBitmap(arView.getWidth(), arView.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				// Distance labels end in "km" or " m" and are skipped, so only titles and their x
				// positions are kept.
				if (!text.contains("km") && !text.endsWith(" m")) drawn.add(new Object[] { text, x });
			}
		});
		return drawn;
	}

	@Test
	public void arTabPlacesTheListsObjectsByTheHeading() {
		openList();
		MagnitudeActivity ar = selectArTab();
		int centre = ar.findViewById(android.R.id.content).getWidth() / 2;
		List<Object[]> north = drawnAt(ar, 0);
		// Tour 1002 lies about 75 degrees off north, beyond the 30 degrees to either side that
		// screenX keeps on screen, so only tour 1001 is drawn.
		assertEquals(1, north.size());
		assertEquals("Rundtour über den Hirschberg", north.get(0)[0]);
		// Tour 1001 lies due north of the fix, so at heading 0 it is at the centre, within one
		// pixel.
		assertEquals(centre, (Float) north.get(0)[1], 1);
		// turning a little moves it left, turning further moves it off screen
		assertEquals(centre / 2f, (Float) drawnAt(ar, 15).get(0)[1], 1);
		// facing tour 1002's start, 75° off north
		List<Object[]> east = drawnAt(ar, fix.bearingTo(location("", 47.498, 10.415)));
		// Facing tour 1002 centres it and turns tour 1001, about 75 degrees to the left, off
		// screen.
		assertEquals(1, east.size());
		assertEquals("Gipfeltour auf den Iseler", east.get(0)[0]);
		assertEquals(centre, (Float) east.get(0)[1], 1);
	}

	@Test
	public void selectingAgainRebuildsWithoutDuplicatesAndLeavingRestoresTheList() {
		openList();
		MagnitudeActivity ar = selectArTab();
		View header = (View) list.getTabsHeader().getParent();
		// The AR tab hides the tab widget and the header and makes the window fullscreen.
		assertEquals(View.GONE, list.getTabWidget().getVisibility());
		assertEquals(View.GONE, header.getVisibility());
		assertTrue((list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// The frame's third child is the button that leaves the AR view; clicking it returns to
		// tab 0 and restores the tabs, header, separator and normal window.
		ViewGroup frame = (ViewGroup) ((ViewGroup) ar.findViewById(android.R.id.content)).getChildAt(0);
		((Button) frame.getChildAt(2)).performClick();
		assertEquals(0, list.getTabHost().getCurrentTab());
		assertEquals(View.VISIBLE, list.getTabWidget().getVisibility());
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(View.VISIBLE, list.getTabSeparatorDetailList().getVisibility());
		assertEquals(0, list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// meanwhile one object lost its coordinates: it is left out, the other is there once
		for (TourOrPoi t : list.getCurrentListElements()) {
			if (t.getId().equals("1002")) {
				t.setLatitude(0);
				t.setLongitude(0);
			}
		}
		// The same MagnitudeActivity instance comes back, and a single title at heading 0 shows
		// that tour 1001 was not added a second time.
		assertTrue(ar == selectArTab());
		assertEquals(1, drawnAt(ar, 0).size());
		// Facing the point 0,0 draws nothing, so tour 1002 is not drawn at that position.
		assertEquals(0, drawnAt(ar, fix.bearingTo(location("", 0, 0))).size());
	}

	@Test
	public void bearingMapsToScreenAcrossNorth() {
		int w = 600;
		// The expected values follow x = w/2 + (bearing - heading) * w / 60, with the difference
		// taken into -180..180; for example, 60 against 90 gives 300 - 30 * 10 = 0.
		assertEquals(300, MagnitudeActivity.screenX(90, 90, w), 0.01);
		// half the field of view to either side are the screen edges
		assertEquals(0, MagnitudeActivity.screenX(60, 90, w), 0.01);
		assertEquals(600, MagnitudeActivity.screenX(120, 90, w), 0.01);
		// across north, and with Location.bearingTo's negative bearings
		assertEquals(100, MagnitudeActivity.screenX(350, 10, w), 0.01);
		assertEquals(500, MagnitudeActivity.screenX(10, 350, w), 0.01);
		assertEquals(300, MagnitudeActivity.screenX(-90, 270, w), 0.01);
		// -170 counts as 190, which is 10 degrees right of 180 and gives 400.
		assertEquals(400, MagnitudeActivity.screenX(-170, 180, w), 0.01);
		// behind the viewer is far off screen on either side
		assertTrue(Math.abs(MagnitudeActivity.screenX(180, 0, w) - 300) >= 3 * w - 0.01);
	}
}
