/*
 * A plain stand-in of the old AdMob SDK (com.google.ads), written for this project: it has the
 * members the app calls and never delivers an ad.
 */
package com.google.ads;

/** parameters of an ad request */
public class AdRequest {

	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}

	private boolean testing;

	public AdRequest setTesting(boolean testing) {
		this.testing = testing;
		return this;
	}
}
