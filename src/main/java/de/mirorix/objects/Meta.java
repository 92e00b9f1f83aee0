/*
 * Carries source and last-modified date metadata, with the date nested as a string.
 */
package de.mirorix.objects;

public class Meta {

	Source source;

	public Source getSource() {
		return source;
	}

	Date date;

	public Date getDate() {
		return date;
	}

	public class Date {

		String lastModified;

		public String getLastModified() {
			return lastModified;
		}

	}
}
