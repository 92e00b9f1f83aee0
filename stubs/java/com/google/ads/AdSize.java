/*
 * A plain stand-in of the old AdMob SDK (com.google.ads), written for this project: it has the
 * members the app calls and never delivers an ad.
 */
package com.google.ads;

/** size of a banner in dip */
public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
