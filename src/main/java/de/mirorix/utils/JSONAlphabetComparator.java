/*
 * Compares two JSON objects by their title string with a German collator at secondary strength,
 * for any sort that takes a Comparator.
 */
package de.mirorix.utils;

import org.json.JSONObject;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts JSON objects by their "title" in German alphabetical order, ignoring case.
 */
public class JSONAlphabetComparator implements Comparator<JSONObject> {

	private final Collator collator = Collator.getInstance(Locale.GERMAN);

	public JSONAlphabetComparator() {
		// Secondary strength ignores case but still tells accents apart: "alpe" and "Alpe" compare
		// equal, while "Alpe" and "Älpe" do not.
		collator.setStrength(Collator.SECONDARY);
	}

	@Override
	public int compare(JSONObject object1, JSONObject object2) {
		// optString yields an empty string when the title is missing, so such objects sort first.
		return collator.compare(object1.optString("title"), object2.optString("title"));
	}
}
