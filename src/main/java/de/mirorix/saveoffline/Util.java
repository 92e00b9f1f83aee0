/*
 * Converts a coordinate to the index of the map tile that holds it and reports the free bytes on
 * external storage.
 */
package de.mirorix.saveoffline;

import android.os.Environment;
import android.os.StatFs;

public class Util {
	public static TileInfo getMapTileFromCoordinates(double aLat, double aLon, int zoom) {
		// Example: longitude 0 at zoom 10 gives 180/360 × 1024 = 512.
		int xtile = (int) Math.floor((aLon + 180) / 360 * (1 << zoom));
		// Example: latitude 0 gives log(0 + 1) = 0, so (1 − 0)/2 × 1024 = 512.
		int ytile = (int) Math.floor((1 - Math.log(Math.tan(Math.PI * aLat / 180) + 1 / Math.cos(Math.PI * aLat / 180)) / Math.PI) / 2 * (1 << zoom));
		return new TileInfo(xtile, ytile, zoom);
	}

	public static float bytesAvailableOnSdCard() {
		float bytesAvailable = 0;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			// Both factors are cast to long before multiplying, so large cards do not overflow
			// int.
			bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
		}

		return bytesAvailable;
	}
}
