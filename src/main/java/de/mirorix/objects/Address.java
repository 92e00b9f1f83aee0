/*
 * Holds a POI's street, house number, zip code and town in package-private fields that have only
 * getters; any of them may be null.
 */
package de.mirorix.objects;

/**
 * The postal address of a POI.
 */
public class Address {

	String street;
	String housenumber;
	String zipcode;
	String town;

	public String getStreet() {
		return street;
	}

	public String getHousenumber() {
		return housenumber;
	}

	public String getZipcode() {
		return zipcode;
	}

	public String getTown() {
		return town;
	}
}
