/*
 * Checks two rules: Util.getMapTileFromCoordinates against known slippy-map tile numbers, and
 * OSMSavingView's rectangle, which is fed synthetic touches and read back as pixel bounds.
 */
package de.mirorix.saveoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.mirorix.host.AppTestBase;
import de.mirorix.maputils.OSMSavingView;

/** The rules saving a map area rests on: slippy-map tile numbers and the dragged rectangle. */
public class SaveMapTilesTaskTest extends AppTestBase {
	@Test
	public void tileNumbersInAllFourQuadrants() {
		// Each row holds latitude, longitude, zoom, expected x and expected y; for the first row,
		// x = floor((10.37 + 180) / 360 * 2^13) = floor(4331.98) = 4331.
		double[][] points = { { 47.505, 10.37, 13, 4331, 2864 }, { -33.8688, 151.2093, 10, 942, 614 },
				{ 40.7128, -74.006, 16, 19295, 24640 }, { -22.9068, -43.1729, 12, 1556, 2315 } };
		for (double[] p : points) {
			TileInfo t = Util.getMapTileFromCoordinates(p[0], p[1], (int) p[2]);
			assertEquals(List.of((int) p[3], (int) p[4], (int) p[2]), List.of(t.x, t.y, t.zoom));
		}
	}

	private static int[] drag(OSMSavingView view, float... xy) {
		long t = SystemClock.uptimeMillis();
		view.clearView();
		for (int i = 0; i < xy.length; i += 2) {
			// The first point presses, the last releases and any in between move; all events share
			// one time, and clearView drops the previous rectangle first.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.onTouchEvent(MotionEvent.obtain(t, t, action, xy[i], xy[i + 1], 0));
		}
		return view.getSavingRectPixels();
	}

	@Test
	public void savingRectangleIsNormalisedAndClampedWhateverTheDragDirection() {
		OSMSavingView view = new OSMSavingView(RuntimeEnvironment.getApplication(), null);
		view.layout(0, 0, 300, 200);
		assertArrayEquals(new int[] { 40, 20, 120, 90 }, drag(view, 40, 20, 120, 90));
		// Dragging from right to left still gives left < right, and the middle point does not
		// change the bounds.
		assertArrayEquals(new int[] { 40, 20, 120, 90 }, drag(view, 120, 20, 80, 50, 40, 90));
		// -30 is clamped to 0 and 250 to the view height of 200.
		assertArrayEquals(new int[] { 0, 20, 120, 200 }, drag(view, 120, 20, -30, 250));
		// a tap draws no area: then the whole visible map is saved
		assertNull(drag(view, 50, 50, 50, 50));
	}
}
