/*
 * Hosts one map screen at a time inside an ActivityGroup, chosen by the static CURRENT_MAP. The
 * OpenStreetMap child shows the two outdooractive modes, and the GoogleMaps child shows the Google
 * and satellite modes. onCreate builds both intents once and gives each the CASE and topicUrl
 * extras. onStart embeds the matching child and onStop removes all children, so each return to the
 * screen rebuilds the child from its intent. toggleMapActivities swaps children and carries the
 * position, overlay and tracking state across through intent extras, while the options menu
 * appears only when the group runs without a parent.
 */
package de.mirorix.alpregio.BadHindelang;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

/* MapsGroup extends ActivityGroup to host either the OpenStreetMap or the GoogleMaps activity. */
public class MapsGroup extends ActivityGroup {
	
	/**
	 * Both intents last as long as the group and are reused by addMapActivity and
	 * toggleMapActivities, so extras put on them, such as position or overlays, stay for later
	 * starts.
	 */
	private Intent googleMapsIntent;
	private Intent openStreetMapIntent;
	/**
	 * Read once in onCreate; it decides whether the save-offline item is added to the menu.
	 */
	private boolean offlineFunctionality;
	private static final String GOOGLEMAPS_ACTIVITY = "googleMaps";
	private static final String OSM_ACTIVITY = "openStreetMap";
	
	// help for storing current case
	private int thisCase;
	/**
	 * Together with thisCase, taken from the saved state or the launching intent and forwarded
	 * unchanged to both children.
	 */
	private String topicUrl;
	
	/* Stores which map has been chosen. */
	public static int CURRENT_MAP;	
	/**
	 * Values of the static CURRENT_MAP, which keeps its value across group instances in the same
	 * process: 0 and 1 are shown by the OpenStreetMap child, 2 and 3 by the GoogleMaps child.
	 */
	public static final int MAP_OUTDOORACTIVE_SUMMER = 0;
	public static final int MAP_OUTDOORACTIVE_WINTER = 1;
	public static final int MAP_GOOGLE = 2;
	public static final int MAP_GOOGLE_SATELLITE = 3;
	
	private static final int MENU_HOME = Menu.FIRST;
	/**
	 * Only has to differ from MENU_HOME; onPrepareOptionsMenu looks the item up by this id.
	 */
	private static final int MENU_SAVEOFFLINE = MENU_HOME + 3;

	/**
	 * Labels for the map choices; onCreate replaces the shared array with four labels when the
	 * winter map is included, and then index i names map constant i.
	 */
	public static CharSequence[] mapModes = { "outdooractive.com", "Google Maps", "Satellit" };

