package de.mirorix.objects;

/**
 * A POI with all attributes
 */
public class DetailedPoi extends TourOrPoi {
	
}
