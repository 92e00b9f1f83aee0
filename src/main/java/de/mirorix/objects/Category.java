package de.mirorix.objects;

/**
 * A category is a pan-regional type like 'hiking' or 'mountainbiking'.
 * 
 */
public class Category {
	
	/** ID of the category */
	private String id;
	
	/** the URL of the corresponding map icon */
	private String iconMapUrl;

	/**
	 * ID of the category
	 * 
	 * @return the ID
	 */
	public String getId() {
		// No setter exists; DetailedWebTourOrPoi.transform copies this ID into the result's
		// category ID.
		return id;
	}

	/**
	 * URL of the corresponding map symbol
	 * 
	 * @return the map icon URL
	 */
	public String getIconMapUrl() {
		return iconMapUrl;
	}
}
