/*
 * Mirrors the web API's JSON for one tour or POI through nested holder classes, and transform
 * flattens it into a TourOrPoi for the lists and cache files. Numbers arrive as double and are
 * rounded to int only in the nested getters, so 90.6 minutes becomes 91. Any nested object may be
 * absent; transform checks each one for null and then leaves the matching TourOrPoi fields at
 * their defaults.
 */
package de.mirorix.objects;

import java.util.ArrayList;

/**
 * A tour or POI as the web API delivers it. The field names are the keys of the web JSON; the
 * numbers are read as double, so a decimal where an integer is expected does not break the
 * parsing.
 */
public class WebTourOrPoi {

	private String id;
	private String title;
	private String frontendtype;
	private StartingPoint startingPoint;
	private double length;
	private Time time;
	private Elevation elevation;
	private Rating rating;
	/** tours: 'lon,lat lon,lat ...', POIs: 'lon,lat' */
	private String geometry;
	private Category category;
	private PrimaryImage primaryImage;
	private Region regions;
	private Media media;
	private boolean linkSuggested;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getFrontendtype() {
		return frontendtype;
	}

	public StartingPoint getStartingPoint() {
		return startingPoint;
	}

	public double getLength() {
		return length;
	}

	public Time getTime() {
		return time;
	}

	public Elevation getElevation() {
		return elevation;
	}

	public Rating getRating() {
		return rating;
	}

	public String getGeometry() {
		return geometry;
	}

	public Category getCategory() {
		return category;
	}

	public PrimaryImage getPrimaryImage() {
		return primaryImage;
	}

	public Region getRegions() {
		return regions;
	}

	public Media getMedia() {
		return media;
	}

	public boolean isLinkSuggested() {
		return linkSuggested;
	}

	/**
	 * Builds the plain object of the lists and cache files.
	 */
	public TourOrPoi transform() {
		TourOrPoi t = new TourOrPoi();
		t.setId(id);
		t.setTitle(title);
		// POIs without a frontendtype get "poi" as their type.
		t.setType(frontendtype == null ? "poi" : frontendtype);
		// Tours take their position from startingPoint; every other type reads it from geometry.
		if ("tour".equals(frontendtype)) {
			if (startingPoint != null) {
				t.setLatitude(startingPoint.getLat());
				t.setLongitude(startingPoint.getLon());
			}
		} else if (geometry != null) {
			// geometry like '8.1213000,46.6154900': longitude first; only the first point is read
			String[] point = geometry.trim().split("[ ,]");
			// Fewer than two tokens leave both coordinates at 0, which means none. A non-numeric
			// token throws NumberFormatException out of transform.
			if (point.length > 1) {
				t.setLongitude(Double.parseDouble(point[0]));
				t.setLatitude(Double.parseDouble(point[1]));
			}
		}
		t.setLength(length);
		if (time != null) {
			t.setTime(time.getMin());
		}
		if (elevation != null) {
			t.setAscent(elevation.getAscent());
			t.setDescent(elevation.getDescent());
		}
		if (rating != null) {
			t.setDifficulty(rating.getDifficulty());
		}
		if (category != null) {
			t.setCategoryid(category.getId());
			t.setIconMapUrl(category.getIconMapUrl());
		}
		if (primaryImage != null) {
			t.setImageid(primaryImage.getId());
		}
		if (regions != null) {
			// A regions wrapper without entries yields an empty list, while a missing wrapper
			// leaves regions null; entries without an ID are skipped.
			ArrayList<String> regionIds = new ArrayList<String>();
			if (regions.getRegion() != null) {
				for (Region r : regions.getRegion()) {
					if (r != null && r.getId() != null) {
						regionIds.add(r.getId());
					}
				}
			}
			t.setRegions(regionIds);
		}
		if (media != null) {
			// Only the first URL of each list is kept, and it is null when the list is absent or
			// empty.
			t.setAudio(Media.firstUrl(media.getAudio()));
			t.setVideo(Media.firstUrl(media.getVideo()));
		}
		t.setLinkSuggested(linkSuggested);
		return t;
	}

	public static class StartingPoint {
		double lat;
		double lon;

		public double getLat() {
			return lat;
		}

		public double getLon() {
			return lon;
		}
	}

	/** duration in minutes */
	public static class Time {
		double min;

		public int getMin() {
			// Math.round rounds half up: 90.5 minutes give 91, and 90.4 give 90.
			return (int) Math.round(min);
		}
	}

	/** ascent and descent in metres */
	public static class Elevation {
		double ascent;
		double descent;

		public int getAscent() {
			return (int) Math.round(ascent);
		}

		public int getDescent() {
			return (int) Math.round(descent);
		}
	}

	public static class Rating {
		double difficulty;
		double condition;
		double technique;
		double qualityOfExperience;
		double landscape;

		public int getDifficulty() {
			// Rounded like the other numbers: a difficulty of 2.5 becomes 3, which MyListAdapter
			// shows as schwer.
			return (int) Math.round(difficulty);
		}

		public int getCondition() {
			return (int) Math.round(condition);
		}

		public int getTechnique() {
			return (int) Math.round(technique);
		}

		public int getQualityOfExperience() {
			return (int) Math.round(qualityOfExperience);
		}

		public int getLandscape() {
			return (int) Math.round(landscape);
		}
	}

	public static class PrimaryImage {
		String id;

		public String getId() {
			return id;
		}
	}

	/** audio and video files of the object; only the first of each is used */
	public static class Media {
		ArrayList<MediaElement> audio;
		ArrayList<MediaElement> video;

		public ArrayList<MediaElement> getAudio() {
			return audio;
		}

		public ArrayList<MediaElement> getVideo() {
			return video;
		}

		static String firstUrl(ArrayList<MediaElement> elements) {
			// Returns null for a missing list, an empty list or a null first element, so transform
			// needs no checks of its own.
			return elements == null || elements.isEmpty() || elements.get(0) == null ? null : elements.get(0).getUrl();
		}

		public static class MediaElement {
			String url;

			public String getUrl() {
				return url;
			}
		}
	}
}
