/*
 * Holds a source's name and URL, both read-only strings.
 */
package de.mirorix.objects;

public class Source {

	String name;

	public String getName() {
		return name;
	}

	String url;

	public String getUrl() {
		return url;
	}
}
