/*
 * Wraps the list of images of a tour or POI; each image carries an ID, a title and a Meta.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Images {

	private ArrayList<Image> image;

	public ArrayList<Image> getImage() {
		return image;
	}

	public class Image {

		String id;

		public String getId() {
			return id;
		}

		String title;

		public String getTitle() {
			return title;
		}

		Meta meta;

		public Meta getMeta() {
			return meta;
		}
	}
}
