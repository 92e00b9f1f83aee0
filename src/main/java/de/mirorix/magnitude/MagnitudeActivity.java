/*
 * Runs as a tab inside DetailListTabActivity and draws the parent's current list over a live
 * camera preview. onCreate stacks a SurfaceView, the drawing ArView and a close button, and
 * registers for locations. displayFullscreen starts the orientation sensor, accurate tracking and
 * camera through setRunning, while onPause, Back and the button stop them and restore the parent's
 * chrome. populateArView copies list elements into ArObjects and hands them to a PopulateArTask,
 * which swaps in loaded icons later. Sensor and location callbacks only update azimuth or
 * lastKnownLocation and invalidate, so all placement happens in ArView.onDraw.
 */
package de.mirorix.magnitude;

import android.app.Activity;
import android.app.TabActivity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import de.mirorix.alpregio.BadHindelang.DetailListTabActivity;
import de.mirorix.alpregio.BadHindelang.GoogleMaps;
import de.mirorix.alpregio.BadHindelang.LocationManagement;
import de.mirorix.alpregio.BadHindelang.OAApi;
import de.mirorix.alpregio.BadHindelang.R;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Augmented reality tab of DetailListTabActivity: shows the objects of the current list over the
 * camera picture, each placed by its bearing relative to the device's heading, with icon, title
 * and distance. The tab shows fullscreen; Back or the "Liste" button returns to the list.
 */
