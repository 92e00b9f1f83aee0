/*
 * Wraps a list of Poi entries, each with an ID and a flag. The list is null until filled and is
 * returned without a copy.
 */
package de.mirorix.objects;

import java.util.ArrayList;

/**
 * The POIs linked to a tour.
 */
public class Pois {

	private ArrayList<Poi> poi;

	public ArrayList<Poi> getPoi() {
		return poi;
	}

	public static class Poi {

		String id;

		public String getId() {
			return id;
		}

		/** suggested POIs are saved offline together with the tour */
		boolean linkSuggested;

		public boolean isLinkSuggested() {
			return linkSuggested;
		}
	}
}
