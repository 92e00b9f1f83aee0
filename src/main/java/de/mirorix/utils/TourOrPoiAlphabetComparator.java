/*
 * Orders tours and POIs by title with a German collator at secondary strength, ignoring case but
 * keeping accent differences; null titles sort like empty strings.
 */
package de.mirorix.utils;

import de.mirorix.objects.TourOrPoi;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts tours and POIs by title in German alphabetical order, ignoring case. A missing title
 * counts as empty.
 */
public class TourOrPoiAlphabetComparator implements Comparator<TourOrPoi> {

	private final Collator collator = Collator.getInstance(Locale.GERMAN);

	public TourOrPoiAlphabetComparator() {
		// The collator is set up once per comparator instance and reused by every compare call.
		collator.setStrength(Collator.SECONDARY);
	}

	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
		String title1 = object1.getTitle();
		String title2 = object2.getTitle();
		return collator.compare(title1 == null ? "" : title1, title2 == null ? "" : title2);
	}
}
