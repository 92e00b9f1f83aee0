/*
 * A plain stand-in of the old AdMob SDK (com.google.ads), written for this project: it has the
 * members the app calls and never delivers an ad.
 */
package com.google.ads;

/** something that shows ads */
public interface Ad {
}
