package de.mirorix.alpregio.BadHindelang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.mirorix.maputils.CompassView;
import de.mirorix.maputils.MyOSMMapView;
import de.mirorix.maputils.OSMBalloonItemizedOverlay;
import de.mirorix.maputils.OSMLocationOverlay;
import de.mirorix.maputils.OSMPathOverlay;
import de.mirorix.maputils.OSMSavingView;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Pois;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.saveoffline.SaveMapTilesTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * This class contains the OpenStreetMap view inside an Activity, a group and a
 * tabhost. It can be reached using the maps button of the TabWidget of every
 * group, a TabSpec of a tabhost or the maps button in the top panel of the here
 * used layout (openstreetmap.xml).
 */
public class OpenStreetMap extends Activity implements View.OnClickListener, SensorEventListener, LocationManagement.OnNewLocationListener {
	
	/**
	 * Debug information tag
	 */
	private static final String TAG = "OpenStreetMap";
	
	private MyOSMMapView osmMapView;
	
	private ImageView mapLogo;
	
	/**
	 * The overlays displayed on the map (icons, tour path, linked pois and
	 * the user's location)
	 */
	private List<Overlay> osmMapOverlays;
	
	private OSMLocationOverlay osmLocationOverlay;
	
	private OSMBalloonItemizedOverlay osmIconsOverlay;
	
	private OSMBalloonItemizedOverlay osmLinkedPoisOverlay;
	
	private OSMPathOverlay osmPathOverlay;
	
	private Resources resources;
	
	/**
	 * Defines whether the 'use current position' button is activated or not
	 */
	private boolean tracking = false;
	
	private OAApi api;
	
	public static int CURRENT_MAPMODE;
	
	private int thisCase;
	
	private int listSize;
	
	private String topicUrl;
	
	private MapController mapController;
	
	private boolean fullscreen = false;

	/**
	 * First start: startingPoint is set to the point given in the resources
	 */
	private GeoPoint startingPoint;
	private int startingZoomLevel;

	private ProgressBar progressBar;
	private Button btnMapPosition;
	private ImageView mapScaleImage;
	private Button btnMapOptions;
	private Button btnFullscreen;
	private Button btnCompass;
	private boolean compassEnabled = false;
	private TextView mapScale;
	private FrameLayout mapScaleLayer;
	private RelativeLayout locationLayer;
	private TextView locationDegrees;
	private TextView compassDegrees;
	private TextView compassDirection;
	private CompassView compassView;
	private RelativeLayout compassLayer;
	private RelativeLayout savingLayer;
	private RelativeLayout saveOfflineButtonsLayer;
	/**
	 * The button to start the process of saving a portion of 
	 * the background map
	 */
	private Button btnSaveOffline;
	
	private Button btnSaveOfflineCancel;
	
	private OSMSavingView savingView;
	
	/**
	 * The task running the AsyncTask which saves the map tiles in background
	 */
	private SaveMapTilesTask saveMapTilesTask;
	
	public int getCurrentZoomLevel(){
		// Reports one more than the map view's own zoom level. enableSavingMode compares against
		// the view's level directly.
		return osmMapView.getZoomLevel() + 1;
	}
	
	public int getCurrentLatitudeE6(){
		return osmMapView.getMapCenter().getLatitudeE6();
	}
	
	public int getCurrentLongitudeE6(){
		return osmMapView.getMapCenter().getLongitudeE6();
	}
	
	public MyOSMMapView getOSMMapView(){
		return osmMapView;
	}
	
	private SensorManager sensorManager;
	
	/**
	 * The user's last known location
	 */
	private Location lastKnownLocation;
	
	public TextView getLocationDegrees(){
		return locationDegrees;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.openstreetmap);

		api = OAApi.instance(this);

		resources = getResources();

		startingZoomLevel = resources.getInteger(R.integer.zoom_level);
		// Degrees are stored as microdegrees truncated toward zero, e.g. 47.5 becomes 47500000.
		startingPoint = new GeoPoint((int)
				(Double.parseDouble(resources.getString(R.string.startpoint_lat)) * 1E6),
				(int) (Double.parseDouble(resources.getString(R.string.startpoint_lon)) * 1E6));

		progressBar= (ProgressBar) findViewById(R.id.progressBarMapsOSM);
		
		btnMapPosition = (Button) findViewById(R.id.buttonMapPositionOSM);
		btnMapOptions = (Button) findViewById(R.id.buttonMapOptionsOSM);
		btnMapPosition.setOnClickListener(this);
		btnMapOptions.setOnClickListener(this);
		btnFullscreen = (Button) findViewById(R.id.buttonFullscreenOSM);
		btnFullscreen.setOnClickListener(this);

		btnCompass = (Button) findViewById(R.id.buttonCompassOSM);
		btnCompass.setOnClickListener(this);
		
		mapLogo = (ImageView) findViewById(R.id.mapLogoOSM);
		
		savingView = (OSMSavingView) findViewById(R.id.savingViewOSM);
		
		savingLayer = (RelativeLayout) findViewById(R.id.savingLayerOSM);
		saveOfflineButtonsLayer = (RelativeLayout) findViewById(R.id.saveOfflineButtonsLayer);
		
		btnSaveOffline = (Button) findViewById(R.id.buttonSaveOffline);
		btnSaveOffline.setOnClickListener(this);
		
		btnSaveOfflineCancel = (Button) findViewById(R.id.buttonSaveOfflineCancel);
		btnSaveOfflineCancel.setOnClickListener(this);
		
		compassView = (CompassView) findViewById(R.id.compassViewOSM);
		compassView.setOnClickListener(this);

		compassLayer = (RelativeLayout) findViewById(R.id.compassLayerOSM);

		compassDegrees = (TextView) findViewById(R.id.compassDegreesOSM);
		compassDirection = (TextView) findViewById(R.id.compassDirectionOSM);

		locationLayer = (RelativeLayout) findViewById(R.id.locationLayerOSM);

		locationDegrees = (TextView) findViewById(R.id.locationDegreesOSM);

		mapScaleLayer = (FrameLayout) findViewById(R.id.mapScaleLayerOSM);
		mapScale = (TextView) findViewById(R.id.mapScaleOSM);
		mapScaleImage = (ImageView) findViewById(R.id.mapScaleImageOSM);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// Registered here and removed in onDestroy. Fixes arriving while tracking is off are
		// ignored in onNewAccurateLocation.
		LocationManagement.instance().setOnNewLocationListener(this);
		
		lastKnownLocation = LocationManagement.instance().getLastKnownLocation();
		
