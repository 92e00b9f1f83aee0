/*
 * Orders regions by name with a German collator at secondary strength, so case is ignored but
 * accent differences still count; null names sort like empty strings.
 */
package de.mirorix.utils;

import de.mirorix.objects.Region;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts regions by name in German alphabetical order, ignoring case. A missing name counts as
 * empty.
 */
public class RegionAlphabetComparator implements Comparator<Region> {

	private final Collator collator = Collator.getInstance(Locale.GERMAN);

	public RegionAlphabetComparator() {
		// At secondary strength "ulm" equals "Ulm", while "a" and "ä" differ.
		collator.setStrength(Collator.SECONDARY);
	}

	@Override
	public int compare(Region region1, Region region2) {
		String name1 = region1.getName();
		String name2 = region2.getName();
		return collator.compare(name1 == null ? "" : name1, name2 == null ? "" : name2);
	}
}