	@Override
	public void onCreate(Bundle instanceState){
		super.onCreate(instanceState);
		
		googleMapsIntent  = new Intent(this, GoogleMaps.class);
		googleMapsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		openStreetMapIntent = new Intent(this, OpenStreetMap.class);
		openStreetMapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (AppProperties.includeOAWinterMap()) {
			mapModes = new CharSequence[4];
			mapModes[0] = "outdooractive Sommer";
			mapModes[1] = "outdooractive Winter";
			mapModes[2] = "Google Maps";
			mapModes[3] = "Satellit";			
		}
		
		this.offlineFunctionality = AppProperties.includeOfflineFunctionality();
		
		// Restore current map from Bundle.
		if (instanceState != null) {
			// Only a recreated instance restores CURRENT_MAP; on a fresh start the static keeps
			// whatever value it already has, which is 0 (summer) on first use in the process.
			CURRENT_MAP = instanceState.getInt("CURRENT_MAP", MAP_OUTDOORACTIVE_SUMMER);
			thisCase = instanceState.getInt("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
			topicUrl = instanceState.getString("topicUrl");
		} 
		else {
			thisCase = getIntent().getIntExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);	 
			topicUrl = getIntent().getStringExtra("topicUrl");
		}		
		// Both children get the same CASE and topicUrl, so switching maps keeps the same content.
		googleMapsIntent.putExtra("CASE", thisCase);
		googleMapsIntent.putExtra("topicUrl", topicUrl);	
		openStreetMapIntent.putExtra("CASE", thisCase);
		openStreetMapIntent.putExtra("topicUrl", topicUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// A null parent means the group runs standalone rather than embedded, and only then does
		// it add its own menu items.
		if (this.getParent() == null) {

			if (this.offlineFunctionality) {
			menu.add(Menu.NONE, MENU_SAVEOFFLINE, Menu.NONE, "Karte offline speichern").setIcon(android.R.drawable.ic_menu_save);
			}
			menu.add(Menu.NONE, MENU_HOME, Menu.NONE, "Startseite").setIcon(R.drawable.ic_menu_home);
		}
		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate; CASE and topicUrl let a recreated group rebuild both child
		// intents.
		outState.putInt("CURRENT_MAP", CURRENT_MAP);
		outState.putInt("CASE", thisCase);
		outState.putString("topicUrl", topicUrl);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem menuItem = menu.findItem(MENU_SAVEOFFLINE);
		if (menuItem != null) {
			// Saving offline goes through the OpenStreetMap child, so the item is shown only for
			// modes 0 and 1 and only in standalone use.
			if ((CURRENT_MAP == MAP_OUTDOORACTIVE_SUMMER || CURRENT_MAP == MAP_OUTDOORACTIVE_WINTER) && (this.getParent() == null))
				menuItem.setVisible(true);
			else
				menuItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		
		if (item.getItemId() == MENU_HOME) {
			Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainIntent);
			// Finishing after starting MainActivity with CLEAR_TOP leaves no map screen above the
			// home screen.
			finish();
			
		} else {
			
			if (item.getItemId() == MENU_SAVEOFFLINE) {
				// informs the below activity to enable saving mode
				OpenStreetMap activity = getOpenStreetMapActivity();
				// The item is visible only in an outdooractive mode, which is exactly when the
				// OpenStreetMap child is running, so this lookup finds it.
				activity.enableSavingMode();
			}
			
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	@Override
	public boolean onSearchRequested() {
		// When embedded, the search request is handed to the parent activity.
		if (getParent() != null) {
			return getParent().onSearchRequested();
		} else {
			return super.onSearchRequested();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removing every child here means onStart always creates a fresh one from the current
		// intent and CURRENT_MAP.
		removeMapActivity();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		addMapActivity();
	}
	
	public GoogleMaps getGoogleMapsActivity() {
		// Returns the child registered under this id, or null when it is not running; callers use
		// CURRENT_MAP to know which child exists.
		return (GoogleMaps) getLocalActivityManager().getActivity(GOOGLEMAPS_ACTIVITY);
	}
	
	public OpenStreetMap getOpenStreetMapActivity() {
		return (OpenStreetMap) getLocalActivityManager().getActivity(OSM_ACTIVITY);
	}
	
	private void addMapActivity() {
	
        Window window;
        
		// Example: CURRENT_MAP 3 starts the GoogleMaps child and passes it mode 3, while
		// CURRENT_MAP 1 starts OpenStreetMap with mode 1.
		if (CURRENT_MAP == MAP_GOOGLE || CURRENT_MAP == MAP_GOOGLE_SATELLITE) {
            window = getLocalActivityManager().startActivity(GOOGLEMAPS_ACTIVITY, googleMapsIntent);
            // The child's decor view becomes this group's content, so only the started map is
            // displayed.
            setContentView(window.getDecorView());
			
			// The mode is set only after startActivity, because the getter returns the running
			// instance only from then on.
			getGoogleMapsActivity().setMapMode(CURRENT_MAP);
			
		} else {
            window = getLocalActivityManager().startActivity(OSM_ACTIVITY, openStreetMapIntent);
            setContentView(window.getDecorView());
			
			getOpenStreetMapActivity().setMapMode(CURRENT_MAP);
		}
	}

	
	private void removeMapActivity() {
		getLocalActivityManager().removeAllActivities();
	}
	
	
	
	/* Method toggles between Google and Open Street Maps activities. */
	public void toggleMapActivities(int mapType) {
		// it's a switch from google/ satellite to osm map...
		if (CURRENT_MAP == MAP_GOOGLE || CURRENT_MAP == MAP_GOOGLE_SATELLITE) {

			// The old CURRENT_MAP decides the direction and mapType becomes the new value; for
			// example, from 2 with mapType 0, the Google child's zoom and E6 coordinates are
			// copied into the OSM intent before that child starts.
			GoogleMaps gMapsActivity = getGoogleMapsActivity();

			// update intent's data
			openStreetMapIntent.putExtra("zoomLevel", gMapsActivity.getCurrentZoomLevel());
			openStreetMapIntent.putExtra("latitude", gMapsActivity.getCurrentLatitudeE6());
			openStreetMapIntent.putExtra("longitude", gMapsActivity.getCurrentLongitudeE6());
			
			// store information about overlays and tour
			boolean tour = googleMapsIntent.getBooleanExtra("tour", false);
			// The flags are read from the outgoing intent before the old child is destroyed;
			// multipleIcons counts as true when it was never set.
			boolean multipleIcons = googleMapsIntent.getBooleanExtra("multipleIcons", true);
			boolean isTracking = googleMapsIntent.getBooleanExtra("tracking", false);			

			// now start the other activity
			Window window = getLocalActivityManager().startActivity(OSM_ACTIVITY, openStreetMapIntent);
			setContentView(window.getDecorView());	

			// now kill GoogleMaps Instance
			getLocalActivityManager().destroyActivity(GOOGLEMAPS_ACTIVITY, true);
			// CURRENT_MAP changes only after the new child shows and the old one is destroyed, so
			// the branch test above saw the old value.
			CURRENT_MAP = mapType;
			
			// if overlays are being displayed, recreate their new instances
			if (googleMapsIntent.getBooleanExtra("Overlay", false)) {
	            // These extras stay on the intent, so the next onStart rebuilds the child with
	            // overlays, while populateOverlays shows them on the running child now.
	            openStreetMapIntent.putExtra("Overlay", true);
	            openStreetMapIntent.putExtra("tour", tour);
	            openStreetMapIntent.putExtra("multipleIcons", multipleIcons);
				getOpenStreetMapActivity().populateOverlays(true, multipleIcons);
			}
			
			// The mode is set after the overlays, and tracking restarts only when the outgoing
			// intent recorded it.
			getOpenStreetMapActivity().setMapMode(CURRENT_MAP);
			
			if (isTracking) {
				getOpenStreetMapActivity().startTracking();
			}
		}

		/* it's a switch from osm to google/ satellite */
		else {

			// The same steps as the branch above with the roles swapped: the OpenStreetMap
			// position feeds the Google intent.
			OpenStreetMap openStreetMapActivity = getOpenStreetMapActivity();

			// update intent's data
			googleMapsIntent.putExtra("zoomLevel", openStreetMapActivity.getCurrentZoomLevel());
			googleMapsIntent.putExtra("latitude", openStreetMapActivity.getCurrentLatitudeE6());
			googleMapsIntent.putExtra("longitude", openStreetMapActivity.getCurrentLongitudeE6());

			// store information about overlays and tour
			boolean tour = openStreetMapIntent.getBooleanExtra("tour", false);
			boolean multipleIcons = openStreetMapIntent.getBooleanExtra("multipleIcons", true);
			boolean isTracking = openStreetMapIntent.getBooleanExtra("tracking", false);
			
			// now start GoogleMaps Activity
			Window window = getLocalActivityManager().startActivity(GOOGLEMAPS_ACTIVITY, googleMapsIntent);
			setContentView(window.getDecorView());
			
			// end OSM
			getLocalActivityManager().destroyActivity(OSM_ACTIVITY, true);
			CURRENT_MAP = mapType;
			
			// if overlays are being displayed, recreate their new instances
			if (openStreetMapIntent.getBooleanExtra("Overlay", false)) {
				googleMapsIntent.putExtra("Overlay", true);
				googleMapsIntent.putExtra("tour", tour);
				googleMapsIntent.putExtra("multipleIcons", multipleIcons);
				getGoogleMapsActivity().populateOverlays(true, multipleIcons);
			}

			getGoogleMapsActivity().setMapMode(CURRENT_MAP);
			
			if (isTracking) {
				getGoogleMapsActivity().startTracking();
			}
		}
	}
}
