/*
 * A plain stand-in of the old AdMob SDK (com.google.ads), written for this project: it has the
 * members the app calls and never delivers an ad.
 */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** a banner view; every request fails with NO_FILL, reported on the UI thread */
public class AdView extends View implements Ad {

	private AdListener adListener;
	private boolean destroyed;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		// adSize and adUnitId are ignored here, whereas the SDK's AdView used them for the
		// banner's size and the ad it requested.
		super(activity);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (adListener != null && !destroyed) {
					adListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
				}
			}
		});
	}

	public void destroy() {
		destroyed = true;
		adListener = null;
	}
}
