/*
 * Shows points of interest or a tour on a Google map inside nested tab activities, with position
 * tracking, a compass layer and a fullscreen mode. onCreate wires the controls, centres the map
 * from intent extras and registers for location updates. populateOverlays then takes the list or
 * single object from the grandparent activity and hands it to PopulateOverlayTask, which builds
 * marker and path overlays in the background and fits the map to them on the UI thread. For a tour
 * with geometry, a further thread loads linked POIs from internal storage or the web into a second
 * marker overlay. The tracking, fullscreen and compassEnabled flags record which modes are on, and
 * resetMapView, run from onStop, switches each one off again.
 */
package de.mirorix.alpregio.BadHindelang;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import de.mirorix.maputils.CompassView;
import de.mirorix.maputils.LocationOverlay;
import de.mirorix.maputils.MyItemizedOverlay;
import de.mirorix.maputils.MyMapView;
import de.mirorix.maputils.PathOverlay;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Pois;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GoogleMaps extends MapActivity implements View.OnClickListener, SensorEventListener,
		LocationManagement.OnNewLocationListener {

	private ImageView mapLogo;

	private Button btnMapOptions;
	private Button btnFullscreen;
	private Button btnCompass;
	private Button btnMapPosition;

	private MapController mapController;
	/**
	 * Live overlay list of googleMapView; adding or removing entries here changes what the map
	 * draws.
	 */
	private List<Overlay> googleMapOverlays;

	private MyItemizedOverlay googleIconsOverlay;
	private MyItemizedOverlay googleLinkedPoisOverlay;
	private LocationOverlay googleLocationOverlay;
	private PathOverlay googlePathOverlay;
	private MyMapView googleMapView;

	private ProgressBar progressBar;

	private GeoPoint startingPoint;
	private int startingZoomLevel;

	/**
	 * Size of the last list handed to PopulateOverlayTask, so a later call with a list of the same
	 * size is treated as nothing new.
	 */
	private int listSize = 0;

	/**
	 * True between startTracking and stopTracking; onNewAccurateLocation ignores fixes while it is
	 * false.
	 */
	private boolean tracking = false;
	/**
	 * True while the grandparent's tab bar, header and separator are hidden and the window has the
	 * fullscreen flag.
	 */
	private boolean fullscreen = false;

	private boolean compassEnabled = false;
	private CompassView compassView;
	private SensorManager sensorManager;
	private ImageView mapScaleImage;
	private TextView compassDegrees, compassDirection;
	private TextView locationDegrees;
	private RelativeLayout compassLayer;
	private RelativeLayout locationLayer;
	private TextView mapScale;

	private OAApi api;

	private static final String TAG = "GoogleMaps";

	private Location lastKnownLocation;

	private Resources resources;

	/**
	 * Detail-list case from the intent's CASE extra; it picks how the marker category is derived
	 * and is passed to the icon and web loaders.
	 */
	private int thisCase;
	/**
	 * Only read in the theme-app case, where part of it serves as the category for the marker
	 * icon.
	 */
	private String topicUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.googlemaps);

		api = OAApi.instance(this);

		resources = this.getResources();

		// The start point is stored as decimal-degree strings and converted to the microdegree
		// integers GeoPoint uses, so "47.5" becomes 47500000.
		startingZoomLevel = resources.getInteger(R.integer.zoom_level);
		startingPoint = new GeoPoint((int) (Double.parseDouble(resources.getString(R.string.startpoint_lat)) * 1E6),
				(int) (Double.parseDouble(resources.getString(R.string.startpoint_lon)) * 1E6));

		progressBar = (ProgressBar) this.findViewById(R.id.progressBarMaps);

		btnMapPosition = (Button) findViewById(R.id.buttonMapPosition);
		btnMapOptions = (Button) findViewById(R.id.buttonMapOptions);
		btnMapPosition.setOnClickListener(this);
		btnMapOptions.setOnClickListener(this);

		btnFullscreen = (Button) findViewById(R.id.buttonFullscreen);
		btnFullscreen.setOnClickListener(this);

		btnCompass = (Button) findViewById(R.id.buttonCompass);
		btnCompass.setOnClickListener(this);

		mapLogo = (ImageView) this.findViewById(R.id.mapLogo);

		compassView = (CompassView) this.findViewById(R.id.compassView);
		compassView.setOnClickListener(this);
		compassLayer = (RelativeLayout) this.findViewById(R.id.compassLayer);
		compassDegrees = (TextView) this.findViewById(R.id.compassDegrees);
		compassDirection = (TextView) this.findViewById(R.id.compassDirection);

		locationLayer = (RelativeLayout) this.findViewById(R.id.locationLayer);
		locationDegrees = (TextView) this.findViewById(R.id.locationDegrees);

		mapScale = (TextView) this.findViewById(R.id.mapScale);
		mapScaleImage = (ImageView) this.findViewById(R.id.mapScaleImage);

		// Registration is undone in onDestroy; without that, the location manager would keep
		// calling back into a destroyed activity.
		LocationManagement.instance().setOnNewLocationListener(this);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		lastKnownLocation = LocationManagement.instance().getLastKnownLocation();
		// Fills the coordinate text before any fix arrives; it does nothing when no last location
		// is known.
		setLocationDegreesInTextView();

		googleMapView = (MyMapView) findViewById(R.id.mapview);
		googleMapOverlays = googleMapView.getOverlays();

		mapLogo.setImageResource(R.drawable.logo_google);

		mapController = googleMapView.getController();

		Intent startingIntent = getIntent();
		// Callers pass latitude, longitude and zoomLevel as integer extras in microdegrees; any
		// missing extra falls back to the configured start point or zoom level.
		int latitude = startingIntent.getIntExtra("latitude", startingPoint.getLatitudeE6());
		int longitude = startingIntent.getIntExtra("longitude", startingPoint.getLongitudeE6());
		int zoomLevel = startingIntent.getIntExtra("zoomLevel", startingZoomLevel);

		mapController.setCenter(new GeoPoint(latitude, longitude));
		mapController.setZoom(zoomLevel);

		// Without a CASE extra the activity behaves as the category case.
		thisCase = startingIntent.getIntExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
		topicUrl = startingIntent.getStringExtra("topicUrl");
	}

	/**
	 * Rebuilds the marker overlays when the intent's Overlay extra is set and the grandparent is a
	 * detail list or a details screen. A details screen contributes its one current object as a
	 * one-element list. Only a change in list size triggers a rebuild, so a list swapped for
	 * another of equal length keeps the old markers.
	 */
	public void populateOverlays(boolean mapsToggled, boolean multipleIconsPossible) {
		boolean overlays = getIntent().getBooleanExtra("Overlay", false);

		if (overlays) {
			// The data lives two levels up: this map sits in a map group, which sits in the tab
			// activity that owns the list.
			Activity parent = this.getParent().getParent();
			if (parent != null) {
				ArrayList<TourOrPoi> listElements = null;

				if (parent instanceof DetailListTabActivity) {
					listElements = ((DetailListTabActivity) parent).getCurrentListElements();
				} else if (parent instanceof DetailsTabActivity) {
					DetailedTourOrPoi currentObject = ((DetailsTabActivity) parent).getCurrentObjectData();
					listElements = new ArrayList<TourOrPoi>();
					listElements.add(currentObject);
				}

				if (listElements != null && listElements.size() != listSize) {
					listSize = listElements.size();

					// Open balloons are hidden first because they belong to overlays about to be
					// dropped.
					if (googleIconsOverlay != null) {
						googleIconsOverlay.hideBalloon();
					}
					if (googleLinkedPoisOverlay != null) {
						googleLinkedPoisOverlay.hideBalloon();
					}

					// This removes every overlay, including the location overlay added by
					// startTracking.
					googleMapOverlays.clear();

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
	 * Pans the map smoothly to the location, converting degrees to microdegrees; a null location
	 * is ignored.
	 */
	private void updatePositionOnScreen(Location location) {
		if (location != null) {
			GeoPoint tmp = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			mapController.animateTo(tmp);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the listener registration in onCreate.
		LocationManagement.instance().removeOnNewLocationListener(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// Turns off compass, fullscreen and tracking before the activity stops, so the sensor
		// listener and accurate tracking are released and the parent's tabs and window flag are
		// restored.
		resetMapView();
		super.onStop();
	}

	/**
	 * Adds a fresh location overlay each time, marks the last known position if there is one and
	 * pans to it. The tracking extra is written to the intent only when accurate tracking could be
	 * enabled; otherwise a short message is shown, but the tracking flag and overlay stay in
	 * place.
	 */
	public void startTracking() {
		btnMapPosition.setBackgroundResource(R.drawable.btn_fadenkr_act);

		tracking = true;

		googleLocationOverlay = new LocationOverlay(this);
		googleMapOverlays.add(googleLocationOverlay);

		lastKnownLocation = LocationManagement.instance().getLastKnownLocation();
		if (lastKnownLocation != null) {
			GeoPoint tmp = new GeoPoint((int) (lastKnownLocation.getLatitude() * 1E6),
					(int) (lastKnownLocation.getLongitude() * 1E6));
			OverlayItem positionItem = new OverlayItem(tmp, "Ihr Standort", "");
			googleLocationOverlay.addOverlay(positionItem);

			updatePositionOnScreen(lastKnownLocation);
		}

		if (!LocationManagement.instance().enableAccurateTracking(this)) {
			Toast.makeText(this, "GPS nicht verf\u00fcgbar", Toast.LENGTH_SHORT).show();
		} else {
			getIntent().putExtra("tracking", true);
		}
	}

	private void stopTracking() {
		btnMapPosition.setBackgroundResource(R.drawable.btn_fadenkr_inact);

		tracking = false;

		// Removing the overlay alone does not redraw the map, hence the invalidate.
		googleMapOverlays.remove(googleLocationOverlay);
		googleMapView.invalidate();

		LocationManagement.instance().disableAccurateTracking(this);

		// Clears the marker written by startTracking so the intent no longer reports tracking.
		getIntent().removeExtra("tracking");
	}

	private boolean shouldScreenPositionBeUpdated(Location location) {
		boolean updatePosition = true;

		return updatePosition;
	}

	/**
	 * Only the plain map and satellite modes are handled here; any other mode number changes
	 * neither the view nor MapsGroup.CURRENT_MAP.
	 */
	public void setMapMode(int mapMode) {
		if (mapMode == MapsGroup.MAP_GOOGLE) {
			googleMapView.setSatellite(false);
			MapsGroup.CURRENT_MAP = mapMode;
		}
		if (mapMode == MapsGroup.MAP_GOOGLE_SATELLITE) {
			googleMapView.setSatellite(true);
			MapsGroup.CURRENT_MAP = mapMode;
		}
	}

	public int getCurrentLatitudeE6() {
		return googleMapView.getMapCenter().getLatitudeE6();
	}

	public int getCurrentLongitudeE6() {
		return googleMapView.getMapCenter().getLongitudeE6();
	}

	public int getCurrentZoomLevel() {
		return googleMapView.getZoomLevel() - 1; // Hint: Google have zoom levels
													// which are +1
	}

	@Override
	public void onClick(View v) {
		// Shows map options
		if (v == btnMapOptions) {
			// The dialog is built on the parent activity, which owns the window this embedded
			// activity is shown in.
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this.getParent());
			alt_bld.setTitle("Kartentyp w\u00e4hlen:");

			// The preselected entry is the mode number of the current view, later shifted by
			// missingModes to a list position.
			int currentSelection;
			if (googleMapView.isSatellite()) {
				currentSelection = MapsGroup.MAP_GOOGLE_SATELLITE;
			} else {
				currentSelection = MapsGroup.MAP_GOOGLE;
			}

			// Offset between map mode numbers and list positions when fewer modes are offered
			final int missingModes = 4 - MapsGroup.mapModes.length;

			// With all four modes offered, missingModes is 0 and list position equals mode number: 2 is
			// map, 3 is satellite. With three modes, missingModes is 1, so satellite sits at position 2
			// and map at position 1. Position 0 always switches to map activity 0, and position 1
			// switches to activity 1 only when missingModes is 0.
			alt_bld.setSingleChoiceItems(MapsGroup.mapModes, currentSelection - missingModes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							if (item == MapsGroup.MAP_GOOGLE - missingModes) {
								setMapMode(MapsGroup.MAP_GOOGLE);
								dialog.dismiss(); // dismiss the alertbox after
													// chose option
							}
							if (item == MapsGroup.MAP_GOOGLE_SATELLITE - missingModes) {
								setMapMode(MapsGroup.MAP_GOOGLE_SATELLITE);
								dialog.dismiss(); // dismiss the alertbox after
													// chose option
							}
							if (item == 0) {
								((MapsGroup) getParent()).toggleMapActivities(MapsGroup.MAP_OUTDOORACTIVE_SUMMER);
								dialog.dismiss(); // dismiss the alertbox after
													// chose option
							}
							if (missingModes == 0 && item == 1) {
								((MapsGroup) getParent()).toggleMapActivities(MapsGroup.MAP_OUTDOORACTIVE_WINTER);
								dialog.dismiss();
							}
						}
					});
			final AlertDialog alert = alt_bld.create();
			alert.show();
		}

		if (v == btnMapPosition) {
			// The same button toggles tracking on and off.
			if (!tracking) {
				startTracking();

			} else {
				stopTracking();
			}
		}

		if (v == btnFullscreen) {
			toggleFullscreen();
		}

		// The compass button and the compass view itself both toggle the compass layer, so tapping
		// the compass closes it.
		if (v == btnCompass) {
			toggleCompassView();
		}

		if (v == compassView) {
			toggleCompassView();
		}
	}

	/**
	 * Works on the outermost of up to two parent activities: with a grandparent, its window and
	 * tab parts are used; otherwise the direct parent's window is changed and neither tab branch
	 * matches unless the parent is one of the two tab types. Each call flips the state, so hiding
	 * and showing must stay in matching pairs.
	 */
	public void toggleFullscreen() {
		Activity parent = this.getParent();
		Window window;
		if (parent.getParent() != null) {
			parent = this.getParent().getParent();
			window = parent.getWindow();
		} else {
			window = parent.getWindow();
		}

		if (!fullscreen) {
			if (parent instanceof DetailListTabActivity) {
				DetailListTabActivity activity = ((DetailListTabActivity) parent);
				activity.getTabhostDetailList().getTabWidget().setVisibility(View.GONE);
				// The tabs header is hidden through its enclosing RelativeLayout, not on its own.
				RelativeLayout tabsHeaderLayout = (RelativeLayout) activity.getTabsHeader().getParent();
				tabsHeaderLayout.setVisibility(View.GONE);
				activity.getTabSeparatorDetailList().setVisibility(View.GONE);
			}
			if (parent instanceof DetailsTabActivity) {
				DetailsTabActivity activity = ((DetailsTabActivity) parent);
				activity.getTabhostDetails().getTabWidget().setVisibility(View.GONE);
				activity.getDetailsTabHeader().setVisibility(View.GONE);
				activity.getTabSeparatorDetails().setVisibility(View.GONE);
			}
			fullscreen = true;
			btnFullscreen.setBackgroundResource(R.drawable.btn_kleiner);
			// Setting the flag hides the status bar; clearFlags below brings it back.
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		} else {
			if (parent instanceof DetailListTabActivity) {
				DetailListTabActivity activity = ((DetailListTabActivity) parent);
				activity.getTabhostDetailList().getTabWidget().setVisibility(View.VISIBLE);
				RelativeLayout tabsHeaderLayout = (RelativeLayout) activity.getTabsHeader().getParent();
				tabsHeaderLayout.setVisibility(View.VISIBLE);
				activity.getTabSeparatorDetailList().setVisibility(View.VISIBLE);
			}
			if (parent instanceof DetailsTabActivity) {
				DetailsTabActivity activity = ((DetailsTabActivity) parent);
				activity.getTabhostDetails().getTabWidget().setVisibility(View.VISIBLE);
				activity.getDetailsTabHeader().setVisibility(View.VISIBLE);
				activity.getTabSeparatorDetails().setVisibility(View.VISIBLE);
			}
			fullscreen = false;
			btnFullscreen.setBackgroundResource(R.drawable.btn_groesser);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

	}

	/**
	 * Turning the compass on is allowed only in portrait; it registers for orientation events at
	 * game rate and swaps all map controls for the compass layer. In landscape a press while the
	 * compass is off takes the else branch, which just unregisters and shows the controls again.
	 */
	public void toggleCompassView() {
		if (!compassEnabled && resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			compassEnabled = true;

			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_GAME);

			btnCompass.setVisibility(View.GONE);
			btnFullscreen.setVisibility(View.GONE);
			btnMapOptions.setVisibility(View.GONE);
			btnMapPosition.setVisibility(View.GONE);
			locationLayer.setVisibility(View.GONE);
			mapLogo.setVisibility(View.GONE);
			compassLayer.setVisibility(View.VISIBLE);
		} else {
			compassEnabled = false;

			// Unregistering stops onSensorChanged calls while the compass layer is hidden.
			sensorManager.unregisterListener(this);

			btnCompass.setVisibility(View.VISIBLE);
			btnFullscreen.setVisibility(View.VISIBLE);
			btnMapOptions.setVisibility(View.VISIBLE);
			btnMapPosition.setVisibility(View.VISIBLE);
			locationLayer.setVisibility(View.VISIBLE);
			mapLogo.setVisibility(View.VISIBLE);
			compassLayer.setVisibility(View.GONE);
		}
	}

	public void refreshLastKnownLocation() {
		this.lastKnownLocation = LocationManagement.instance().getLastKnownLocation();
	}

	/**
	 * Each mode is undone only if active, because the toggle methods flip state and would
	 * otherwise switch a mode on. The tour extra read by PopulateOverlayTask is also dropped.
	 */
	public void resetMapView() {
		if (compassEnabled) {
			toggleCompassView();
		}

		if (fullscreen) {
			toggleFullscreen();
		}

		if (tracking) {
			stopTracking();
		}

		getIntent().removeExtra("tour");
	}

	/**
	 * Gives the straight-line distance between two locations, in metres below 1000 and otherwise
	 * in kilometres with one decimal. For 1234 m, distance becomes 1.234, Math.round(12.34) is 12,
	 * giving "1.2 km"; 850.4 m gives "850 m". Either argument null yields the fixed text "Keine
	 * Angabe".
	 */
	public static String getRoundedDistanceString(Location l1, Location l2) {
		String s;
		if (l1 != null && l2 != null) {
			float distance = l1.distanceTo(l2);
			if (distance >= 1000) {
				distance = distance / 1000;
				double rund = Math.round(distance * 10) / 10.0;
				s = new String(rund + " km");
			} else {
				int rund = Math.round(distance);
				s = new String(rund + " m");
			}
		} else {
			s = "Keine Angabe";
		}

		return s;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The first value of an orientation event is the heading in degrees; truncating it to int
		// lets it be matched against 45-degree sectors.
		int degree = (int) event.values[0];
		String direction = "";
		// Each label covers about 45 degrees centred on its compass point, so 100 falls below 112
		// and gets "O", and 340 wraps back to "N".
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

		compassDegrees.setText(Integer.toString(degree).concat("\u00b0"));
		compassDirection.setText(direction);

		// The compass view draws from the raw values, so it must be invalidated to repaint.
		compassView.setSensorValues(event.values);
		compassView.invalidate();
	}

	/**
	 * Formats decimal degrees as degrees, minutes and seconds, each truncated. For 10.25 the
	 * degrees are 10, the rest 0.25 gives 15 minutes and 0 seconds, so the text is 10° 15' 0". For
	 * a negative value the degree part keeps the sign while minutes and seconds come from the
	 * absolute remainder.
	 */
	private String getCoordinateDegreesString(double coordinate) {
		int sign = (coordinate < 0) ? -1 : 1;
		double degrees = sign * Math.floor(Math.abs(coordinate));
		String degreesString = Integer.toString((int) degrees);
		degreesString = degreesString.concat("\u00b0 ");

		double restFromDegrees = Math.abs(coordinate - degrees);
		// Removes any whole degree left in the remainder so only the fraction is turned into
		// minutes.
		restFromDegrees = restFromDegrees - Math.floor(restFromDegrees);
		double minutes = Math.floor(60 * restFromDegrees);
		double restFromMinutes = 60 * restFromDegrees - minutes;
		degreesString = degreesString.concat(Integer.toString((int) minutes).concat("' "));
		double seconds = 60 * restFromMinutes;
		degreesString = degreesString.concat(Integer.toString((int) seconds).concat("\""));

		return degreesString;
	}

	private void setLocationDegreesInTextView() {
		// Nothing is written until a location is known, so the text view keeps its previous
		// content.
		if (lastKnownLocation != null) {
			String degrees = getCoordinateDegreesString(lastKnownLocation.getLatitude()) + " N, "
					+ getCoordinateDegreesString(lastKnownLocation.getLongitude()) + " O";

			// Altitude is appended in parentheses only when the fix carries one, rounded to whole
			// units.
			if (lastKnownLocation.hasAltitude()) {
				long altitude = Math.round(lastKnownLocation.getAltitude());
				degrees = degrees.concat(" (" + Long.toString(altitude) + ")");
			}
			locationDegrees.setText(degrees);
		}
	}

	/**
	 * Measures the ground distance across the top edge of the map and scales it by the ratio of
	 * the scale image width to the map width, giving the distance the scale image stands for. With
	 * a 480-pixel map spanning 2400 m and a 120-pixel image, percent is 0.25 and the label reads
	 * "600 m". Above 10000 m the value is shown in whole kilometres by integer division, so 12345
	 * becomes "12 km". The view must already be laid out, since both widths come from layout.
	 */
	public void calculateAndsetMapScale() {

		// Top-right and top-left corners of the map in screen pixels.
		Point p1 = new Point(googleMapView.getWidth(), 0);
		Point p2 = new Point(0, 0);

		GeoPoint geoP1 = googleMapView.getProjection().fromPixels(p1.x, p1.y);
		GeoPoint geoP2 = googleMapView.getProjection().fromPixels(p2.x, p2.y);

		double lat1 = geoP1.getLatitudeE6() / 1e6;
		double lon1 = geoP1.getLongitudeE6() / 1e6;
		double lat2 = geoP2.getLatitudeE6() / 1e6;
		double lon2 = geoP2.getLongitudeE6() / 1e6;

		Location l1 = new Location("Distance");
		l1.setLatitude(lat1);
		l1.setLongitude(lon1);

		Location l2 = new Location("Distance");
		l2.setLatitude(lat2);
		l2.setLongitude(lon2);

		float distanceGeoPoints = l1.distanceTo(l2);

		int distancePixels = p1.x - p2.x;

		double percent = ((double) mapScaleImage.getWidth() / (double) distancePixels);

		long distance = Math.round(distanceGeoPoints * percent);

		String scale;
		if (distance > 10000) {
			scale = Long.toString(distance / 1000).concat(" km");
		} else {
			scale = Long.toString(distance).concat(" m");
		}

		mapScale.setText(scale);
	}

	@Override
	public void onNewAccurateLocation(Location location) {
		if (tracking) {

			double latitude = location.getLatitude();
			double longitude = location.getLongitude();

			GeoPoint tmp = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
			OverlayItem position = new OverlayItem(tmp, "Ihr Standort", "");

			googleLocationOverlay.addOverlay(position);

			// With no previous location the map always pans to the new one.
			if (lastKnownLocation == null || shouldScreenPositionBeUpdated(lastKnownLocation)) {
				updatePositionOnScreen(location);
			}

			lastKnownLocation = location;
			LocationManagement.CURRENT_LOCATION = location;

			setLocationDegreesInTextView();
		}
	}

	@Override
	public void onNewUnaccurateLocation(Location location) {
	}

	/**
	 * Builds the marker overlay for the current list off the UI thread and attaches it in
	 * onPostExecute. When the intent flags a tour, the first marker becomes the tour start, the
	 * tour geometry is drawn as a path, and linked POIs are loaded afterwards on a separate
	 * thread. Points with a zero latitude or longitude get no marker; their list indexes are
	 * handed to the overlay as missing.
	 */
	private class PopulateOverlayTask extends AsyncTask<Object, Object, Object> {
		private boolean tourDetailView = false;
		private boolean mapsToggled = false;
		private boolean multipleIconsPossible = false;
		private boolean mediaGuideApp = false;
		private ArrayList<TourOrPoi> positions;
		private Vector<Integer> missingIndexes;
		private Drawable[] drawableLayers;
		private DetailedTourOrPoi currentObjectData;
		
		/**
		 * The bounds start just outside the valid range so the first real point replaces both
		 * minimum and maximum on each axis.
		 */
		private int minLatitude = (int) (81 * 1E6);
		private int maxLatitude = (int) (-81 * 1E6);
		private int minLongitude = (int) (180 * 1E6 +1E6);
		private int maxLongitude = (int) (-180 * 1E6 -1E6);

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);

			// The tour extra is read before the background work starts and decides between list
			// mode and tour mode.
			if (getIntent().getBooleanExtra("tour", false)) {
				tourDetailView = true;
			}
		}

		@Override
		// Parameters: positions, mapsToggled, multipleIconsPossible
		protected Object doInBackground(Object... params) {
			// The two-slot layer array is only created for audio-guide builds, and every audio
			// branch below requires mediaGuideApp, so the array is never touched otherwise.
			mediaGuideApp = AppProperties.includeAudioGuide();
			if (mediaGuideApp)
				drawableLayers = new Drawable[2];

			missingIndexes = new Vector<Integer>();
			positions = (ArrayList<TourOrPoi>) params[0];
			mapsToggled = (Boolean) params[1];
			multipleIconsPossible = (Boolean) params[2];

			// The first element alone decides whether the shared icon is a tour or a POI icon; the
			// list must therefore not be empty, which populateOverlays checks.
			String type = positions.get(0).getType();
			boolean touren = (type.equals("tour")) ? true : false;

			Drawable drawable;
			if (tourDetailView == false) {
				String category;
				if (thisCase == AppProperties.DETAILLIST_CASE_THEMEAPP){
					// In the theme-app case the category is the part of topicUrl from index 12 up
					// to the first '['.
					category = topicUrl.substring(12, topicUrl.indexOf('['));
				}
				else {
					category = positions.get(0).getCategoryid();
				}
				drawable = api.recieveMapIcon_old(category, touren, positions.get(0).getIconMapUrl(), thisCase);

				// Without an icon for the category, the default marker is used so the overlay
				// always has a drawable.
				if (drawable == null) {
					drawable = resources.getDrawable(R.drawable.defaultmarker);
				}
			} else {
				drawable = resources.getDrawable(R.drawable.tour_start);
			}
			googleIconsOverlay = new MyItemizedOverlay(drawable, googleMapView, positions, GoogleMaps.this,
					(tourDetailView == false));
			// The balloon is lifted by the marker height so it opens above the icon, not over it.
			googleIconsOverlay.setBalloonBottomOffset(drawable.getMinimumHeight());

			for (int i = 0; i < positions.size(); i++) {
				TourOrPoi tmp = positions.get(i);
				double latitude = tmp.getLatitude();
				double longitude = tmp.getLongitude();

				// Zero in either coordinate means no position, and the index is recorded as
				// missing instead of adding a marker.
				if (latitude != 0.0 && longitude != 0.0) {

					// Bounds are only collected in list mode; in tour mode the map is fitted to
					// the path bounds instead.
					if (tourDetailView == false) {
						// Search for the biggest and smallest latitude and
						// longitude to fit all points on screen:
						minLatitude = (minLatitude > (int) (latitude * 1E6)) ? (int) (latitude * 1E6) : minLatitude;
						maxLatitude = (maxLatitude < (int) (latitude * 1E6)) ? (int) (latitude * 1E6) : maxLatitude;

						minLongitude = (minLongitude > (int) (longitude * 1E6)) ? (int) (longitude * 1E6) : minLongitude;
						maxLongitude = (maxLongitude < (int) (longitude * 1E6)) ? (int) (longitude * 1E6) : maxLongitude;
					}

					Location locTmp = new Location("POI");
					locTmp.setLatitude(latitude);
					locTmp.setLongitude(longitude);

					String title;
					if (tourDetailView) {
						title = "Startpunkt der Tour";
					} else {
						title = tmp.getTitle();
					}

					GeoPoint gp = new GeoPoint((int) (1E6 * latitude), (int) (1E6 * longitude));
					OverlayItem item = new OverlayItem(gp, title, "Entfernung: "
							+ getRoundedDistanceString(lastKnownLocation, locTmp));

					// With several icons allowed, each element gets its own icon by its category
					// and type; otherwise only audio entries get a changed marker, stacking the
					// audio icon over the shared one.
					if (multipleIconsPossible) {
						String elementType = tmp.getType();
						boolean elementIsTour = (elementType.equals("tour")) ? true : false;
						Drawable marker = api.recieveMapIcon(positions.get(i).getCategoryid(), elementIsTour, positions.get(i).getIconMapUrl(), thisCase);

						if (mediaGuideApp && tmp.getAudio() != null) {
							drawableLayers[0] = marker;
							drawableLayers[1] = resources.getDrawable(R.drawable.icon_audio);
							LayerDrawable layerD = new LayerDrawable(drawableLayers);
							// Layer 1 is the audio icon; its negative top inset of 25 lets it
							// extend above the marker's top edge.
							layerD.setLayerInset(1, 0, -25, 0, 0);
							googleIconsOverlay.changeItemMarker(item, layerD);
						} else {
							googleIconsOverlay.changeItemMarker(item, marker);
						}
					} else {
						if (mediaGuideApp && tmp.getAudio() != null) {
							drawableLayers[0] = drawable;
							drawableLayers[1] = resources.getDrawable(R.drawable.icon_audio);
							LayerDrawable layerD = new LayerDrawable(drawableLayers);
							layerD.setLayerInset(1, 0, -25, 0, 0);
							googleIconsOverlay.changeItemMarker(item, layerD);
						}
					}

					googleIconsOverlay.addOverlay(item);

				} else {
					missingIndexes.add(i);
				}
			}

			// The path comes from the details screen two levels up. Without a geometry string the
			// task falls back to list mode, so onPostExecute skips the path and the linked POI
			// thread.
			if (tourDetailView) {
				currentObjectData = ((DetailsTabActivity) getParent().getParent()).getCurrentObjectData();

				if ((currentObjectData != null)) {
					String geometry = currentObjectData.getGeometry();
					if (geometry != null) {
						googlePathOverlay = new PathOverlay(getGeoPointsFromGeometryString(geometry, true),
								resources.getDisplayMetrics().densityDpi);
					} else {
						Log.d(TAG, "PopulateOverlayTask: tourDetailView -> Geometry not found");
						tourDetailView = false;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Missing indexes must be set before populateItems so the overlay can skip entries
			// without coordinates.
			googleIconsOverlay.setMissingIndexes(missingIndexes);
			googleIconsOverlay.populateItems();
			googleMapOverlays.add(googleIconsOverlay);

			if (tourDetailView) {
				// After a map switch the current view is kept instead of refitting to the data.
				if (!mapsToggled) {
					// Fits the map to the path bounds and centres it on their midpoint.
					mapController.zoomToSpan(googlePathOverlay.getMaxLatitude() - googlePathOverlay.getMinLatitude(),
							googlePathOverlay.getMaxLongitude() - googlePathOverlay.getMinLongitude());
					mapController.setCenter(new GeoPoint(
							(googlePathOverlay.getMaxLatitude() + googlePathOverlay.getMinLatitude()) / 2,
							(googlePathOverlay.getMaxLongitude() + googlePathOverlay.getMinLongitude()) / 2));
				}

				googleMapOverlays.add(googlePathOverlay);

				Thread poisReceiverThread = new Thread(getRunnableForPoiRecieverThread());
				poisReceiverThread.start();
			} else {
				if (!mapsToggled) {
					// A single marker is just centred; several are fitted with their bounding box
					// plus 5 percent on each axis, so a 200000-microdegree latitude span is zoomed
					// as 210000.
					if (googleIconsOverlay.size() == 1) {
						mapController.animateTo(googleIconsOverlay.getCenter());
					}
					if (googleIconsOverlay.size() > 1) {
						int latDiff = maxLatitude - minLatitude;
						int latPercent = (int) (latDiff * 0.05) ;	// Adds 5% of difference
						int lonDiff = maxLongitude - minLongitude;
						int lonPercent = (int) (lonDiff * 0.05) ;	// Adds 5% of difference
						
						mapController.zoomToSpan(latDiff + latPercent, lonDiff + lonPercent);
						mapController.setCenter(new GeoPoint((maxLatitude + minLatitude) / 2,
								(maxLongitude + minLongitude) / 2));
					}
				}
			}

			googleMapView.invalidate();

			progressBar.setVisibility(View.GONE);
		}

		@SuppressWarnings("unchecked")
		private Vector getGeoPointsFromGeometryString(String geometry, boolean googleGeoPoints) {
			String[] coordinates = geometry.split(" ");
			Vector geopoints;

			if (googleGeoPoints) {
				geopoints = new Vector<GeoPoint>();
			} else {
				geopoints = new Vector<org.osmdroid.util.GeoPoint>();
			}

			int dismissFactor = 1;

			// Thin out long geometries to at most about 1000 points
			if (coordinates.length > 1000) {
				dismissFactor = coordinates.length / 1000;
			}

			for (int i = 0; i * dismissFactor < coordinates.length; i++) {
				String[] values = coordinates[i * dismissFactor].split(",");
				if (googleGeoPoints) {
					GeoPoint tmp = new GeoPoint((int) (Double.valueOf(values[1]) * 1E6),
							(int) (Double.valueOf(values[0]) * 1E6));
					geopoints.add(tmp);
				} else {
					org.osmdroid.util.GeoPoint tmp = new org.osmdroid.util.GeoPoint(
							(int) (Double.valueOf(values[1]) * 1E6), (int) (Double.valueOf(values[0]) * 1E6));
					geopoints.add(tmp);
				}
			}

			return geopoints;

		}

		/**
		 * The returned task runs on its own thread. It loads each linked POI id from internal
		 * storage, collects the ids that fail to load into one comma-separated list and fetches
		 * those from the web with the current case. Entries that are null, not suggested for
		 * linking or without a category are dropped. The rest become a second marker overlay,
		 * handed to the UI thread for attaching.
		 */
		private Runnable getRunnableForPoiRecieverThread() {
			Runnable r = new Runnable() {
				public void run() {
					final ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();

					Pois pois = currentObjectData.getPois();
					if (pois != null) {
						ArrayList<Pois.Poi> poi = pois.getPoi();
						if (poi != null) {
							final StringBuffer sBuffer = new StringBuffer();
							for (int i = 0; i < poi.size(); i++) {
								Pois.Poi tmp = poi.get(i);
								if (tmp != null) {
									String id = tmp.getId();
									if (id != null) {
										try {
											elements.add(api.receiveDetailedGsonFromInternalStorage(id));
										} catch (Exception e) {
											sBuffer.append(id);
											sBuffer.append(",");
										}
									}
								}
							}

							String listToLoad = sBuffer.toString();

							// Removes the trailing comma left by the last appended id.
							if (listToLoad.endsWith(",")) {
								listToLoad = listToLoad.substring(0, listToLoad.length() - 1);
							}

							ArrayList<TourOrPoi> fromWeb = api.getFullDataGsonsFromWeb(listToLoad, thisCase);
							if (fromWeb != null && fromWeb.size() > 0)
								elements.addAll(fromWeb);

							int i = 0;
							if (elements.size() != 0) {
								for (i = 0; i < elements.size(); i++) {
									TourOrPoi tmp = elements.get(i);
									if (tmp == null || !tmp.isLinkSuggested() || tmp.getCategoryid() == null) {
										// Stepping i back after removing keeps the element that
										// shifted into this slot from being skipped.
										elements.remove(i);
										i--;
									}
								}

								Drawable drawable = resources.getDrawable(R.drawable.defaultmarker);
								googleLinkedPoisOverlay = new MyItemizedOverlay(drawable, googleMapView, elements,
										GoogleMaps.this, true);
								googleLinkedPoisOverlay.setBalloonBottomOffset(drawable.getMinimumHeight());
								Vector<Integer> linkedMissingIndexes = new Vector<Integer>();
								googleLinkedPoisOverlay.setMissingIndexes(linkedMissingIndexes);

								for (i = 0; i < elements.size(); i++) {
									TourOrPoi tmp = elements.get(i);
									double latitude = tmp.getLatitude();
									double longitude = tmp.getLongitude();

									if (latitude != 0.0 && longitude != 0.0) {
										Location locTmp = new Location("POI");
										locTmp.setLatitude(latitude);
										locTmp.setLongitude(longitude);

										String title = tmp.getTitle();
										GeoPoint gp = new GeoPoint((int) (1E6 * latitude), (int) (1E6 * longitude));
										OverlayItem item = new OverlayItem(gp, title, "Entfernung: "
												+ getRoundedDistanceString(lastKnownLocation, locTmp));

										String categoryId = tmp.getCategoryid();
										// A category id spelled "null" gets no icon, so that
										// element keeps the default marker unless it has audio.
										Drawable icon = (categoryId.equals("null")) ? null : api.recieveMapIcon_old(categoryId, false,
												tmp.getIconMapUrl(), AppProperties.DETAILLIST_CASE_CATEGORY);

										if (icon != null) {
											// The balloon offset follows the height of the last
											// icon set, so it is shared by every item in this
											// overlay.
											googleLinkedPoisOverlay.setBalloonBottomOffset(icon.getMinimumHeight());
											if (mediaGuideApp && tmp.getAudio() != null) {
												drawableLayers[0] = icon;
												drawableLayers[1] = resources
														.getDrawable(R.drawable.icon_audio);
												LayerDrawable layerD = new LayerDrawable(drawableLayers);
												layerD.setLayerInset(1, 0, -25, 0, 0);
												googleLinkedPoisOverlay.changeItemMarker(item, layerD);
											} else {
												googleLinkedPoisOverlay.changeItemMarker(item, icon);
											}
										} else if (mediaGuideApp && tmp.getAudio() != null) {
											drawableLayers[0] = drawable;
											drawableLayers[1] = resources
													.getDrawable(R.drawable.icon_audio);
											LayerDrawable layerD = new LayerDrawable(drawableLayers);
											layerD.setLayerInset(1, 0, -25, 0, 0);
											googleLinkedPoisOverlay.changeItemMarker(item, layerD);
										}

										googleLinkedPoisOverlay.addOverlay(item);

									} else {
										linkedMissingIndexes.add(i);
									}
								}

								// The overlay list and map view belong to the UI thread, so
								// attaching and redrawing are posted there instead of being done
								// on this worker thread.
								GoogleMaps.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										googleLinkedPoisOverlay.populateItems();
										googleMapOverlays.add(googleLinkedPoisOverlay);
										googleMapView.invalidate();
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

}
