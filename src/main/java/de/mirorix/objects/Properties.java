/*
 * Wraps a list of tag and text pairs, which transform copies into a detailed tour.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Properties {
	
	private ArrayList<Property> property;
	
	public ArrayList<Property> getProperty() {
		return property;
	}



	public class Property {
		
	    String tag;
	    
		public String getTag() {
			return tag;
		}

		String text;
		
		public String getText() {
			return text;
		}
	    
	}
}