public class MagnitudeActivity extends Activity implements SensorEventListener,
		LocationManagement.OnNewLocationListener, SurfaceHolder.Callback {

	private static final String TAG = "MagnitudeActivity";

	/** horizontal field of view of the overlay in degrees */
	static final float FIELD_OF_VIEW = 60f;

	private SensorManager sensorManager;
	private SurfaceHolder previewHolder;
	private Camera camera;
	private ArView arView;
	private PopulateArTask populateArTask;

	private Location lastKnownLocation;
	/**
	 * Heading in degrees from values[0] of the orientation sensor, plus 90 in landscape; onDraw
	 * reads it through screenX.
	 */
	private float azimuth;
	/**
	 * True while the parent's tabs, header and separator are hidden; displayFullscreen and
	 * restoreParent check it, so each toggles the parent only once.
	 */
	private boolean fullscreen = false;
	/**
	 * Tracks whether sensor, tracking and camera are on; setRunning compares against it, so
	 * repeated calls do nothing.
	 */
	private boolean running = false;
	/** fullscreen when paused, so shown again on resume */
	private boolean resumeFullscreen = false;

	/** one object of the list as shown in the view */
	private static class ArObject {
		String title;
		Location location;
		/**
		 * Objects with the same type, category and icon URL share a key, so each distinct icon is
		 * loaded only once.
		 */
		String iconKey;
		/**
		 * The default marker until PopulateArTask replaces it.
		 */
		Drawable icon;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		SurfaceView preview = new SurfaceView(this);
		previewHolder = preview.getHolder();
		previewHolder.addCallback(this);
		// Needed for a camera preview surface on platform versions before 3.0; later versions
		// ignore it.
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		frame.addView(preview);
		// Added after the preview, so it draws on top of the camera picture.
		arView = new ArView();
		frame.addView(arView);
		Button close = new Button(this);
		close.setText("Liste");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeArView();
			}
		});
		frame.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		setContentView(frame);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Location callbacks arrive from creation until onDestroy, not only while running, so a
		// position is at hand when the tab is shown.
		LocationManagement.instance().setOnNewLocationListener(this);
		// May still be null after both tries; onDraw then shows only a waiting text.
		lastKnownLocation = LocationManagement.CURRENT_LOCATION;
		if (lastKnownLocation == null) {
			lastKnownLocation = LocationManagement.instance().getLastKnownLocation();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (resumeFullscreen) {
			displayFullscreen();
		}
	}

	@Override
	public void onPause() {
		// Saved before restoreParent clears the flag, so onResume can go fullscreen again.
		resumeFullscreen = fullscreen;
		setRunning(false);
		// The parent's window is shared with the other tabs, so its header, tabs and status bar
		// must come back when this tab pauses.
		restoreParent();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (populateArTask != null) {
			// A cancelled AsyncTask skips onPostExecute, so no icons land on the view after
			// destruction.
			populateArTask.cancel(true);
		}
		// Pairs with the registration in onCreate.
		LocationManagement.instance().removeOnNewLocationListener(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		closeArView();
	}

	/**
	 * hides the parent's header, tabs and status bar, as the maps' fullscreen mode does, and
	 * starts sensor, location and camera
	 */
	public void displayFullscreen() {
		// Called before the fullscreen check; setRunning ignores a repeated start.
		setRunning(true);
		if (!fullscreen) {
			setParentUiVisibility(View.GONE);
			// The flag goes on the parent's window because, as a tab, this activity draws inside
			// it; it hides the status bar.
			getParent().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			fullscreen = true;
		}
	}

	/** brings back the parent's header, tabs and status bar; does nothing when not fullscreen */
	private void restoreParent() {
		if (fullscreen) {
			setParentUiVisibility(View.VISIBLE);
			getParent().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			fullscreen = false;
		}
	}

	private void setParentUiVisibility(int visibility) {
		// Requires a DetailListTabActivity as parent; the header is hidden through its enclosing
		// view, so the whole header row disappears.
		DetailListTabActivity parent = (DetailListTabActivity) getParent();
		parent.getTabhostDetailList().getTabWidget().setVisibility(visibility);
		((View) parent.getTabsHeader().getParent()).setVisibility(visibility);
		parent.getTabSeparatorDetailList().setVisibility(visibility);
	}

	/** leaves the AR view for the first list tab; switching tabs does not pause this activity */
	private void closeArView() {
		setRunning(false);
		restoreParent();
		((TabActivity) getParent()).getTabHost().setCurrentTab(0);
	}

	/** starts or stops sensor, accurate location and camera */
	private void setRunning(boolean run) {
		// Makes start and stop idempotent, so the several callers never register or open anything
		// twice.
		if (run == running) {
			return;
		}
		running = run;
		if (run) {
			// Without an orientation sensor nothing is registered and azimuth keeps its last
			// value.
			Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			if (orientation != null) {
				sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_GAME);
			}
			LocationManagement.instance().enableAccurateTracking(this);
			// A preview needs a valid surface; if none exists yet, surfaceCreated opens the camera
			// once running is set.
			if (previewHolder.getSurface() != null && previewHolder.getSurface().isValid()) {
				openCamera();
			}
		} else {
			// Removes this listener from every sensor it was registered for.
			sensorManager.unregisterListener(this);
			LocationManagement.instance().disableAccurateTracking(this);
			releaseCamera();
		}
	}

	/**
	 * Rebuilds the view from the parent's current list; objects without coordinates are left out.
	 * With multipleIcons false every object gets the icon of the first element's category.
	 */
	public void populateArView(boolean multipleIcons) {
		// The same parent requirement as setParentUiVisibility holds here.
		ArrayList<TourOrPoi> elements = ((DetailListTabActivity) getParent())
				.getCurrentListElements();
		ArrayList<ArObject> objects = new ArrayList<ArObject>();
		HashMap<String, TourOrPoi> iconSources = new HashMap<String, TourOrPoi>();
		Drawable defaultIcon = getResources().getDrawable(R.drawable.defaultmarker);
		for (TourOrPoi element : elements) {
			// A zero latitude or longitude counts as no coordinates, so a point exactly on the
			// equator or prime meridian is skipped too.
			if (element.getLatitude() == 0 || element.getLongitude() == 0) {
				continue;
			}
			ArObject object = new ArObject();
			object.title = element.getTitle();
			object.location = new Location("AR");
			object.location.setLatitude(element.getLatitude());
			object.location.setLongitude(element.getLongitude());
			// The loop runs only on a non-empty list, so get(0) exists; element 0 is used even if
			// it was itself skipped for missing coordinates.
			TourOrPoi iconSource = multipleIcons ? element : elements.get(0);
			// For example type "poi", category id 5 and URL u give the key "poi-5-u".
			object.iconKey = iconSource.getType() + "-" + iconSource.getCategoryid() + "-"
					+ iconSource.getIconMapUrl();
			object.icon = defaultIcon;
			// A duplicate key overwrites the earlier source, which is harmless because equal keys
			// mean equal type, category and URL.
			iconSources.put(object.iconKey, iconSource);
			objects.add(object);
		}
		arView.objects = objects;
		arView.invalidate();

		// Cancelling the older task stops its onPostExecute, so it cannot touch objects that are
		// no longer shown.
		if (populateArTask != null) {
			populateArTask.cancel(true);
		}
		populateArTask = new PopulateArTask(objects, iconSources);
		populateArTask.execute();
	}

	/** loads the icons off the UI thread; icons that can't be had stay the default marker */
	private class PopulateArTask extends AsyncTask<Object, Object, HashMap<String, Drawable>> {
		private final ArrayList<ArObject> objects;
		private final HashMap<String, TourOrPoi> iconSources;

		PopulateArTask(ArrayList<ArObject> objects, HashMap<String, TourOrPoi> iconSources) {
			this.objects = objects;
			this.iconSources = iconSources;
		}

		@Override
		protected HashMap<String, Drawable> doInBackground(Object... params) {
			OAApi api = OAApi.instance(MagnitudeActivity.this);
			HashMap<String, Drawable> icons = new HashMap<String, Drawable>();
			for (String key : iconSources.keySet()) {
				// Checked once per icon, so a cancel takes effect before the next request.
				if (isCancelled()) {
					break;
				}
				TourOrPoi source = iconSources.get(key);
				// The second argument is true only for the type "tour".
				Bitmap bitmap = api.receiveARIcon(source.getCategoryid(),
						"tour".equals(source.getType()), source.getIconMapUrl());
				if (bitmap != null) {
					// A failed load (null) adds no entry, so those objects keep the default
					// marker.
					icons.put(key, new BitmapDrawable(getResources(), bitmap));
				}
			}
			return icons;
		}

		@Override
		protected void onPostExecute(HashMap<String, Drawable> icons) {
			// Runs on the UI thread, so changing the objects' icons cannot overlap with onDraw.
			for (ArObject object : objects) {
				if (icons.containsKey(object.iconKey)) {
					object.icon = icons.get(object.iconKey);
				}
			}
			arView.invalidate();
		}
	}

	/**
	 * Horizontal screen position of an object at the given bearing while the device points at
	 * azimuth (both in degrees): bearing == azimuth is the centre, half the field of view to
	 * either side are the edges; positions outside 0..width are off-screen.
	 */
	static float screenX(float bearing, float azimuth, int width) {
		// Java's % keeps the sign, hence +540 before the second % to wrap into -180..180. Example:
		// bearing 10, azimuth 350 gives -340, then 200, then 20 degrees; at width 600, x = 300 +
		// 20/60*600 = 500. A difference of ±30 lands on the edges 0 and width.
		float difference = ((bearing - azimuth) % 360 + 540) % 360 - 180;
		return width / 2f + difference / FIELD_OF_VIEW * width;
	}

	/** transparent overlay that draws the objects in front of the camera picture */
	private class ArView extends View {
		/**
		 * populateArView replaces this list as a whole; the view never changes it.
		 */
		ArrayList<ArObject> objects = new ArrayList<ArObject>();
		private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ArView() {
			super(MagnitudeActivity.this);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
			// Semi-transparent black (alpha 0x99) behind the text.
			boxPaint.setColor(0x99000000);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();
			if (lastKnownLocation == null) {
				canvas.drawText("Standort wird ermittelt ...", width / 2f, height / 2f, textPaint);
				return;
			}
			// Starts at 1, so the division below never divides by zero when the list is empty or
			// all objects lie at the user's spot.
			float maxDistance = 1;
			for (ArObject object : objects) {
				maxDistance = Math.max(maxDistance, lastKnownLocation.distanceTo(object.location));
			}
			float lineHeight = textPaint.getTextSize() * 1.3f;
			for (ArObject object : objects) {
				float x = screenX(lastKnownLocation.bearingTo(object.location), azimuth, width);
				// Objects outside the field of view are not drawn.
				if (x < 0 || x > width) {
					continue;
				}
				// nearer objects lower, farther ones higher up
				float y = height * (0.75f - 0.5f * lastKnownLocation.distanceTo(object.location)
						/ maxDistance);
				// The y above puts the farthest object at a quarter of the height and one at the
				// user's spot at three quarters; e.g. height 800 and half the maximum distance
				// give 800 * 0.5 = 400. The icon stands with its bottom edge on y, centred on x.
				int w = object.icon.getIntrinsicWidth();
				int h = object.icon.getIntrinsicHeight();
				object.icon.setBounds((int) x - w / 2, (int) y - h, (int) x + w / 2, (int) y);
				object.icon.draw(canvas);
				String title = object.title != null ? object.title : "";
				String distance = GoogleMaps.getRoundedDistanceString(lastKnownLocation,
						object.location);
				float textWidth = Math.max(textPaint.measureText(title),
						textPaint.measureText(distance));
				// The box starts 2 pixels below the icon, reaches 4 pixels past the wider text
				// line on each side and covers both text lines.
				canvas.drawRoundRect(new RectF(x - textWidth / 2 - 4, y + 2, x + textWidth / 2 + 4,
						y + 2 * lineHeight + 6), 4, 4, boxPaint);
				canvas.drawText(title, x, y + lineHeight, textPaint);
				canvas.drawText(distance, x, y + 2 * lineHeight, textPaint);
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		azimuth = event.values[0];
		// in landscape the camera looks along the device's x axis
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The sum can exceed 360; screenX's wrapping handles that.
			azimuth += 90;
		}
		arView.invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onNewAccurateLocation(Location location) {
		// Both accuracy levels replace the position, so the view uses whichever arrives last.
		lastKnownLocation = location;
		arView.invalidate();
	}

	@Override
	public void onNewUnaccurateLocation(Location location) {
		lastKnownLocation = location;
		arView.invalidate();
	}

	private void openCamera() {
		if (camera != null) {
			return;
		}
		try {
			// Returns the first back-facing camera, or null if there is none; it throws if the
			// camera cannot be opened, for example when it is in use.
			camera = Camera.open();
			if (camera == null) {
				return; // no back-facing camera
			}
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// The camera sensor's natural orientation is landscape, so the preview is turned
				// 90 degrees in portrait.
				camera.setDisplayOrientation(90);
			}
			camera.setPreviewDisplay(previewHolder);
			camera.startPreview();
		} catch (Exception e) {
			Log.d(TAG, "openCamera: no camera preview: " + e.getMessage());
			// Frees a partly opened camera; the overlay still draws, without a picture.
			releaseCamera();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The preview stops before release, and the field is cleared so openCamera can open
			// the camera again.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The surface may appear after setRunning(true); the camera opens here in that case.
		if (running) {
			openCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera must not outlive its surface; the next surfaceCreated reopens it if still
		// running.
		releaseCamera();
	}
}
