/*
 * Holds one string key in a package-private field, read through getKey.
 */
package de.mirorix.objects;

/**
 * The risk potential of a tour, shown as its number.
 */
public class RiskPotential {

	String key;

	public String getKey() {
		return key;
	}
}
