package de.mirorix.alpregio.BadHindelang;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Lazily created singleton over GPS and network updates. It keeps the most precise recent fix in
 * CURRENT_LOCATION and forwards every fix to the registered listeners.
 */
public class LocationManagement {
	private ArrayList<OnNewLocationListener> onNewLocationListeners = new ArrayList<OnNewLocationListener>();
	private ArrayList<OnNewLocationListener> accurateListeners = new ArrayList<OnNewLocationListener>();

	private LocationManager locationManager;
	private LocationListener gpsLocationListener;
	private LocationListener networkLocationListener;

	/**
	 * Intervals in ms: 1 while accurate tracking is held, otherwise 1000*60*5 = 300000 (5 min).
	 * Every request uses a minimum distance of 0.
	 */
	private static final long MINTIME_SHORT = 1;
	private static final long MINTIME_LONG = 1000 * 60 * 5;

	private static LocationManagement unique = null;
	public static Location CURRENT_LOCATION;

	private LocationManagement() {
		startLocationObserving();
	}

	private void startLocationObserving() {
		locationManager = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);

		gpsLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				// A new fix replaces CURRENT_LOCATION if none is stored, if only the new one has
				// an accuracy, if its accuracy radius is strictly smaller, or if the stored fix is
				// one long update interval older, so that the position follows the user.
				if (CURRENT_LOCATION == null
						|| location.getTime() - CURRENT_LOCATION.getTime() >= MINTIME_LONG
						|| (location.hasAccuracy()
								&& !CURRENT_LOCATION.hasAccuracy() || (location
								.hasAccuracy()
								&& CURRENT_LOCATION.hasAccuracy() && location
								.getAccuracy() < CURRENT_LOCATION.getAccuracy()))) {
					CURRENT_LOCATION = location;
				}

				// GPS fixes reach both callbacks. Network fixes reach only
				// onNewUnaccurateLocation.
				for (OnNewLocationListener listener : onNewLocationListeners) {
					if (listener != null) {
						listener.onNewAccurateLocation(location);
						listener.onNewUnaccurateLocation(location);
					}
				}
			}

			@Override
			public void onProviderDisabled(String provider) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

		};
		networkLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				if (CURRENT_LOCATION == null
						|| location.getTime() - CURRENT_LOCATION.getTime() >= MINTIME_LONG
						|| (location.hasAccuracy()
								&& !CURRENT_LOCATION.hasAccuracy() || (location
								.hasAccuracy()
								&& CURRENT_LOCATION.hasAccuracy() && location
								.getAccuracy() < CURRENT_LOCATION.getAccuracy()))) {
					CURRENT_LOCATION = location;
				}

				for (OnNewLocationListener listener : onNewLocationListeners) {
					if (listener != null)
						listener.onNewUnaccurateLocation(location);
				}
			}

			@Override
			public void onProviderDisabled(String provider) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

		};
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				MINTIME_LONG, 0, gpsLocationListener);
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, MINTIME_LONG, 0,
				networkLocationListener);
	}

	/**
	 * The first call registers both providers at the 5 min interval and needs MyApplication's
	 * context.
	 */
	public static LocationManagement instance() {
		if(unique == null) {
			unique = new LocationManagement();
		}
		return unique;
	}

	/**
	 * Requests are counted as list entries, so the same caller enabling twice counts twice. Only
	 * the first request switches GPS to the 1 ms interval. Returns whether GPS is enabled, because
	 * fast updates never arrive while it is off.
	 */
	public boolean enableAccurateTracking(OnNewLocationListener caller) {
		// the caller is added to a list so it can be detected when the last
		// caller disables accurate tracking
		accurateListeners.add(caller);

		if (accurateListeners.size() == 1) {
			// Remove GPS updates
			locationManager.removeUpdates(gpsLocationListener);

			// add short update interval in order to get accurate locations. is
			// removed by disableAccurateTracking
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					MINTIME_SHORT, 0, gpsLocationListener);
		}
		return isGpsProviderEnabled();
	}

	/**
	 * Removes one entry per call and ignores callers that never enabled. The 5 min interval
	 * returns only after the last entry is gone.
	 */
	public void disableAccurateTracking(OnNewLocationListener caller) {
		if (accurateListeners.remove(caller)) {
			if (accurateListeners.size() == 0) {
				// remove short updates requested by enableAccurateTracking()
				locationManager.removeUpdates(gpsLocationListener);
				// Request periodic updates
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, MINTIME_LONG, 0,
						gpsLocationListener);
			}
		}
	}

	/**
	 * Prefers the last GPS fix and falls back to the network one. May return null if neither
	 * exists.
	 */
	public Location getLastKnownLocation() {
		Location loc = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc == null) {
			loc = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return loc;
	}

	public boolean isGpsProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public void setOnNewLocationListener(
			OnNewLocationListener onNewLocationListener) {
		onNewLocationListeners.add(onNewLocationListener);
	}

	/**
	 * Releases the caller's accurate-tracking request before dropping it, so GPS does not stay on
	 * the fast interval.
	 */
	public void removeOnNewLocationListener(
			OnNewLocationListener onNewLocationListener) {
		disableAccurateTracking(onNewLocationListener);
		onNewLocationListeners.remove(onNewLocationListener);
	}

	/**
	 * Clears every listener and accurate request at once, whatever the counts, and restores the 5
	 * min interval.
	 */
	public void removeAllOnNewLocationListeners() {
		onNewLocationListeners.clear();
		accurateListeners.clear();
		// reset GPS update rate
		locationManager.removeUpdates(gpsLocationListener);
		// Request periodic updates
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				MINTIME_LONG, 0, gpsLocationListener);
	}

	public interface OnNewLocationListener {
		public void onNewAccurateLocation(Location location);

		public void onNewUnaccurateLocation(Location location); //!< event called for new positions from GPS and network provider
	}
}
