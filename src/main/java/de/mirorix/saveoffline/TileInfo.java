/*
 * Value object for one map tile. equals and hashCode cover x, y and zoom, so tiles can be
 * collected in sets without duplicates, and toString gives the z/x/y form.
 */
package de.mirorix.saveoffline;

/**
 * One slippy-map tile, given by its numbers x and y at a zoom level.
 */
public class TileInfo {

	public final int x;
	public final int y;
	public final int zoom;

	public TileInfo(int x, int y, int zoom) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof TileInfo) {
			TileInfo t = (TileInfo) o;
			return x == t.x && y == t.y && zoom == t.zoom;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Zoom 12, x 2170 and y 1415 give (12 * 31 + 2170) * 31 + 1415 = 80217; equal tiles always
		// hash alike.
		return (zoom * 31 + x) * 31 + y;
	}

	/**
	 * The tile path like '12/2170/1415'.
	 */
	@Override
	public String toString() {
		return zoom + "/" + x + "/" + y;
	}
}
