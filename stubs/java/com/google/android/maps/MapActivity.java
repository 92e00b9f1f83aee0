/*
 * A stand-in of the Google Maps v1 add-on (com.google.android.maps), which no registry serves, written for this
 * project. It keeps centre, zoom, satellite flag and overlays, projects with Web Mercator and draws the overlays
 * on a plain background; it loads no tiles.
 */
package com.google.android.maps;

import android.app.Activity;

/** Base class of activities that show a MapView. */
public abstract class MapActivity extends Activity {
	/** Whether the activity shows route information (a licence matter of the original; unused here). */
	protected abstract boolean isRouteDisplayed();
}
