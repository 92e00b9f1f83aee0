/*
 * Holds a single string ID in a package-private field, read through getId.
 */
package de.mirorix.objects;

/**
 * The elevation profile of a tour; its ID is the image ID of the profile picture.
 */
public class ElevationProfile {

	String id;

	public String getId() {
		return id;
	}
}