		setLocationDegreesInTextView();
		
		osmMapView = (MyOSMMapView) findViewById(R.id.mapviewOSM);
		osmMapView.setMultiTouchControls(true);
		
		osmMapOverlays = osmMapView.getOverlays();

		mapLogo.setImageResource(R.drawable.logo_outdooractive);
		
		mapController = osmMapView.getController();

		Intent i = getIntent();

		int startingLatitudeE6 = i.getIntExtra("latitude", startingPoint.getLatitudeE6());
		int startingLongitudeE6 = i.getIntExtra("longitude", startingPoint.getLongitudeE6());
		// Intent extras override the resource defaults; this local shadows the field of the same
		// name.
		int startingZoomLevel = i.getIntExtra("zoomLevel", this.startingZoomLevel);

		mapController.setCenter(new GeoPoint(startingLatitudeE6, startingLongitudeE6));
		mapController.setZoom(startingZoomLevel);
		
		thisCase = i.getIntExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
		
		topicUrl = i.getStringExtra("topicUrl");
		
		if (savedInstanceState != null){
			// CURRENT_MAPMODE is static, so the restored value is shared by every instance of this
			// activity.
			CURRENT_MAPMODE = savedInstanceState.getInt("CURRENT_MAPMODE", 0);
		}
	}
	
	/**
	 * Reloads the user's last known location from the LocationManagement
	 */
	public void refreshLastKnownLocation(){
		lastKnownLocation = LocationManagement.instance().getLastKnownLocation();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		savedInstanceState.putInt("CURRENT_MAPMODE", CURRENT_MAPMODE);

		super.onSaveInstanceState(savedInstanceState);
	}

	public void populateOverlays(boolean mapsToggled, boolean multipleIconsPossible) {
		
		if (getIntent().getBooleanExtra("Overlay", false)) {
			
			// Overlay data comes from the grandparent activity; getParent() must be non-null here.
			Activity parent = getParent().getParent();
			if (parent != null){
				
				ArrayList<TourOrPoi> listElements = null;
				
				if (parent instanceof DetailListTabActivity){
					listElements = ((DetailListTabActivity) parent).getCurrentListElements();
				} else if (parent instanceof DetailsTabActivity){
					DetailedTourOrPoi currentObject = ((DetailsTabActivity) parent).getCurrentObjectData();
					listElements = new ArrayList<TourOrPoi>();
					listElements.add(currentObject);
				}
				
			// check if the size of the array list elements was changed, if so: update overlays
			if (listElements != null && listElements.size() != listSize){
				
				listSize = listElements.size();
				
				// Open balloons are hidden before their overlays are cleared from the map.
				if (osmIconsOverlay != null){
					osmIconsOverlay.hideBalloon();
				}
				
				if (osmLinkedPoisOverlay != null){
					osmLinkedPoisOverlay.hideBalloon();
				}
				
				osmMapOverlays.clear();
				// An empty list leaves the map without markers; the task reads its first element.
				if (listSize > 0)
					new PopulateOverlayTask().execute(listElements, mapsToggled, multipleIconsPossible);
				Log.d(TAG, "populateOverlays(): cleared mapOverlays and started PopulateOverlayTask.");
			} else {
				Log.d(TAG, "populateOverlays(): nothing (new) to populate.");
			}
			
			}
		} else {
			Log.d(TAG, "populateOverlays(): nothing (new) to populate.");
		}
	}


	/**
	 * Method to make the screen follow the user's location (zoom-level
	 * remains)
	 *
	 * @param location
	 *            the user's current location
	 */
	private void updatePositionOnScreen(Location location) {

		if (location != null) {

			int latitude = (int) (location.getLatitude() * 1E6);
			int longitude = (int) (location.getLongitude() * 1E6);

			GeoPoint geoPoint = new GeoPoint(latitude, longitude);

			mapController.animateTo(geoPoint);
			
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public static String getRoundedDistanceString(Location l1, Location l2) {
		
		float distance;
		
		String sDistance;
		
		if (l1 != null && l2 != null) {
			distance = l1.distanceTo(l2);
			
			// From 1000 m on, one decimal in km is shown: 1234.5 m gives round(12.345) / 10 = 1.2
			// km. Below that, whole meters are shown, e.g. 987.6 m gives 988 m. If either location
			// is null, the text is "Keine Angabe".
			if (distance >= 1000) {
				distance = distance / 1000;
				double rund = Math.round(distance * 10);
				rund = rund / 10;
				sDistance = new String(rund + " km");
			} else {
				int rund = Math.round(distance);
				sDistance = new String(rund + " m");
			}
		} else {
			sDistance = "Keine Angabe";
		}
		return sDistance;
	}

	@Override
	public void onStop() {
		
		if (saveMapTilesTask != null){
			// cancel(false) does not interrupt the worker thread; the tile task only learns of the
			// cancellation if it checks isCancelled().
			saveMapTilesTask.cancel(false);
		}
		
		// Undoes compass, fullscreen and tracking so the map comes back in its default state.
		resetMapView();
		
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		
		// Removes the listener registered in onCreate so location callbacks do not reach a
		// destroyed activity.
		LocationManagement.instance().removeOnNewLocationListener(this);

		super.onDestroy();
	}
	
	/**
	 * This is the AsyncTask to be executed parallel to the UI to prepare the
	 * List of overlays (the TourPoint icons with the BalloonItemizedOverlay
	 * object and the PathOverlay if the map is opened to show a tour).
	 */
	private class PopulateOverlayTask extends AsyncTask<Object, Object, Object> {

		/**
		 * This member defines if the opened map here in this subclass needs to
		 * draw a line between the the geopoints of the tour (if the map is used
		 * in DetailsActivity -> only the current tour is shown)
		 */
		private boolean tourDetailView = false;
		
/**
 * Indicates whether the MapsGroup shows an overview map containing all elements
 * which got toggled (to show the layer of the the balloon-itemized overlay,
 * the layer of the line overlay, the balloon's layer looks different. -> we need to check
 * if this is a MapsGroup with all results showing or just an single map for the DetailsTabActivity.
 */
		private boolean mapsToggled = false;
		
		private boolean multipleIconsPossible = false;
		
		private boolean mediaGuideApp = false;
		
		/**
		 * The list containing the data of the objects which are shown on this map
		 */
		private ArrayList<TourOrPoi> positions;
		
		private DetailedTourOrPoi currentObjectData;
		
		private Vector<Integer> missingIndexes;
		
		/**
		 * Start values for the running bounds. Any longitude up to 180° replaces the longitude
		 * start values. A latitude replaces the minimum only below 81° and the maximum only above
		 * -81°.
		 */
		private int minLatitude = 81000000, maxLatitude = -81000000, minLongitude = 181000000,
				maxLongitude = -181000000;
		
		private Drawable[] drawableLayers;

		@Override
		protected void onPreExecute() {
			
			progressBar.setVisibility(View.VISIBLE);
			
			// The "tour" extra selects the single-tour layout with a start marker and path;
			// resetMapView removes it again.
			if(getIntent().getBooleanExtra("tour", false)){
				tourDetailView = true;
			}
		}

		/**
		 * In this method, we prepare all necessary data to fill the
		 * BalloonItemizedOverlay in background, so the UI-Thread does not
		 * freeze due to the processing of this
		 */
		@SuppressWarnings({"deprecation", "unchecked"})
		@Override
		protected Object doInBackground(Object... params) {
			
			/**
			 * If the app includes the audio guide, use drawable layer list
			 */
			mediaGuideApp = AppProperties.includeAudioGuide();
			
			if (mediaGuideApp){
				drawableLayers = new Drawable[2];
			}
			
			// initialization of the drawable which will finally define the map icon
			Drawable drawable;
			
			missingIndexes = new Vector<Integer>();
			
			/*
			 * the list given from the MapsGroup, which will contain all the tours or pois
			 * that should be shown on this map
			 */

			positions = (ArrayList<TourOrPoi>) params[0];
			
			mapsToggled = (Boolean) params[1];
			
			multipleIconsPossible = (Boolean) params[2];
			
			/*
			 * Boolean to test if the object is of type tour or not
			 */
			boolean tourType;
			
			/*
			 * the marker image depends on the type AND category given
			 * (available for each TourOrPoi object)
			 */
			String type = positions.get(0).getType();
			if(type.equals("tour")){
				
				tourType = true;
			} else {
				tourType = false;
			}
				
			/*
			 * Must not be filled in this case, because there is only one tour rendered
			 * from the "Details" submenu
			 */
			if (!tourDetailView) {
				
				String category;
				if (thisCase == AppProperties.DETAILLIST_CASE_THEMEAPP){
					// In case 4 the category is cut from topicUrl, from index 12 up to the first
					// '['. topicUrl must therefore be non-null and contain a '['.
					category = topicUrl.substring(12, topicUrl.indexOf('['));
				} else {
					category = positions.get(0).getCategoryid();
				}
				
				drawable = api.recieveMapIcon_old(category, tourType,
						positions.get(0).getIconMapUrl(), thisCase);
				
				if (drawable == null) {
					drawable = resources.getDrawable(R.drawable.defaultmarker);
				}
				
			} else {
				drawable = resources.getDrawable(R.drawable.tour_start);
			}

			// add OverlayItems and set balloon bottom offset to height of used marker image
			osmIconsOverlay = new OSMBalloonItemizedOverlay(drawable, OpenStreetMap.this, osmMapView, positions, !tourDetailView);
			osmIconsOverlay.setBalloonBottomOffset(drawable.getMinimumHeight());

			for (int i=0; i<positions.size(); i++) {

				TourOrPoi tmp = positions.get(i);
				
				double pointLatitude, pointLongitude;
				
				pointLatitude = tmp.getLatitude();
				pointLongitude = tmp.getLongitude();

				/*
				 * Elements with '0,0' latitude and longitude values are
				 * skipped and remembered as missing
				 */
				if (pointLatitude != 0.0 && pointLongitude != 0.0) {
					
					// The bounds are gathered only outside the tour detail view, because the tour
					// view sizes the map from the path overlay's own bounds.
					if (!tourDetailView) {
						
						minLatitude = ((minLatitude > (int) (pointLatitude * 1E6)) ? (int) (pointLatitude * 1E6) : minLatitude);
						maxLatitude = ((maxLatitude < (int) (pointLatitude * 1E6)) ? (int) (pointLatitude * 1E6) : maxLatitude);
						minLongitude = ((minLongitude > (int) (pointLongitude * 1E6)) ? (int) (pointLongitude * 1E6) : minLongitude);
						maxLongitude = ((maxLongitude < (int) (pointLongitude * 1E6)) ? (int) (pointLongitude * 1E6) : maxLongitude);
					}
					
					Location locTmp = new Location("POI");
					locTmp.setLatitude(pointLatitude);
					locTmp.setLongitude(pointLongitude);
					String title;
					if (tourDetailView) {
						title = "Startpunkt der Tour";
					} else{
						title = tmp.getTitle();
					}				
					GeoPoint osmGp = new GeoPoint((int) (pointLatitude * 1E6), (int) (pointLongitude * 1E6));
					
					// The distance is measured from the location known when the task runs, so it
					// is not refreshed on later fixes.
					OverlayItem osmItem = new OverlayItem(title, "Entfernung: " + getRoundedDistanceString(lastKnownLocation, locTmp), osmGp);
					/*
					 * Use an individual marker per element if multiple icons are possible
					 */
					if (multipleIconsPossible){
						
						String elementType = tmp.getType();
						
						boolean touren;
						if (elementType.equals("tour")){
							
							touren = true;
						} else {
							touren = false;
						}
						
						Drawable tmpDrawable = api.recieveMapIcon(positions.get(i).getCategoryid(), touren,
								positions.get(i).getIconMapUrl(), thisCase);
						
						if (mediaGuideApp && tmp.getAudio() != null){
							drawableLayers[0] = tmpDrawable;
							drawableLayers[1] = resources.getDrawable(R.drawable.icon_audio);
							LayerDrawable layerD = new LayerDrawable(drawableLayers);
							// The negative top inset lets the audio badge layer extend 25 pixels
							// above the top of the marker bounds.
							layerD.setLayerInset(1, 0 ,-25 ,0 ,0);
							osmItem.setMarker(layerD);
						} else {
							osmItem.setMarker(tmpDrawable);
						}
						
					} else if (mediaGuideApp && tmp.getAudio() != null){
						drawableLayers[0] = drawable;
						drawableLayers[1] = resources.getDrawable(R.drawable.icon_audio);
						LayerDrawable layerD = new LayerDrawable(drawableLayers);
						layerD.setLayerInset(1, 0 ,-25 ,0 ,0);
						osmItem.setMarker(layerD);
					}
					
					osmIconsOverlay.addItem(osmItem);
				} else {
					missingIndexes.add(i);
				}
			}
			
			/*
			 * Checks if we should draw a line (is opened from the DetailsActivity) and if so
			 * creates a new PathOverlay and adds its geopoints by parsing the given geometry string
			 */
			if (tourDetailView) {
				
				// The tour detail view assumes the grandparent activity is a DetailsTabActivity;
				// any other grandparent makes this cast throw.
				currentObjectData = ((DetailsTabActivity) getParent().getParent()).getCurrentObjectData();
				
				if (currentObjectData != null){
				
					// this is the given String with all geopoints with specified distances between themselves
					String geometry = currentObjectData.getGeometry();
					
					/**
					 * Checking if the geometry string is given or not
					 */
					if (geometry != null){
						osmPathOverlay = new OSMPathOverlay(getGeoPointsFromGeometryString(geometry, false), resources.getDisplayMetrics().densityDpi, OpenStreetMap.this);
					} else {
						/* If no geometry string given -> set variable to false because we cannot 
						 * add line overlay, because there exists no PathOverlay object...
						 */
						Log.d("PopulateOverlayTask", "Geometry not found");
						// Clearing the flag keeps onPostExecute from using osmPathOverlay, which
						// is not created on this branch, and skips the linked POI thread.
						tourDetailView = false;
					}
				}
			}
			return null;
		}

		/**
		 * In onPostExecute we fill in the OverlayItems generated and calculated
		 * in the background method and hide the progress-bar again
		 */
		@Override
		protected void onPostExecute(Object result) {
			
			// Runs on the UI thread, so the overlay list of the map view is changed here and not
			// in doInBackground.
			osmIconsOverlay.setMissingIndexes(missingIndexes);
			osmMapOverlays.add(osmIconsOverlay.getIconsOverlay());
			
			// If the (current) map is the only one with just the tour drawn.
			if (tourDetailView) {
				
				/**
				 * If the map isn't opened from an overview, set the zoom-level exactly
				 * for the current geometry
				 */
				if (!mapsToggled){
					
					// Zoom to the path span first, then center on the midpoint of its bounds so
					// the whole tour fits on screen.
					mapController.zoomToSpan
					(osmPathOverlay.getMaxLatitude() - osmPathOverlay.getMinLatitude(),
							osmPathOverlay.getMaxLongitude() - osmPathOverlay.getMinLongitude());
					
					mapController.setCenter(new GeoPoint(
							(osmPathOverlay.getMaxLatitude() + osmPathOverlay.getMinLatitude()) / 2,
							(osmPathOverlay.getMaxLongitude() + osmPathOverlay.getMinLongitude()) / 2));
				}
			
				osmMapOverlays.add(osmPathOverlay);
				
				/**
				 * Start the thread that downloads info for the linked POIs
				 * of this tour
				 */
				Thread poiReceiverThread = new Thread(getRunnableForPoiReceiverThread());
				
				// The linked POIs are loaded on a separate thread, since they may need reading
				// from storage or the web. The thread starts only after the path overlay is in the
				// list.
				poiReceiverThread.start();
			} else {
				/*
				2nd case: no line needed because no tour is shown
				*/
				if (!mapsToggled){
				/*
				 * Case that only one point should be shown -> center of the whole map
				 */
					if (osmIconsOverlay.getIconsOverlay().size() == 1){
						mapController.animateTo(osmIconsOverlay.getIconsOverlay().getItem(0).getPoint());
					}
					/*
					 * Multiple points should be shown -> zoom out to span of calculated min. and max.
					 * coordinates of the latitude and longitude, so we'll see all
					 * points given on the map (5 percent span over "calculated" span) 
					 */
					if (osmIconsOverlay.getIconsOverlay().size() > 1){
						int latDiff = maxLatitude - minLatitude;
						// The span gets 5 percent extra so edge markers are not cut off. For
						// example, a latitude difference of 200000 (0.2°) asks for a span of
						// 210000.
						int minLatSpanE6 = latDiff + (int) (latDiff*0.05);
						int lonDiff = maxLongitude - minLongitude;
						int minLonSpanE6 = lonDiff + (int) (lonDiff*0.05);
		
						mapController.zoomToSpan(minLatSpanE6, minLonSpanE6);
						
						// The spans are read back after zooming because zoomToSpan snaps to whole
						// zoom levels. If the points still do not fit, the map centers on the
						// first item.
						int latSpan = osmMapView.getLatitudeSpan();
						int longSpan = osmMapView.getLongitudeSpan();
						/**
						 * Center on all geopoints if they fit into the visible area,
						 * otherwise center on the first one
						 */
						if (latDiff <= latSpan && lonDiff <= longSpan){
							mapController.setCenter(new GeoPoint((maxLatitude + minLatitude) / 2,
									(maxLongitude + minLongitude) / 2));
						} else {
							mapController.setCenter(osmIconsOverlay.getIconsOverlay().getItem(0).getPoint());
						}
					}
				}
			}
			
			osmMapView.invalidate();
			progressBar.setVisibility(View.GONE);
		}
		
		/**
		 * Reads the geometry as space-separated "longitude,latitude" pairs, so values[1] becomes
		 * the latitude and values[0] the longitude. Above 1000 pairs only every n-th pair is kept,
		 * with n = length / 1000 in integer division: 2500 pairs give n = 2 and 1250 points, and
		 * 1999 pairs give n = 1 and all points.
		 */
		private Vector getGeoPointsFromGeometryString(String geometry, boolean getGoogleGeoPointVector){
	
			String[] coordinates = geometry.split(" ");
			Vector geopoints;
			String[] values;
			int dismissFactor;
			// Check if the geometry string is shortened if the geometry is too long
			dismissFactor = 1;
	
			if (coordinates.length > 1000){
	
				dismissFactor = coordinates.length / 1000;
			}
	
			if (getGoogleGeoPointVector){
	
				geopoints = new Vector();
			} else {
	
				geopoints = new Vector();
			}
	
			// Create the geopoints from the given geometry string (only about 1000 of the points are used)
			for (int i=0; i*dismissFactor < coordinates.length; i++) {
	
				values = coordinates[i*dismissFactor].split(",");
	
				GeoPoint tmp;
	
				if (getGoogleGeoPointVector){
	
					tmp = new GeoPoint((int) (Double.valueOf(values[1]) * 1E6), (int) (Double.valueOf(values[0]) * 1E6));
					geopoints.add(tmp);
					
				} else {
	
					tmp = new GeoPoint((int) (Double.valueOf(values[1]) * 1E6), (int) (Double.valueOf(values[0]) * 1E6));
					geopoints.add(tmp);
				}
			}
	
			return geopoints;
		}
		
		/**
		 * This task is implemented for the creation of a thread loading and adding
		 * the linked (to the tour) POIs to this OSMMapView, it has to be called after/outside
		 * the code of this AsyncTask.
		 */
		private Runnable getRunnableForPoiReceiverThread(){
			
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					
					ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();
					
					// Runs after doInBackground has stored currentObjectData, which must be
					// non-null by this point.
					Pois pois = currentObjectData.getPois();
					
					if (pois != null){
					
						ArrayList<Pois.Poi> poi = pois.getPoi();
						
						if (poi != null){
						
							StringBuffer sBuffer = new StringBuffer();
							
							for (int i=0; i<poi.size(); i++){
								
								Pois.Poi tmp = poi.get(i);
								
								if (tmp != null){
								
									String id = tmp.getId();
									
									if (id != null){
									
										try {
											
											// An id that cannot be read from internal storage is
											// collected for a single web request.
											elements.add(api.receiveDetailedGsonFromInternalStorage(id));
											
										} catch (Exception e) {
											
											sBuffer.append(id);
											sBuffer.append(",");
										}
									}
								}
							}
							
							String listToLoad = sBuffer.toString();
							
							// Drops the trailing comma so "12,34," becomes "12,34".
							if (listToLoad.endsWith(",")){
								listToLoad = listToLoad.substring(0, listToLoad.length() - 1);
							}
							
							ArrayList<TourOrPoi> fromWeb = api.getFullDataGsonsFromWeb(listToLoad, thisCase);
							
							if (fromWeb != null && fromWeb.size() > 0){
								elements.addAll(fromWeb);
							}
							
							if (elements.size() != 0){
								
								// first check if category id exists for all pois if belonging to elements
								for (int i=0; i<elements.size(); i++){
									
									TourOrPoi tmp = elements.get(i);
									
									if (tmp == null || !tmp.isLinkSuggested() || tmp.getCategoryid() == null){
										// Decrementing i after removal makes the loop look at the
										// element that moved into this slot next.
										elements.remove(i--);
									}
								}
								
								Drawable drawable = resources.getDrawable(R.drawable.defaultmarker);
								
								Vector<Integer> linkedMissingIndexes = new Vector<Integer>();
								
								osmLinkedPoisOverlay = new OSMBalloonItemizedOverlay(drawable, OpenStreetMap.this, osmMapView, elements, true);
								
								osmLinkedPoisOverlay.setBalloonBottomOffset(drawable.getMinimumHeight());
								osmLinkedPoisOverlay.setMissingIndexes(linkedMissingIndexes);
								
								for (int i=0; i<elements.size(); i++) {
									
									TourOrPoi tmp = elements.get(i);
									double pointLatitude, pointLongitude;
									
									pointLatitude = tmp.getLatitude();
									pointLongitude = tmp.getLongitude();
				
									/*
									 * Elements with '0,0' latitude and longitude
									 * values are skipped and remembered as missing
									 */
									if (pointLatitude != 0.0 && pointLongitude != 0.0) {
										
										Location locTmp = new Location("POI");
										locTmp.setLatitude(pointLatitude);
										locTmp.setLongitude(pointLongitude);
										String title = tmp.getTitle();				
										GeoPoint osmGp = new GeoPoint((int) (pointLatitude * 1E6), (int) (pointLongitude * 1E6));
										
										OverlayItem osmItem = new OverlayItem(title, "Entfernung: " + getRoundedDistanceString(lastKnownLocation, locTmp), osmGp);
										
										Drawable iconD;
										
										String categoryId = tmp.getCategoryid();
										
										// Null category ids were removed above, so only the
										// literal text "null" can reach this check; it leads to
										// the default marker.
										if (categoryId.equals("null")){
											
											iconD = null;
										} else {
											
											iconD = api.recieveMapIcon_old(categoryId, false, tmp.getIconMapUrl(), AppProperties.DETAILLIST_CASE_CATEGORY);
										}
										
										if (iconD != null){
											
											// The offset is set again for each icon found, so the
											// height of the last icon with an icon wins.
											osmLinkedPoisOverlay.setBalloonBottomOffset(iconD.getMinimumHeight());
											
											// drawableLayers exists only when mediaGuideApp is
											// true, and this check guards every use of it.
											if (mediaGuideApp && tmp.getAudio() != null){
												drawableLayers[0] = iconD;
												drawableLayers[1] = resources.getDrawable(R.drawable.icon_audio);
												LayerDrawable layerD = new LayerDrawable(drawableLayers);
												layerD.setLayerInset(1, 0, -30, 0, 0);
												osmItem.setMarker(layerD);
											} else {
												osmItem.setMarker(iconD);
											}
											
										} else {
											if (mediaGuideApp && tmp.getAudio() != null){
												drawableLayers[0] = drawable;
												drawableLayers[1] = resources.getDrawable(R.drawable.icon_audio);
												LayerDrawable layerD = new LayerDrawable(drawableLayers);
												layerD.setLayerInset(1, 0 ,-25 ,0 ,0);
												osmItem.setMarker(layerD);
											}
										}
										
										osmLinkedPoisOverlay.addItem(osmItem);
									} else {
										linkedMissingIndexes.add(i);
									}
								}
								
								// The overlay list belongs to the map view, so the new overlay is
								// added on the UI thread.
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										
										osmMapOverlays.add(osmLinkedPoisOverlay.getIconsOverlay());
										osmMapView.invalidate();
									}
								});
							}
						}
					}
				}
			};
			
			return r;
		}
	}

	public void startTracking() {
		// first change appearance of the user interface elements (mark that
		// tracking is currently running)
		btnMapPosition.setBackgroundResource(R.drawable.btn_fadenkr_act);
		tracking = true;

		// herein we will place new items in every time we get a new location
		osmLocationOverlay = new OSMLocationOverlay(OpenStreetMap.this);
		
		// A new location overlay is added each time tracking starts; stopTracking removes that
		// same overlay.
		osmMapOverlays.add(osmLocationOverlay.getLocationOverlay());
		
		lastKnownLocation = LocationManagement.instance().getLastKnownLocation();

		if (lastKnownLocation != null) {
			
			GeoPoint tmp = new GeoPoint((int) (lastKnownLocation.getLatitude() * 1E6),
					(int) (lastKnownLocation.getLongitude() * 1E6));
			
			osmLocationOverlay.addItem(new OverlayItem("Ihr Standort", "", tmp));
			
			updatePositionOnScreen(lastKnownLocation);
		}
		
		/*
		 * turn on more accurate tracking (if available)
		 */
		if (!LocationManagement.instance().enableAccurateTracking(this)) {
			Toast.makeText(this, "GPS nicht verfügbar", Toast.LENGTH_SHORT).show();
		} else{
			// The "tracking" extra is set only when accurate tracking could be enabled.
			getIntent().putExtra("tracking", true);
		}
		
	}

	private void stopTracking() {
		
		// remove the tracking overlay
		btnMapPosition.setBackgroundResource(R.drawable.btn_fadenkr_inact);
		tracking = false;
		
		// osmLocationOverlay is created in startTracking, so this relies on tracking having been
		// started first.
		osmMapOverlays.remove(osmLocationOverlay.getLocationOverlay());

		osmMapView.invalidate();
		
		LocationManagement.instance().disableAccurateTracking(this);
		
		getIntent().removeExtra("tracking");
	}
	
	private boolean shouldScreenPositionBeUpdated(Location lastKnownLocation) {
		// Always true, so the screen follows every accurate fix while tracking.
		return true;
	}
	
	/**
	 * Sets the map view to the specified map mode index
	 * 
	 * @param mapMode 0 for the summer map, 1 for the winter map
	 */
	public void setMapMode(int mapMode) {
		
		// Only 0 and 1 change the map; any other value leaves the map and MapsGroup.CURRENT_MAP
		// unchanged.
		if (mapMode == MapsGroup.MAP_OUTDOORACTIVE_SUMMER) {
			osmMapView.setWinterMap(false);
			MapsGroup.CURRENT_MAP = mapMode;
		}
		if (mapMode == MapsGroup.MAP_OUTDOORACTIVE_WINTER) {
			osmMapView.setWinterMap(true);
			MapsGroup.CURRENT_MAP = mapMode;
		}
	}
	
	/**
	 * Handles the clicks on the buttons and the compass view of this map
	 */
	@Override
	public void onClick(View v) {
		
		// ****************** map option button **************
		
		if (v == btnMapOptions) {
			
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(getParent());

			alt_bld.setTitle("Kartentyp wählen:");
			
			/**
			 * This looks at available map modes
			 */
			CharSequence[] mapModes = MapsGroup.mapModes;
			
			/**
			 * Number of map modes missing from the full list of four
			 */
			final int missingModes = 4 - mapModes.length;
			
			alt_bld.setSingleChoiceItems(MapsGroup.mapModes, MapsGroup.CURRENT_MAP, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
				
					// missingModes is the number of modes missing from four. With four modes, item 0 is
					// summer, 1 is winter, and 2 and 3 switch activities. With three modes, items
					// 1 and 2 switch to activities 2 and 3, and the winter map cannot be chosen.
					if (item == (MapsGroup.MAP_GOOGLE - missingModes)) {

						((MapsGroup) getParent()).toggleMapActivities(MapsGroup.MAP_GOOGLE);
						dialog.dismiss();
					}
					if (item == (MapsGroup.MAP_GOOGLE_SATELLITE - missingModes)){
						((MapsGroup) getParent()).toggleMapActivities(MapsGroup.MAP_GOOGLE_SATELLITE);
						dialog.dismiss();
					}
					if (item == 0) {
						setMapMode(MapsGroup.MAP_OUTDOORACTIVE_SUMMER);
						dialog.dismiss();
					}
					if (missingModes == 0 && item == 1) {
						setMapMode(MapsGroup.MAP_OUTDOORACTIVE_WINTER);
						dialog.dismiss();
					}
				}
			});
			AlertDialog alert = alt_bld.create();
			alert.show();
		}

		// ************** user location button *********************

		if (v == btnMapPosition) {
			/*
			 * several steps for toggling the use of user's location
			 */
			if (!tracking) {

				startTracking();

			} else {
				/*
				 * Tracking overlay exists -> remove it and change button
				 * appearance
				 */
				stopTracking();
			}
		}

		// **************** fullscreen button *****************

		if (v == btnFullscreen) {
			toggleFullscreen();
		}

		// **************** compass button *******************

		if (v == btnCompass) {
			toggleCompassView();
		}

		// **************** compass layer *********************

		if (v == compassView) {
			toggleCompassView();
		}
		
		/**
		 * ****************** save offline map button (save button) *****************
		 */
		if (v == btnSaveOffline) {
			
			/*
			 * - determine bounding box depending on the pixel coordinates calculated
			 * 		- case no pixel coordinates calculated: take bounding box of osmMapView
			 * 		- case pixel coordinates calculated: transform into geo coordinates and
			 * 			calculate bounding box
			 * - start saving offline map tiles in SaveMapTilesTask executed outside of the UI-Thread
			 */
			double north, west, east, south;
			
			int[] savingRectPixels = savingView.getSavingRectPixels();
			
			if (savingRectPixels != null){
				
				MapView.Projection projection = osmMapView.getProjection();
				
				// The saving rectangle is given as left, top, right, bottom pixels. Its upper-left
				// corner yields north and west, and its lower-right corner yields south and east.
				GeoPoint leftUpper = (GeoPoint) projection.fromPixels(savingRectPixels[0], savingRectPixels[1]);
				GeoPoint rightDowner = (GeoPoint) projection.fromPixels(savingRectPixels[2], savingRectPixels[3]);
				
				north = ((double) leftUpper.getLatitudeE6())/1E6;
				west = ((double) leftUpper.getLongitudeE6())/1E6;
				east = ((double) rightDowner.getLongitudeE6())/1E6;
				south = ((double) rightDowner.getLatitudeE6())/1E6;
			} else {
				
				BoundingBoxE6 boundingBox = osmMapView.getBoundingBox();
				
				north = ((double) boundingBox.getLatNorthE6())/1E6;
				west = ((double) boundingBox.getLonWestE6())/1E6;
				east = ((double) boundingBox.getLonEastE6())/1E6;
				south = ((double) boundingBox.getLatSouthE6())/1E6;
			}
			
			saveMapTilesTask = new SaveMapTilesTask(this);
			
			// SaveMapTilesTask receives degrees in the order north, west, east, south.
			saveMapTilesTask.execute(north, west, east, south);
		}
		
		if (v == btnSaveOfflineCancel){
			disableSavingMode();
		}
	}
	
	/**
	 * This method shows/hides the system-bar and group-tabs, so the user can
	 * view the map fullscreen
	 */
	public void toggleFullscreen() {
		
		Activity parent = getParent();

		Window window;

		// When the map sits two levels deep, the outermost activity owns the window and the tab
		// widgets, so both are taken from there.
		if (parent.getParent() != null) {
			parent = parent.getParent();
			window = parent.getWindow();
		} else {
			window = parent.getWindow();
		}
		
		if (!fullscreen) {

			if (parent instanceof DetailListTabActivity) {

				DetailListTabActivity activity = (DetailListTabActivity) parent;
				activity.getTabhostDetailList().getTabWidget().setVisibility(View.GONE);
				((RelativeLayout) activity.getTabsHeader().getParent()).setVisibility(View.GONE);
				activity.getTabSeparatorDetailList().setVisibility(View.GONE);
			}

			if (parent instanceof DetailsTabActivity) {

				DetailsTabActivity activity = (DetailsTabActivity) parent;
				activity.getTabhostDetails().getTabWidget().setVisibility(View.GONE);
				activity.getDetailsTabHeader().setVisibility(View.GONE);
				activity.getTabSeparatorDetails().setVisibility(View.GONE);
			}

			fullscreen = true;
			btnFullscreen.setBackgroundResource(R.drawable.btn_kleiner);
			
			// FLAG_FULLSCREEN hides the status bar; together with the hidden tabs this gives the
			// map the whole screen.
			window.setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		} else {

			if (parent instanceof DetailListTabActivity) {

				DetailListTabActivity activity = (DetailListTabActivity) parent;
				activity.getTabhostDetailList().getTabWidget().setVisibility(View.VISIBLE);
				((RelativeLayout) activity.getTabsHeader().getParent()).setVisibility(View.VISIBLE);
				activity.getTabSeparatorDetailList().setVisibility(View.VISIBLE);
			}

			if (parent instanceof DetailsTabActivity) {

				DetailsTabActivity activity = (DetailsTabActivity) parent;
				activity.getTabhostDetails().getTabWidget().setVisibility(View.VISIBLE);
				activity.getDetailsTabHeader().setVisibility(View.VISIBLE);
				activity.getTabSeparatorDetails().setVisibility(View.VISIBLE);
			}
			
			fullscreen = false;
			btnFullscreen.setBackgroundResource(R.drawable.btn_groesser);
			
			window.clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * This method shows/hides the compass layer and the map buttons
	 * depending on the current state
	 */
	@SuppressWarnings("deprecation")
	public void toggleCompassView() {
		
		// The compass can only be switched on in portrait. In landscape, every call takes the
		// branch that turns it off.
		if (!compassEnabled
				&& resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			compassEnabled = true;
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_GAME);
			
			btnCompass.setVisibility(View.GONE);
			btnFullscreen.setVisibility(View.GONE);
			btnMapOptions.setVisibility(View.GONE);
			btnMapPosition.setVisibility(View.GONE);
			locationLayer.setVisibility(View.GONE);
			
			mapLogo.setVisibility(View.GONE);
			
			compassLayer.setVisibility(View.VISIBLE);
			compassView.setVisibility(View.VISIBLE);

		} else {

			compassEnabled = false;
			sensorManager.unregisterListener(this);

			btnCompass.setVisibility(View.VISIBLE);
			btnFullscreen.setVisibility(View.VISIBLE);
			btnMapOptions.setVisibility(View.VISIBLE);
			btnMapPosition.setVisibility(View.VISIBLE);
			locationLayer.setVisibility(View.VISIBLE);
			
			mapLogo.setVisibility(View.VISIBLE);
			compassLayer.setVisibility(View.GONE);

			// compassView stays visible in both states; only the surrounding layer and the buttons
			// change.
			compassView.setVisibility(View.VISIBLE);
		}
	}
	
	/*
	 * This method should be called after detaching from the view in order to
	 * show no user location icon or compass icons etc. If any of the buttons
	 * on the map view were triggered, their actions are revoked through
	 * calling their toggle methods.
	 */
	@SuppressWarnings("deprecation")
	public void resetMapView() {
		/*
		 * if compass is enabled -> disable it (calls
		 * sensorManager.unregisterListener(this))
		 */
		if (compassEnabled) {
			// Turning the compass off also unregisters the sensor listener, so no sensor updates
			// arrive after the activity stops.
			toggleCompassView();
		}

		if (fullscreen) {
			/*
			 * if full screen was toggled on -> toggle it off
			 */
			toggleFullscreen();
		}

		if (tracking) {
			/*
			 * if we are tracking user's location -> stop tracking
			 */
			stopTracking();
		}
		
		// Removing the extra means a later PopulateOverlayTask treats the map as a list map rather
		// than a tour detail view.
		getIntent().removeExtra("tour");
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// The azimuth is truncated to whole degrees. Each direction covers about 45°, centred on
		// its heading, and values of 337 and above wrap back to "N".
		int degree = (int) event.values[0];

		String direction = "";

		// Reguläre Werte: 0-360
		// Richtungen: N:0, O:90, S:180, W:270
		if (degree < 23) {
			direction = "N";
		} else if (degree < 68) {
			direction = "NO";
		} else if (degree < 112) {
			direction = "O";
		} else if (degree < 157) {
			direction = "SO";
		} else if (degree < 202) {
			direction = "S";
		} else if (degree < 247) {
			direction = "SW";
		} else if (degree < 292) {
			direction = "W";
		} else if (degree < 337) {
			direction = "NW";
		} else {
			direction = "N";
		}

		compassDegrees.setText(Integer.toString(degree).concat("°"));
		compassDirection.setText(direction);
		compassView.setSensorValues(event.values);
		compassView.invalidate();
	}
	
	/**
	 * This method is used to get a String which contains the degree coordinate
	 * in the format: 30° 30' 30''.
	 * 
	 * -> This method should be called twice in order to get longitude too! (if
	 * both are needed)
	 * 
	 * @param coordinate
	 */
	public static String getCoordinateDegreesString(double coordinate) {

		double sign;
		double wholePart;

		String degreesString;

		if (coordinate < 0) {
			sign = -1;
		} else {
			sign = 1;
		}

		wholePart = (Math.floor(Math.abs(coordinate)) * sign);

		// Each part is shown as its whole number, so 47.0 becomes "47" and 9.0 becomes "9".
		degreesString = Integer.toString((int) wholePart).concat("° ");

		coordinate = coordinate - wholePart;
		coordinate = Math.abs(coordinate);

		coordinate = coordinate * 60;

		wholePart = Math.floor(coordinate);

		coordinate = coordinate - wholePart;

		degreesString = degreesString.concat(Integer.toString((int) wholePart).concat("' "));

		/*
		 * Seconds in degree-minutes-seconds string calculated
		 */

		coordinate = coordinate * 60;

		degreesString = degreesString.concat(Integer.toString((int) coordinate)
				.concat("\""));

		return degreesString;
	}
	
	private void setLocationDegreesInTextView(){
		
		if (lastKnownLocation != null) {

			String latitudeDegrees = getCoordinateDegreesString(lastKnownLocation.getLatitude());

			String longtitudeDegrees = getCoordinateDegreesString(lastKnownLocation.getLongitude());

			// The "N" and "O" suffixes are appended whatever the sign of the coordinates.
			String locationDegreesString = latitudeDegrees.concat(" N, ").concat(longtitudeDegrees)
					.concat(" O");

			if (lastKnownLocation.hasAltitude()) {
				// Altitude is rounded to whole meters and shown in parentheses.
				locationDegreesString = locationDegreesString.concat(" (" + Long.toString(Math.round(lastKnownLocation
						.getAltitude())) + ")");
			}

			locationDegrees.setText(locationDegreesString);
		}
	}
	
	/**
	 * This method is implemented to show a correct scale banner -> take two
	 * points on the map:
	 * 
	 * p1 -> right upper corner p2 -> left upper corner
	 * 
	 * and generate two GeoPoints from it. These ones get converted to their
	 * longitude and latitude values and then converted into Location objects
	 * with a defined origin (in this case : "Distance"). In the next step we
	 * just calculate the distance between these two Location to get a rough
	 * measurement for the scale.
	 */
	public void calculateAndsetMapScale() {

		Point p1 = new Point(osmMapView.getWidth(), 0);
		Point p2 = new Point(0, 0);

		GeoPoint geoP1 = (GeoPoint) osmMapView.getProjection().fromPixels(p1.x, p1.y);
		GeoPoint geoP2 = (GeoPoint) osmMapView.getProjection().fromPixels(p2.x, p2.y);

		double lat1 = ((double) geoP1.getLatitudeE6()) / 1E6;
		double lon1 = ((double) geoP1.getLongitudeE6()) / 1E6;

		double lat2 = ((double) geoP2.getLatitudeE6()) / 1E6;
		double lon2 = ((double) geoP2.getLongitudeE6()) / 1E6;

		Location l1 = new Location("Distance");
		l1.setLatitude(lat1);
		l1.setLongitude(lon1);

		Location l2 = new Location("Distance");
		l2.setLatitude(lat2);
		l2.setLongitude(lon2);

		float distanceGeoPoints = l1.distanceTo(l2);

		int distancePixels = p1.x - p2.x;

		// Meters across the top edge of the map, scaled down to the width of the scale image. For
		// example, 12000 m over 480 px with a 100 px image shows 2500 m.
		double percent = ((double) mapScaleImage.getWidth()) / distancePixels;

		long distance = Math.round(distanceGeoPoints * percent);

		String scale;

		// Only values above 10000 m switch to km, using integer division: 15400 m shows "15 km".
		if (distance > 10000) {
			scale = Long.toString(distance / 1000).concat(" km");
		} else {
			scale = Long.toString(distance).concat(" m");
		}

		mapScale.setText(scale);
	}
	
	/**
	 * This method is used to set all necessary changes in the UI of the map
	 * which are needed for the saving functionality. The other buttons are set
	 * to "visibility = gone" and the map is zoomed in to at least zoom level 11.
	 */
	public void enableSavingMode(){
		
		// Raises the map to at least zoom level 11 before the saving frame is shown; a higher
		// level is left as it is.
		if (osmMapView.getZoomLevel() < 11){
			mapController.setZoom(11);
		}
		
		btnCompass.setVisibility(View.GONE);
		btnMapOptions.setVisibility(View.GONE);
		btnMapPosition.setVisibility(View.GONE);
		mapScaleLayer.setVisibility(View.GONE);
		
		locationDegrees.setText("");
		
		saveOfflineButtonsLayer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_row_left_slide));
		
		saveOfflineButtonsLayer.setVisibility(View.VISIBLE);
		savingLayer.setVisibility(View.VISIBLE);
		
		savingView.clearView();
	}
	
	/**
	 * This methods is used to reset the UI to its old state before crossing to
	 * the "get offline maps"-workflow. The buttons are showing up again and the
	 * "save offline map"-buttons as well as the saving view are set to "visibility = gone"
	 */
	public void disableSavingMode(){
		
		saveOfflineButtonsLayer.setVisibility(View.GONE);
		savingLayer.setVisibility(View.GONE);
		
		mapScaleLayer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_row_left_slide));
		mapScaleLayer.setVisibility(View.VISIBLE);
		
		/**
		 * ****** The following lines of code let the buttons appear (buttons that
		 * are described above)
		 */
		btnCompass.setVisibility(View.VISIBLE);
		btnMapOptions.setVisibility(View.VISIBLE);
		btnMapPosition.setVisibility(View.VISIBLE);
		
		locationDegrees.setText("");
		
		// The text is cleared first and refilled only when a last known location exists.
		setLocationDegreesInTextView();
	}

	/**
	 * This method is used to get the instance of the <code>OSMSavingView</code> which is placed
	 * on the map activity. The getter is used to let us get the information about the portion
	 * of the background map that should be saved for later offline-availability.
	 * 
	 * @return the instance of the <code>OSMSavingView</code> on this map activity
	 */
	public OSMSavingView getSavingView(){
		return savingView;
	}

	public RelativeLayout getLocationLayer(){
		return locationLayer;
	}
	
	@Override
	public void onNewAccurateLocation(Location newLocation) {
		
		if (tracking){
			
			double latitude = newLocation.getLatitude();
			double longitude = newLocation.getLongitude();
			
			GeoPoint tmp = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
			
			OverlayItem position = new OverlayItem("Ihr Standort", "", tmp);
			
			// The fix replaces the position shown before in the location overlay.
			osmLocationOverlay.addItem(position);
			
			if (lastKnownLocation == null
					|| shouldScreenPositionBeUpdated(lastKnownLocation)) {
				/*
				 * if we have no last known location or as soon as we should
				 * update the position on the screen -> display user location
				 * on screen
				 */
				updatePositionOnScreen(newLocation);
			}

			// Updated after the screen move so the check above sees the previous fix.
			lastKnownLocation = newLocation;

			setLocationDegreesInTextView();
		}
	}

	@Override
	public void onNewUnaccurateLocation(Location newLocation) {
	}
}
