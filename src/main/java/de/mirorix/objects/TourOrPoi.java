/*
 * Flat data object for tours and POIs, filled through the setters (by WebTourOrPoi.transform, for
 * example) or read back from the cached JSON. It is identified only by its ID: equals and hashCode
 * both use the ID alone, so lookups and removals in collections work across copies of the same
 * entry. The two transient flags describe the current screen state and are left out of the stored
 * form.
 */
package de.mirorix.objects;

import java.util.ArrayList;

/**
 * A tour or POI as shown in the lists, on the maps and in the Merkzettel. The field names are the
 * JSON keys of the cached lists (oids-*), so they must not be renamed.
 */
public class TourOrPoi {

	private String id;
	private String title;
	/** "tour" for tours, otherwise the frontendtype or "poi" */
	private String type;
	/** 0 means no coordinates */
	private double latitude;
	/**
	 * As with latitude, 0 means no coordinates; MyListAdapter treats 0 in either coordinate as
	 * missing.
	 */
	private double longitude;
	/** length in metres */
	private double length;
	/** time in minutes */
	private int time;
	/**
	 * When built by WebTourOrPoi.transform, ascent and descent are rounded to whole metres.
	 */
	private int ascent;
	private int descent;
	/**
	 * A rounded rating; MyListAdapter shows values below 2 as leicht, 2 as mittel and higher
	 * values as schwer.
	 */
	private int difficulty;
	/** may be the string "null" for objects without category */
	private String categoryid;
	private String imageid;
	private String iconMapUrl;
	/** the region IDs; read by name ("regions") from the cache files */
	private ArrayList<String> regions;
	/**
	 * The URL of the first audio file, or null; transform sets it through Media.firstUrl.
	 */
	private String audio;
	private String video;
	private boolean linkSuggested;
	/** Runtime flags, never persisted: set again from the offline set on every load. */
	private transient boolean savedOffline;
	/**
	 * Marks the element for saving in the list; MyListAdapter clears it on every element when
	 * saving mode is switched off.
	 */
	private transient boolean checkedInListView;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getAscent() {
		return ascent;
	}

	public void setAscent(int ascent) {
		this.ascent = ascent;
	}

	public int getDescent() {
		return descent;
	}

	public void setDescent(int descent) {
		this.descent = descent;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public String getCategoryid() {
		return categoryid;
	}

	public void setCategoryid(String categoryid) {
		this.categoryid = categoryid;
	}

	public String getImageid() {
		return imageid;
	}

	public void setImageid(String imageid) {
		this.imageid = imageid;
	}

	public String getIconMapUrl() {
		return iconMapUrl;
	}

	public void setIconMapUrl(String iconMapUrl) {
		this.iconMapUrl = iconMapUrl;
	}

	public ArrayList<String> getRegions() {
		return regions;
	}

	public void setRegions(ArrayList<String> regions) {
		this.regions = regions;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public boolean isLinkSuggested() {
		return linkSuggested;
	}

	public void setLinkSuggested(boolean linkSuggested) {
		this.linkSuggested = linkSuggested;
	}

	public boolean isSavedOffline() {
		return savedOffline;
	}

	public void setSavedOffline(boolean savedOffline) {
		this.savedOffline = savedOffline;
	}

	public boolean isCheckedInListView() {
		return checkedInListView;
	}

	public void setCheckedInListView(boolean checkedInListView) {
		this.checkedInListView = checkedInListView;
	}

	/**
	 * Two objects are equal when their IDs match, whatever subclass of TourOrPoi they are, so a
	 * web copy replaces the cached copy and a detailed object finds its list entry.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof TourOrPoi) {
			String oId = ((TourOrPoi) o).getId();
			// Null-safe: two objects without an ID are equal to each other and to no object that
			// has one.
			return id == null ? oId == null : id.equals(oId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: the same ID always gives the same hash, and a null ID gives 0.
		return id == null ? 0 : id.hashCode();
	}
}
