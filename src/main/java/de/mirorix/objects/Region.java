package de.mirorix.objects;

import java.util.ArrayList;

public class Region {

	private String name;
	private String id;
	private String bbox;
	private ArrayList<Region> region;

	/**
	 * Transient, so serialization skips these bounds. A value of 0 means not yet parsed, and
	 * isInBbox fills them from bbox on demand.
	 */
	private transient double north;
	private transient double west;
	private transient double east;
	private transient double south;

	/**
	 * Creates a new region with the given name/id.
	 * 
	 * @param name name of the region
	 * @param id ID of the region
	 */
	public Region(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getBbox() {
		return bbox;
	}
	
	public void setBbox(String bbox) {
		this.bbox = bbox;
	}

	public ArrayList<Region> getRegion() {
		return region;
	}

	public void setRegion(ArrayList<Region> region) {
		this.region = region;
	}

	/**
	 * Checks if the given coordinates are inside the regions bbox.
	 * @param latitude latitude of the point
	 * @param longitude longitude of the point
	 * @return true if the point lies inside the bbox, false otherwise or without bbox
	 */
	public boolean isInBbox(double latitude, double longitude) {
		if (bbox == null) {
			return false;
		}
		// parse the comma separated bbox while not all bounds are known yet
		if (north == 0 || west == 0 || east == 0 || south == 0) {
			// The order is west,south,east,north. For example, '10.0,47.0,11.0,48.0' gives west
			// 10, south 47, east 11 and north 48. Fewer than four parts makes substring or valueOf
			// throw.
			int index = bbox.indexOf(',');
			String westS = bbox.substring(0, index);
			west = Double.valueOf(westS);
			String bboxTmp = bbox.substring(index + 1, bbox.length());
			index = bboxTmp.indexOf(',');
			String southS = bboxTmp.substring(0, index);
			south = Double.valueOf(southS);
			bboxTmp = bboxTmp.substring(index + 1, bboxTmp.length());
			index = bboxTmp.indexOf(',');
			String eastS = bboxTmp.substring(0, index);
			east = Double.valueOf(eastS);
			bboxTmp = bboxTmp.substring(index + 1, bboxTmp.length());
			north = Double.valueOf(bboxTmp);
		}
		// All four edges count as inside.
		return (longitude >= west) && (longitude <= east) && (latitude <= north)
				&& (latitude >= south);
	}

	/**
	 * Gets the string representation of the region, which is the name.
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Checks the equality of the name and the id. The bbox is not taken into account.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof Region) {
			Region compare = ((Region) obj);
			// The compared region's name and ID must be non-null.
			if (compare.getName().equals(getName()) && compare.getId().equals(getId())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Uses only the ID, which stays consistent with equals because equal regions share an ID.
		// Requires a non-null ID.
		return id.hashCode();
	}
}
