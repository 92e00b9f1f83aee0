/*
 * A plain stand-in of the old AdMob SDK (com.google.ads), written for this project: it has the
 * members the app calls and never delivers an ad.
 */
package com.google.ads;

/** callbacks of an ad's life cycle */
public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
