/*
 * Orders TourOrPoi items by straight-line distance from a location read once in the constructor,
 * nearest first. An item whose latitude or longitude is zero counts as having no coordinates and
 * sorts after items that have them. When no location was available, every pair compares equal.
 */
package de.mirorix.utils;

import android.location.Location;

import de.mirorix.alpregio.BadHindelang.LocationManagement;
import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

/**
 * The Class {@link TourOrPoiDistanceComparator} sorts a list of toursOrPois by the distance to the current location
 */
public class TourOrPoiDistanceComparator implements Comparator<TourOrPoi> {

    /**
     * Read only in the constructor, so later location updates do not change an existing
     * comparator's order.
     */
    private Location currentLocation = null;
    /**
     * Shared across compare calls, and each call overwrites them before reading.
     */
    private double latitude1, longitude1, latitude2, longitude2;
    private Location tmp1, tmp2;

    public TourOrPoiDistanceComparator() {
        currentLocation = LocationManagement.CURRENT_LOCATION;
        tmp1 = new Location("Temporary1");
        tmp2 = new Location("Temporary2");
    }

    @Override
    public int compare(TourOrPoi object1, TourOrPoi object2) {
        // Stays 0 (equal) when there is no location or neither item has coordinates.
        int i = 0;
        if (currentLocation != null) {
            latitude1 = object1.getLatitude();
            longitude1 = object1.getLongitude();
            latitude2 = object2.getLatitude();
            longitude2 = object2.getLongitude();

            //sort POI/tours without coordinates/geopaths to the end if there are other ones with coordinates/geopaths
            if ((latitude1 != 0 && longitude1 != 0) || (latitude2 != 0 && longitude2 != 0)) {
                if (latitude1 != 0 && longitude1 != 0) {
                    if (latitude2 != 0 && longitude2 != 0) {
                        tmp1.setLatitude(latitude1);
                        tmp1.setLongitude(longitude1);
                        tmp2.setLatitude(latitude2);
                        tmp2.setLongitude(longitude2);
                        if (currentLocation.distanceTo(tmp1) < currentLocation.distanceTo(tmp2)) {
                            i = -1;
                        } else if (currentLocation.distanceTo(tmp1) != currentLocation.distanceTo(tmp2)) {
                            i = 1;
                        }
                    } else {
                        // Example: first at (47.5, 10.4), second with latitude 0 gives -1, so the
                        // first sorts earlier.
                        i = -1;
                    }
                } else {
                    i = 1;
                }
            }
        }
        return i;
    }
}
