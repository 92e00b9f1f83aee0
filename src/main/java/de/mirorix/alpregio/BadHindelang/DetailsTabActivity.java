/*
 * Shows one tour or point of interest in five tabs: an HTML details page, a map, an image gallery,
 * an elevation profile and a tab of action buttons. onCreate builds the tabs and starts either
 * PopulateTourTemplateTask or PopulatePOITemplateTask. That task loads the object from internal
 * storage or the web into currentObjectData and renders an asset HTML template into the details
 * WebView, first with a placeholder image and again once the preview image is cached. The other
 * tabs stay empty until onTabChanged sees them selected with currentObjectData set; they then fill
 * themselves through their own tasks, using Boolean view tags to remember what is already
 * populated. onClick dispatches the generated buttons by their label text, and an optional audio
 * guide wires a MediaPlayer, a MediaPlayerThread and a bound LocalService together.
 */
package de.mirorix.alpregio.BadHindelang;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import de.mirorix.objects.Address;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.ElevationProfile;
import de.mirorix.objects.Exposition;
import de.mirorix.objects.Images;
import de.mirorix.objects.Meta;
import de.mirorix.objects.Pois;
import de.mirorix.objects.Properties;
import de.mirorix.objects.RiskPotential;
import de.mirorix.objects.Source;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.saveoffline.DownloadFileTask;
import de.mirorix.saveoffline.SaveContentsTask;
import de.mirorix.utils.ContactUtils;
import de.mirorix.utils.MediaPlayerThread;
import de.mirorix.utils.MediaPlayerView;
import de.marcreichelt.android.RealViewSwitcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

import net.sourceforge.jtpl.Template;

import org.json.JSONArray;

/**
 * Acts as tab-change listener, click handler for every generated button and audio control, and
 * screen-switch listener of the image flipper, so each of these callbacks branches on which tab,
 * view or screen triggered it.
 */
public class DetailsTabActivity extends TabActivity implements
		TabHost.OnTabChangeListener, View.OnClickListener,
		RealViewSwitcher.OnScreenSwitchListener {

	public WebView getDetailsWebView() {
		return detailsWebView;
	}

	public TabHost getTabhostDetails() {
		return tabhostDetails;
	}

	public TextView getDetailsTabHeader() {
		return detailsTabHeader;
	}

	public View getTabSeparatorDetails() {
		return tabSeparatorDetails;
	}

	public DetailedTourOrPoi getCurrentObjectData() {
		return currentObjectData;
	}

	/**
	 * Shared OAApi instance used for all loading, caching, Merkzettel and offline-set lookups; it
	 * is obtained in onCreate before any task runs.
	 */
	private OAApi api;
	private TabHost tabhostDetails;
	private static final String TAG = "DetailsTabActivity";
	/**
	 * Tag of the map tab; onResume and onTabChanged compare against it, and the MapsGroup child
	 * activity is looked up under this id.
	 */
	private static final String mapsTab = "karteDetails";
	private TabHost.TabSpec tabGoogleMapsDetails;
	private WebView detailsWebView;
	private WebView elevationProfileWebView;
	private LinearLayout detailsMoreTabLinear;
	private TextView detailsTabHeader;
	private String headerText;
	private String objectId;
	private String topicUrl;
	/**
	 * True for a tour, false for a POI; decides which populate task runs and whether the profile
	 * tab at index 3 starts hidden. Restored from the saved state on recreation.
	 */
	private boolean touren;
	/**
	 * The CASE value from the launching intent, passed on to the map tab, the web requests and
	 * SaveContentsTask.
	 */
	private int thisCase;
	private RealViewSwitcher imageFlipper;
	private PopulatePOITemplateTask populatePOITemplateTask;
	private PopulateTourTemplateTask populateTourTemplateTask;
	private PopulateGalleryTask galleryTask;
	private PopulateProfileTemplateTask populateProfileTemplateTask;
	/**
	 * Set while a populate task is still loading; the delayed check in maybeShowProgressDialog
	 * shows the dialog only if this is still true after the delay.
	 */
	private boolean ON_PROGRESS;
	/**
	 * Progress dialog created by maybeShowProgressDialog; the populate tasks dismiss it once the
	 * first page is published or the task ends.
	 */
	private ProgressDialog MyDialog;
	private LocalService localService;
	private LocalServiceConnector localServiceConnector;
	/**
	 * Tracks whether the audio-guide LocalService is bound, so onDestroy and unbindMe unbind at
	 * most once.
	 */
	private boolean boundToService;
	private View tabSeparatorDetails;
	/**
	 * Flipper screen indices still waiting for their image; PopulateGalleryTask pops from the top,
	 * so the screen switched to last loads first. onTabChanged and onScreenSwitched push onto it.
	 */
	private Stack<Integer> imagesToLoad;
	/**
	 * Image ids in flipper order, filled alongside the pages in onTabChanged.
	 */
	private String[] currentImagesIds;
	/**
	 * Details of the shown object; null until a populate task has loaded it and reset to null when
	 * loading fails, which every tab handler checks before doing anything.
	 */
	private DetailedTourOrPoi currentObjectData;
	private SaveContentsTask saveContentsTask;
	private DownloadFileTask downloadFileTask;
	private MediaPlayerView mediaPlayerView;
	private MediaPlayer mediaPlayer;
	/**
	 * Becomes true only at the end of a successful prepareMediaPlayer; releaseMediaPlayer leaves
	 * it set, which is how onResume knows to rebuild the player after onStop released it.
	 */
	private boolean mediaPlayerInitialized;
	private MediaPlayerThread mediaPlayerThread;

	private static final int MENU_HOME = Menu.FIRST;

	private TabHost.TabSpec tabMore;

	private TabHost.TabSpec tabImages;

	private TabHost.TabSpec tabProfile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details_tabactivity);
		mediaPlayerInitialized = false;
		boundToService = false;

		// instantiate singleton of OAApi
		api = OAApi.instance(this);
		Resources res = getResources();

		// create all Views for later usage
		detailsWebView = (WebView) findViewById(R.id.detailsWebView);
		// JavaScript is turned on for the details page that is rendered from the HTML templates.
		detailsWebView.getSettings().setJavaScriptEnabled(true); 
		elevationProfileWebView = (WebView) findViewById(R.id.elevationProfileWebView);
		elevationProfileWebView.setTag(false); // for indicating that the
												// elevationProfileWebView has
												// not been populated yet
		detailsTabHeader = (TextView) findViewById(R.id.detailTabsHeader);
		// The flipper holds one page per image; the pages are added only when the images tab is
		// first opened.
		imageFlipper = (RealViewSwitcher) findViewById(R.id.imageFlipper);
		detailsMoreTabLinear = (LinearLayout) findViewById(R.id.detailsMehrTab);
		detailsMoreTabLinear.setTag(false); // for indicating that the
											// detailsMoreTabLinear has not been
											// populated yet
		tabSeparatorDetails = findViewById(R.id.tabSeparatorDetails);
		if (AppProperties.includeAudioGuide()) {
		}

		// setting up all tabs dynamically
		tabhostDetails = getTabHost();

		// first tab, detail info
		TabHost.TabSpec tab1 = tabhostDetails.newTabSpec("details");
		// Tab order fixes indices other code relies on: 0 details, 1 map, 2 images, 3 profile, 4
		// more. onResume, this method and organizeTabs address tabs by these numbers.
		tab1.setContent(R.id.detailsWebViewLayout);
		tab1.setIndicator("Details", res.getDrawable(R.drawable.ic_tab_detail));
		tabhostDetails.addTab(tab1);

		// second tab, maps
		Intent intentMapsGroup = new Intent(this, MapsGroup.class);
		tabGoogleMapsDetails = tabhostDetails.newTabSpec(mapsTab);
		// The map tab hosts the MapsGroup activity; onTabChanged later fetches its child map
		// activity through the local activity manager under the mapsTab id.
		tabGoogleMapsDetails.setContent(intentMapsGroup);
		tabGoogleMapsDetails.setIndicator("Karte",
				res.getDrawable(R.drawable.ic_tab_karte));
		tabhostDetails.addTab(tabGoogleMapsDetails);

		// third tab, images
		tabImages = tabhostDetails.newTabSpec("bilder");
		tabImages.setContent(R.id.imageFlipper);
		tabImages.setIndicator("Bilder",
				res.getDrawable(R.drawable.ic_tab_bilder));
		tabhostDetails.addTab(tabImages);

		// get data from intent, if user is on orientation change get data from
		// savedInstanceState
		if (savedInstanceState == null) {
			// touren is read here, before the profile tab exists, because the code right after
			// adding that tab hides it for POIs.
			touren = getIntent().getBooleanExtra("touren", false);
		} else {
			touren = savedInstanceState.getBoolean("touren");
		}

		// fourth tab, elevation profile
		tabProfile = tabhostDetails.newTabSpec("profile");
		tabProfile.setContent(R.id.elevationProfileWebView);
		tabProfile
				.setIndicator("Profil", res.getDrawable(R.drawable.ic_tab_profil));
		tabhostDetails.addTab(tabProfile);

		// if object is no tour, hide elevation profile tab
		if (!touren) {
			// Hiding only the indicator keeps the tab in the host, so organizeTabs can show it
			// again when a tour with an elevation profile is loaded.
			tabhostDetails.getTabWidget().getChildTabViewAt(3)
					.setVisibility(View.GONE);
		}

		// fifth tab, more
		tabMore = tabhostDetails.newTabSpec("mehr");
		tabMore.setContent(R.id.detailsMore);
		tabMore.setIndicator("Mehr", res.getDrawable(R.drawable.ic_tab_mehr));
		tabhostDetails.addTab(tabMore);

		tabhostDetails.setOnTabChangedListener(this);

		if (savedInstanceState == null) {
			headerText = getIntent().getStringExtra("headerText");
			objectId = getIntent().getStringExtra("objectId");
			// Without a CASE extra the category case is assumed.
			thisCase = getIntent().getIntExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
			topicUrl = getIntent().getStringExtra("topicUrl");
		} else {
			// After recreation the static CURRENT_LOCATION may be empty; it is rebuilt from the
			// latitude and longitude pair written by onSaveInstanceState, but only when no
			// location is already set.
			if (LocationManagement.CURRENT_LOCATION == null) {
				double[] locationArray = savedInstanceState
						.getDoubleArray("currentLocation");
				if (locationArray != null) {
					Location temp = new Location("current");
					temp.setLatitude(locationArray[0]);
					temp.setLongitude(locationArray[1]);
					LocationManagement.CURRENT_LOCATION = temp;
				}
			}
			headerText = savedInstanceState.getString("headerText");
			objectId = savedInstanceState.getString("objectId");
			thisCase = savedInstanceState.getInt("CASE");
			topicUrl = savedInstanceState.getString("topicUrl");
		}

		// The map activity receives CASE and topicUrl through these extras on its tab intent.
		intentMapsGroup.putExtra("CASE", thisCase);
		intentMapsGroup.putExtra("topicUrl", topicUrl);
		detailsTabHeader.setText(headerText);

		// start populate tasks dependent on object type (tour or poi)
		if (touren) {
			// Only one of the two populate tasks runs, chosen by touren; each fills
			// currentObjectData and triggers the remaining tab setup from its onPostExecute.
			populateTourTemplateTask = new PopulateTourTemplateTask();
			populateTourTemplateTask.execute(objectId);
		} else {
			populatePOITemplateTask = new PopulatePOITemplateTask();
			populatePOITemplateTask.execute(objectId);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves everything onCreate needs to rebuild the screen without the intent; the loaded
		// details are not saved, so a recreated activity loads them again.
		outState.putString("headerText", headerText);
		outState.putString("objectId", objectId);
		outState.putBoolean("touren", touren);
		outState.putInt("CASE", thisCase);
		outState.putString("topicUrl", topicUrl);
		if (LocationManagement.CURRENT_LOCATION != null) {
			// Only the two coordinates go into the bundle, as a two-element array, and onCreate
			// builds a new Location from them.
			double[] tmpLocation = { LocationManagement.CURRENT_LOCATION.getLatitude(),
					LocationManagement.CURRENT_LOCATION.getLongitude() };
			outState.putDoubleArray("currentLocation", tmpLocation);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// refresh the maps tab if it is the current tab
		if (tabhostDetails.getCurrentTab() == 1) {
			// Index 1 is the map tab; re-running onTabChanged refreshes its overlays when the user
			// returns while it is showing.
			onTabChanged(mapsTab);
		}
		if (AppProperties.includeAudioGuide() && mediaPlayerInitialized) {
			try {
				// onStop released the player, so it is prepared again here from the same audio
				// name, encoded as in the populate tasks; any failure, such as a missing file,
				// offers the download dialog instead.
				String tmp = URLEncoder.encode(currentObjectData.getAudio(),
						"utf-8");
				tmp = tmp.replace("+", "%20");
				prepareMediaPlayer(tmp);
			} catch (Exception e) {
				showMissingAudioFileDialog(currentObjectData.getAudio());
			}
		}
	}

	@Override
	public void onStop() {
		if (AppProperties.includeAudioGuide() && mediaPlayerInitialized) {
			// The player is released while the activity is hidden; onResume prepares a new one.
			releaseMediaPlayer();
		}
		if (downloadFileTask != null) {
			// cancel(false) asks the save and download tasks to stop without interrupting their
			// thread.
			downloadFileTask.cancel(false);
		}
		if (saveContentsTask != null) {
			saveContentsTask.cancel(false);
		}
		if (imagesToLoad != null) {
			// Clearing the stack makes PopulateGalleryTask hit an empty stack on its next pop and
			// cancel itself; onScreenSwitched starts a new task when a page still needs its image.
			imagesToLoad.clear();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Both WebViews are cleared, destroyed and nulled;
		// PopulateProfileTemplateTask.onPostExecute checks the profile view for null before
		// tagging it.
		detailsWebView.clearCache(true);
		detailsWebView.clearHistory();
		elevationProfileWebView.clearCache(true);
		elevationProfileWebView.clearHistory();
		detailsWebView.destroy();
		elevationProfileWebView.destroy();
		detailsWebView = null;
		elevationProfileWebView = null;

		// Each task still held is cancelled with interruption and dropped.
		if (populatePOITemplateTask != null) {
			populatePOITemplateTask.cancel(true);
			populatePOITemplateTask = null;
		}
		if (populateTourTemplateTask != null) {
			populateTourTemplateTask.cancel(true);
			populateTourTemplateTask = null;
		}
		if (galleryTask != null) {
			galleryTask.cancel(true);
			galleryTask = null;
		}
		if (populateProfileTemplateTask != null) {
			populateProfileTemplateTask.cancel(true);
			populateProfileTemplateTask = null;
		}

		// Unbinding happens only after the connection reported a connection; resetting the flag
		// keeps unbindMe from unbinding again.
		if (boundToService) {
			unbindService(localServiceConnector);
			boundToService = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The single menu entry returns to the start screen; its id MENU_HOME is handled in
		// onOptionsItemSelected.
		menu.add(0, MENU_HOME, 0, "Startseite").setIcon(
				R.drawable.ic_menu_home);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_HOME:
			Intent goHomeIntent = new Intent(this, MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP reuses a running MainActivity and removes the activities
			// above it, and finish closes this page as well.
			goHomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goHomeIntent);
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Buttons are told apart by their label text, so each label compared here must match exactly
	 * the text set in PopulateMoreTabTask or by the Merkzettel toggle. The audio controls are
	 * matched by identity with the MediaPlayerView's buttons instead. Only the first matching
	 * branch runs.
	 */
	@Override
	public void onClick(View v) {
		// Anfahrt mit Google-Navigation
		if (v instanceof Button
				&& ((Button) v).getText().equals(
						"Anfahrt mit Google-Navigation")) {
			double tmpLatitude = currentObjectData.getLatitude();
			double tmpLongitude = currentObjectData.getLongitude();

			// Starts turn-by-turn navigation to the object's coordinates; a device without a
			// handler for this intent gets a toast instead of a crash.
			Intent navigation = new Intent(
					android.content.Intent.ACTION_VIEW,
					Uri.parse("google.navigation:q=" + tmpLatitude + ","
							+ tmpLongitude));
			try {
				startActivity(navigation);
			} catch (ActivityNotFoundException e) {
				Toast
						.makeText(
								this,
								"Google Navigation konnte nicht gefunden werden auf ihrem Gerät.",
								Toast.LENGTH_LONG).show();
			}
			// Anfahrt planen
		} else if (v instanceof Button
				&& ((Button) v).getText().equals("Anfahrt planen")) {
			double tmpLatitude = currentObjectData.getLatitude();
			double tmpLongitude = currentObjectData.getLongitude();
			// PopulateMoreTabTask creates this button only when a location fix exists, which this
			// branch relies on.
			double currentLatitude = LocationManagement.CURRENT_LOCATION.getLatitude();
			double currentLongitude = LocationManagement.CURRENT_LOCATION.getLongitude();

			// Builds a route from the current position to the object as a maps web intent and
			// offers it through a chooser, so any capable app can handle it.
			Intent findIt = new Intent(
					android.content.Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?&saddr="
							+ currentLatitude + "," + currentLongitude
							+ "&daddr=" + tmpLatitude + "," + tmpLongitude));
			startActivity(Intent.createChooser(findIt, "Anfahrt planen mit..."));
			// Anrufen
		} else if (v instanceof Button
				&& ((Button) v).getText().equals("Anrufen")) {
			// The dial number keeps only digits and turns each plus sign into 00; for example +1
			// 23/45 becomes 0012345. Without a phone number nothing happens.
			StringBuffer phoneBuffer = new StringBuffer("");
			String phone = currentObjectData.getPhone();
			if (phone != null) {
				for (int i = 0; i < phone.length(); i++) {
					if (phone.charAt(i) == '+') {
						phoneBuffer.append("00");
					}
					if (Character.isDigit(phone.charAt(i))) {
						phoneBuffer.append(phone.charAt(i));
					}
				}
				Intent callIt = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel: " + phoneBuffer.toString()));
				startActivity(callIt);
			}
			// E-mail schreiben
		} else if (v instanceof Button
				&& ((Button) v).getText().equals("E-mail schreiben")) {
			String emailAddress = currentObjectData.getEmail();
			if (emailAddress != null) {
				Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				// The send intent carries only the recipient address; the chooser lets the user
				// pick the mail app.
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { emailAddress });
				startActivity(Intent.createChooser(emailIntent,
						"E-mail schreiben mit..."));
			}
		} else if (v instanceof Button
				&& ((Button) v).getText().equals("Zum Adressbuch hinzufügen")) {
			// Phone and fax are reduced to digits as for dialing, and a phone of just a slash
			// counts as none. telArea keeps the phone as written so a fax that starts with a slash
			// can borrow its area part.
			String displayName = currentObjectData.getTitle();
			StringBuffer phoneBuffer = new StringBuffer("");
			String telArea = "";
			String phone = currentObjectData.getPhone();
			if (phone != null && !phone.equals("/")) {
				for (int i = 0; i < phone.length(); i++) {
					if (phone.charAt(i) == '+') {
						phoneBuffer.append("00");
					}
					if (Character.isDigit(phone.charAt(i))) {
						phoneBuffer.append(phone.charAt(i));
					}
				}
				telArea = phone;
			}
			String fax = currentObjectData.getFax();
			StringBuffer faxBuffer = new StringBuffer("");
			if (fax != null && !fax.equals("/")) {
				// a fax starting with "/" shares the area code of the phone
				if (fax.startsWith("/") && telArea.contains("/")) {
					// Example: phone 0123/45 and fax /67 give 0123/67, which the loop below
					// reduces to 012367.
					fax = telArea.substring(0, telArea.indexOf('/')) + fax;
				}
				for (int i = 0; i < fax.length(); i++) {
					if (fax.charAt(i) == '+') {
						faxBuffer.append("00");
					}
					if (Character.isDigit(fax.charAt(i))) {
						faxBuffer.append(fax.charAt(i));
					}
				}
			}
			// Missing values become empty strings before ContactUtils.addContact; the house number
			// is appended only when a street exists, so street S and number 5 give S 5.
			String email = currentObjectData.getEmail();
			if (email == null) {
				email = "";
			}
			String organisationTown = "";
			String organisationZip = "";
			String organisationStreet = "";
			String organisationNum = "";
			Address address = currentObjectData.getAddress();
			if (address != null) {
				organisationStreet = address.getStreet();
				organisationTown = address.getTown();
				organisationZip = address.getZipcode();
				if (organisationStreet == null || organisationStreet.equals("")) {
					organisationStreet = "";
				} else {
					organisationNum = address.getHousenumber();
					if (organisationNum != null) {
						organisationStreet = organisationStreet.concat(" " + organisationNum);
					}
				}
				if (organisationTown == null) {
					organisationTown = "";
				}
				if (organisationZip == null) {
					organisationZip = "";
				}
			}
			// A failure while storing the contact is reported by toast and logged, and the page
			// stays usable.
			try {
				ContactUtils.addContact(this, displayName, phoneBuffer
						.toString(), faxBuffer.toString(), email,
						organisationStreet, organisationTown, organisationZip);
				Toast.makeText(this, "Kontakt gespeichert.", Toast.LENGTH_SHORT)
						.show();
			} catch (Exception e) {
				Toast.makeText(this, "Fehler beim Speichern des Kontakts.",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			// Add to or remove from Merkzettel
		} else if (v instanceof Button
				&& ((Button) v).getText().equals("Zum Merkzettel hinzufügen")) {
			// The label switches to the opposite action so the next click on the same button takes
			// the removal branch below, and back again.
			api.addToMerkzettel(currentObjectData);
			((Button) v).setText("Vom Merkzettel entfernen");
			Toast.makeText(this, "Das Objekt wurde zum Merkzettel hinzugefügt.",
					Toast.LENGTH_SHORT).show();
		} else if (v instanceof Button
				&& ((Button) v).getText().equals("Vom Merkzettel entfernen")) {
			api.removeFromMerkzettel(currentObjectData);
			((Button) v).setText("Zum Merkzettel hinzufügen");
			Toast.makeText(this, "Das Objekt wurde vom Merkzettel entfernt.",
					Toast.LENGTH_SHORT).show();
			// Save offline
		} else if (v instanceof Button
				&& ((Button) v).getText().equals("Offline speichern")) {
			// An object already saved offline only gets a toast; otherwise a confirmation dialog
			// names tours or POIs by the object's type and warns about the map's storage size.
			if (currentObjectData.isSavedOffline()) {
				Toast.makeText(this,
						"Das Objekt wurde bereits offline gepspeichert.", Toast.LENGTH_SHORT).show();
			} else {
				String tmp = " werden mit dem entsprechenden Kartenausschnitt gespeichert und zum Merkzettel hinzugefügt."
						+ " Die Karte benötigt unter Umständen sehr viel Speicherplatz.";
				if (currentObjectData.getType().equals("tour")) {
					tmp = "Touren".concat(tmp);
				} else {
					tmp = "POIs".concat(tmp);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Hinweis").setMessage(tmp).setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// On confirmation the object is marked checked and handed
										// to SaveContentsTask as a one-element list inside a
										// one-element array, the parameter shape that task's
										// execute takes; saveContentsTask is kept so onStop can
										// cancel it.
										currentObjectData
												.setCheckedInListView(true);
										ArrayList<TourOrPoi> temp = new ArrayList<TourOrPoi>();
										temp.add(currentObjectData);
										saveContentsTask = new SaveContentsTask(
												DetailsTabActivity.this,
												thisCase);
										saveContentsTask
												.execute(new ArrayList[] { temp });
									}
								}).setNegativeButton("Abbrechen",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.dismiss();
									}
								});
				final AlertDialog alert = builder.create();
				alert.show();
			}
			// audio guide
		} else if (v == mediaPlayerView.getPlayButton()) {
			// Play and pause toggle on the player's state, and the button background shows the
			// action the next tap will take. Both branches hold the MediaPlayerThread's monitor so
			// thread and player change state together, and notify, which needs that monitor, wakes
			// anything waiting on the thread object.
			if (mediaPlayerInitialized) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayerView.getPlayButton().setBackgroundResource(
							R.drawable.btn_play);
					synchronized (mediaPlayerThread) {
						mediaPlayerThread.pauseMe();
						mediaPlayer.pause();
					}
				} else {
					mediaPlayerView.getPlayButton().setBackgroundResource(
							R.drawable.btn_pause);
					synchronized (mediaPlayerThread) {
						mediaPlayerThread.resumeMe();
						mediaPlayerThread.notify();
						mediaPlayer.start();
					}
				}
			} else {
				// Without a prepared player a tap offers to download the audio file.
				showMissingAudioFileDialog(currentObjectData.getAudio());
			}
		} else if (v == mediaPlayerView.getBwdButton()) {
			if (mediaPlayerInitialized) {
				// Skips back 15 seconds, clamped at 0: at 9000 ms the position becomes 0, at 40000
				// ms it becomes 25000. The time label is updated at once.
				mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 15000 < 0 ? 0
						: mediaPlayer.getCurrentPosition() - 15000);
				mediaPlayerView.getProgressTextView().setText(
						MediaPlayerView.millisToMinuteString(mediaPlayer
								.getCurrentPosition()));
			}
		} else if (v == mediaPlayerView.getFwdButton()) {
			if (mediaPlayerInitialized) {
				// Skips forward 15 seconds, clamped at the duration: with 100000 ms in total,
				// 90000 ms becomes 100000 rather than 105000.
				mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 15000 > mediaPlayer
						.getDuration() ? mediaPlayer.getDuration()
						: mediaPlayer.getCurrentPosition() + 15000);
				mediaPlayerView.getProgressTextView().setText(
						MediaPlayerView.millisToMinuteString(mediaPlayer
								.getCurrentPosition()));
			}
		}
	}

	// listener for screen switches of the image flipper
	@Override
	public void onScreenSwitched(int screen) {
		// Each flipper page carries a Boolean tag that is true once its image is shown. An
		// unloaded page is pushed so it loads next, and the gallery task is restarted if it
		// already ended by cancelling itself on an empty stack.
		RelativeLayout tmp = (RelativeLayout) imageFlipper.getChildAt(screen);
		if (tmp != null && !(Boolean) tmp.getTag()) {
			imagesToLoad.push(screen);
			if (galleryTask.isCancelled()) {
				galleryTask = new PopulateGalleryTask();
				galleryTask.execute();
			}
		}
	}

	/**
	 * Called on every tab switch and also directly from onResume and the populate tasks'
	 * onPostExecute; every branch requires currentObjectData, so calls before loading finishes do
	 * nothing and the later direct call fills the current tab.
	 */
	@Override
	public void onTabChanged(String tabId) {
		// execute only at maps tab and if there are details of an object to show
		if (tabId.equals(mapsTab) && currentObjectData != null) {
			// populate googleMaps tab
			if (MapsGroup.CURRENT_MAP == MapsGroup.MAP_GOOGLE || MapsGroup.CURRENT_MAP == MapsGroup.MAP_GOOGLE_SATELLITE) {
				// Which child map activity is refreshed depends on the static
				// MapsGroup.CURRENT_MAP; the extras placed on its intent ask for a single overlay,
				// marked as a tour for tours, before refreshLastKnownLocation and populateOverlays
				// redraw it.
				GoogleMaps myMapActivity = ((MapsGroup) getLocalActivityManager()
						.getActivity(tabId)).getGoogleMapsActivity();
				Intent mapIntent = myMapActivity.getIntent();
				JSONArray mTEverything = new JSONArray();
				mTEverything.put(currentObjectData);
				String type = currentObjectData.getType();
				if (type == null) {
					// A missing type returns from onTabChanged entirely, skipping the remaining
					// tab checks as well.
					return;
				}
				if (type.equals("tour")) {
					mapIntent.putExtra("tour", true);
				}
				mapIntent.putExtra("Overlay", true);
				mapIntent.putExtra("multipleIcons", false);
				myMapActivity.refreshLastKnownLocation();
				myMapActivity.populateOverlays(false, false);
			}
			// populate OpenStreetMap tab
			if (MapsGroup.CURRENT_MAP == MapsGroup.MAP_OUTDOORACTIVE_SUMMER || MapsGroup.CURRENT_MAP == MapsGroup.MAP_OUTDOORACTIVE_WINTER) {
				// Same refresh for the OpenStreetMap activity when an outdoor summer or winter map
				// is selected.
				OpenStreetMap myMapActivity = ((MapsGroup) getLocalActivityManager()
						.getActivity(tabId)).getOpenStreetMapActivity();
				Intent mapIntent = myMapActivity.getIntent();
				JSONArray mTEverything = new JSONArray();
				mTEverything.put(currentObjectData);
				String type = currentObjectData.getType();
				if (type == null) {
					return;
				}
				if (type.equals("tour")) {
					mapIntent.putExtra("tour", true);
				}
				mapIntent.putExtra("Overlay", true);
				mapIntent.putExtra("multipleIcons", false);
				myMapActivity.refreshLastKnownLocation();
				myMapActivity.populateOverlays(false, false);
			}
		}
		// populate image gallery tab
		if (tabId.equals("bilder") && imageFlipper.getChildCount() == 0
				&& currentObjectData != null) {
			// The gallery is built only while the flipper has no pages. Each image gets an
			// inflated page tagged false, its id stored in the ImageView's tag for
			// PopulateGalleryTask, and a caption.
			Images images = currentObjectData.getImages();
			if (images != null) {
				ArrayList<Images.Image> image = images.getImage();
				if (image != null) {
					// add all images to flipper
					imagesToLoad = new Stack<Integer>();
					currentImagesIds = new String[image.size()];
					for (int i = 0; i < image.size(); i++) {
						View tmp = getLayoutInflater().inflate(
								R.layout.image_flipper_item, null);
						tmp.setTag(false);
						TextView title = (TextView) tmp
								.findViewById(R.id.imageViewDescription);
						ImageView imageView = (ImageView) tmp
								.findViewById(R.id.imageViewImageFlipper);

						// A null id becomes an empty string, so the tag and the id array always
						// hold a String.
						String id = image.get(i).getId();
						if (id == null) {
							id = "";
						}
						imageView.setTag(id);
						currentImagesIds[i] = id;

						String imgTitle = image.get(i).getTitle();
						if (imgTitle == null) {
							imgTitle = "";
						}
						String imgSource = "";
						Meta meta = image.get(i).getMeta();
						if (meta != null) {
							Source source = meta.getSource();
							if (source != null && source.getName() != null) {
								imgSource = imgSource.concat(" ("
										+ source.getName() + ")");
							}
						}
						// Caption is the title, an optional source in parentheses and the
						// position: the third of five images with source S reads title (S) (3/5).
						title.setText(imgTitle + imgSource + " " + "("
								+ (i+1) + "/" + image.size() + ")");
						imageFlipper.addView(tmp);
					}
					imageFlipper.setOnScreenSwitchListener(this);
					// start populating first screen
					imagesToLoad.push(0);
					// Screen 0 has just been queued, so a fresh gallery task starts draining the
					// stack with the first image.
					galleryTask = new PopulateGalleryTask();
					galleryTask.execute();
				}
			}
		}
		// populate elevation profile tab
		if (tabId.equals("profile")
				&& !(Boolean) elevationProfileWebView.getTag()
				&& currentObjectData != null) {
			// The profile task starts when none exists or the previous one was cancelled; the
			// view's tag, set true in its onPostExecute, prevents loading it twice.
			if (populateProfileTemplateTask == null
					|| (populateProfileTemplateTask != null && populateProfileTemplateTask
							.isCancelled())) {
				populateProfileTemplateTask = new PopulateProfileTemplateTask();
				populateProfileTemplateTask.execute();
			}
		}
		// populate "more" tab
		if (tabId.equals("mehr") && !(Boolean) detailsMoreTabLinear.getTag()
				&& currentObjectData != null) {
			// A new PopulateMoreTabTask rebuilds the buttons on each visit until one run completes
			// and sets the layout's tag to true.
			new PopulateMoreTabTask().execute();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (imageFlipper != null) {
			// After a configuration change the flipper returns to its first screen.
			imageFlipper.setCurrentScreen(0);
		}
	}

	// shows a progress dialog if loading is still in progress after a short delay
	public void maybeShowProgressDialog() {
		// The Handler is created on the calling thread, the UI thread when called from
		// onPreExecute, so handleMessage runs there and may show the dialog. It shows only if
		// loading is still in progress and the activity is not finishing; cancelling the dialog
		// closes the whole page.
		Handler myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ON_PROGRESS && !isFinishing()) {
					MyDialog = ProgressDialog.show(DetailsTabActivity.this, "", " Wird geladen ... ",
							true, true, new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface arg0) {
									arg0.dismiss();
									finish();
								}
							});
				}
			}
		};
		// A short-lived thread waits 400 ms and then signals the handler, so loads that finish
		// sooner never show the dialog.
		Thread maybe = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(400);
					myHandler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		maybe.start();
	}

	/** audio guide: loading audio file in mediaPlayer **/
	public void prepareMediaPlayer(String filename) throws Exception {
		// Looks for the file first in the AlpRegio folder on mounted external storage and
		// otherwise in the app assets; getAssets().openFd throws when the asset is missing, and
		// the callers catch that to offer the download dialog.
		mediaPlayer = new MediaPlayer();
		File dir = null;
		File out = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			dir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");

			out = new File(dir, File.separator + filename);
		}
		if (out != null && out.exists()) {
			mediaPlayer.setDataSource(out.getPath());
		} else {
			AssetFileDescriptor descriptor = getAssets().openFd(filename);
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
		}
		// After prepare the player seeks to the seek bar's current progress, so a player rebuilt
		// in onResume continues where the bar stands.
		mediaPlayer.prepare();
		mediaPlayer.seekTo(mediaPlayerView.getSeekBar().getProgress());
		// At the end of playback the thread is paused and the bar is set to the full duration.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				synchronized (mediaPlayerThread) {
					mediaPlayerThread.pauseMe();
					mediaPlayerView.getSeekBar().setProgress(mp.getDuration());
				}
			}
		});
		// The duration in milliseconds, as MediaPlayer reports it, is handed to the view.
		int duration = mediaPlayer.getDuration();
		mediaPlayerView.setDuration(duration);

		// A new MediaPlayerThread is made for each prepared player and put in the paused state
		// before it starts, all under its monitor. The flag is set last, so any exception above
		// leaves mediaPlayerInitialized unchanged.
		mediaPlayerThread = new MediaPlayerThread(mediaPlayer, mediaPlayerView);
		synchronized (mediaPlayerThread) {
			mediaPlayerThread.pauseMe();
			mediaPlayerThread.start();
		}

		mediaPlayerInitialized = true;
	}

	/** audio guide: showing dialog if user wants to download audio file **/
	private void showMissingAudioFileDialog(final String filename) {
		// Offers to fetch the missing file with DownloadFileTask, passing the type audio and the
		// raw file name; the task is kept in downloadFileTask so onStop can cancel it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setTitle("Hinweis")
				.setMessage(
						"Der Audiokommentar ist aktuell nicht auf Ihrem Gerät verfügbar. Soll dieser jetzt geladen werden?")
				.setCancelable(false).setPositiveButton("Herunterladen",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								downloadFileTask = new DownloadFileTask(
										DetailsTabActivity.this, false);
								downloadFileTask.execute(new String[] { "audio", filename });
							}
						}).setNegativeButton("Abbrechen",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/** audio guide: release mediaPlayer **/
	private void releaseMediaPlayer() {
		// The thread is told to stop and woken under its monitor before the player is stopped and
		// released; the player field is nulled, while mediaPlayerInitialized keeps its value.
		if (mediaPlayer != null) {
			if (mediaPlayerThread != null) {
				synchronized (mediaPlayerThread) {
					mediaPlayerThread.stopMe();
					mediaPlayerThread.notify();
				}
			}
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/** audio guide: service connector, connects to local service **/
	private class LocalServiceConnector implements ServiceConnection,
			LocalService.ServiceCallback {

		/**
		 * Holds the tour's multimedia POIs, the case and the topic URL until the service connects,
		 * then passes them to startProximityAlert.
		 */
		private ArrayList<DetailedTourOrPoi> elements;
		private int thisCase;
		private String topicUrl;

		public LocalServiceConnector(ArrayList<DetailedTourOrPoi> elements,
				int thisCase, String topicUrl) {
			this.elements = elements;
			this.thisCase = thisCase;
			this.topicUrl = topicUrl;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// PopulateTourTemplateTask binds the service; once connected this object registers as
			// the service's callback so the service can later call unbindMe.
			LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
			localService = binder.getService();
			boundToService = true;
			localService.registerCallback(this);
			localService.startProximityAlert(elements, thisCase, topicUrl);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// On a lost connection the bound flag is cleared and the callback unregistered.
			boundToService = false;
			localService.unregisterCallback();
		}

		@Override
		public void unbindMe() {
			// Lets the service request unbinding; the flag check keeps it from unbinding twice.
			if (boundToService) {
				localService.unregisterCallback();
				unbindService(this);
				boundToService = false;
			}
		}

	}

	/** more tab: get buttons for more action, like navigation **/
	private class PopulateMoreTabTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Buttons are created in doInBackground but published one at a time and added in
		 * onProgressUpdate on the UI thread, so they appear in creation order: route planning,
		 * navigation, Merkzettel, offline saving, call, e-mail, address book.
		 */
		private LinearLayout.LayoutParams lParams;

		@Override
		protected void onPreExecute() {
			// Old buttons are removed first so a rerun does not add them twice.
			detailsMoreTabLinear.removeAllViews();
		}

		@Override
		protected Drawable doInBackground(Object... params) {
			Resources res = getResources();
			// All buttons share one layout: full width with a top margin from
			// more_tab_button_margin_top.
			int m = res.getDimensionPixelSize(R.dimen.more_tab_button_margin_top);
			lParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lParams.setMargins(0, m, 0, 0);

			// if pointed to a place
			double tmpLatitude = currentObjectData.getLatitude();
			double tmpLongitude = currentObjectData.getLongitude();
			// Coordinates of exactly 0 mean no position, so both route buttons are left out.
			if (tmpLatitude != 0 && tmpLongitude != 0) {
				// only offer to plan a trip if there is a current location fix
				if (LocationManagement.CURRENT_LOCATION != null) {
					Button planen = new Button(DetailsTabActivity.this);
					planen.setText("Anfahrt planen");
					planen.setLayoutParams(lParams);
					planen.setOnClickListener(DetailsTabActivity.this);
					publishProgress(planen);
				}
				// always offer navigation
				Button navigation = new Button(DetailsTabActivity.this);
				navigation.setText("Anfahrt mit Google-Navigation");
				navigation.setLayoutParams(lParams);
				navigation.setOnClickListener(DetailsTabActivity.this);
				publishProgress(navigation);
			}

			// "zum/vom Merkzettel hinzufügen" button
			Button merkzettel = new Button(DetailsTabActivity.this);
			// The label reflects the current Merkzettel state and is the text onClick later
			// matches.
			if (api.isInMerkzettel(currentObjectData)) {
				merkzettel.setText("Vom Merkzettel entfernen");
			} else {
				merkzettel.setText("Zum Merkzettel hinzufügen");
			}
			merkzettel.setLayoutParams(lParams);
			merkzettel.setOnClickListener(DetailsTabActivity.this);
			publishProgress(merkzettel);

			// "offline speichern" button
			boolean offlineFunctionality = res
					.getBoolean(R.bool.include_offline_functionality);
			// Offline saving is offered only when the include_offline_functionality resource is
			// true and the object is not yet saved offline.
			if (offlineFunctionality && !currentObjectData.isSavedOffline()) {
				Button save = new Button(DetailsTabActivity.this);
				save.setText("Offline speichern");
				save.setLayoutParams(lParams);
				save.setOnClickListener(DetailsTabActivity.this);
				publishProgress(save);
			}

			// "anrufen" button
			String phone = currentObjectData.getPhone();
			if (phone != null && !phone.equals("/")) {
				Button anrufen = new Button(DetailsTabActivity.this);
				anrufen.setText("Anrufen");
				anrufen.setLayoutParams(lParams);
				anrufen.setOnClickListener(DetailsTabActivity.this);
				publishProgress(anrufen);
			}

			// "e-mail schreiben" button
			String emailAddress = currentObjectData.getEmail();
			if (emailAddress != null) {
				Button mail = new Button(DetailsTabActivity.this);
				mail.setText("E-mail schreiben");
				mail.setLayoutParams(lParams);
				mail.setOnClickListener(DetailsTabActivity.this);
				publishProgress(mail);
			}

			// "zum Adressbuch hinzufügen" button
			if (currentObjectData.getPhone() != null
					|| currentObjectData.getEmail() != null
					|| currentObjectData.getFax() != null || currentObjectData.getAddress() != null) {
				// The address-book button appears if any contact field exists; onClick fills each
				// missing one with an empty value.
				Button contact = new Button(DetailsTabActivity.this);
				contact.setText("Zum Adressbuch hinzufügen");
				contact.setLayoutParams(lParams);
				contact.setOnClickListener(DetailsTabActivity.this);
				publishProgress(contact);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... update) {
			detailsMoreTabLinear.addView((Button) update[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			// set tag to true when done
			detailsMoreTabLinear.setTag(true);
		}
	}

	/** "elevation profile": populating html template for elevation profile info **/
	private class PopulateProfileTemplateTask extends
			AsyncTask<Object, Object, Object> {

		/**
		 * Set when the profile image is already cached; it selects the WebView base URL in
		 * onProgressUpdate.
		 */
		private boolean alreadyCached = false;
		private File cacheDir;
		/**
		 * Width requested from the web for the profile image, and width for the placeholder; both
		 * are read when the task is constructed.
		 */
		private int defaultWidth = getResources().getDimensionPixelSize(R.dimen.profile_template_default_width);
		private int dummyWidth = getResources().getDimensionPixelSize(R.dimen.profile_template_dummy_width);

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// The cache directory is the AlpRegio folder on mounted external storage or the
				// app cache, created if absent.
				ElevationProfile ep = currentObjectData.getElevationProfile();

				// create caching directory if needed
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					cacheDir = new File(Environment
							.getExternalStorageDirectory(), "AlpRegio");

				} else {
					cacheDir = getCacheDir();
				}
				if (!cacheDir.exists()) {
					cacheDir.mkdirs();
				}

				// Two copies of the same template are filled in parallel: templateTmp is published
				// at once with the cached or placeholder image, and templateEnd is finished only
				// after a download and returned for onPostExecute.
				Template templateTmp = new Template(new InputStreamReader(
						getAssets().open("elevationProfileTemplate.html")));
				Template templateEnd = new Template(new InputStreamReader(
						getAssets().open("elevationProfileTemplate.html")));

				String title = currentObjectData.getTitle();
				if (title == null) {
					// Without a title nothing is rendered, though onPostExecute still marks the
					// view as populated.
					return null;
				}
				templateTmp.assign("title", title);
				templateEnd.assign("title", title);

				// calculate distance
				double tmpLatitude = currentObjectData.getLatitude();
				double tmpLongitude = currentObjectData.getLongitude();
				Location objLocation = null;
				// A position of 0 counts as unknown, so getRoundedDistanceString receives a null
				// object location.
				if (tmpLatitude != 0 && tmpLongitude != 0) {
					objLocation = new Location("POI");
					objLocation.setLatitude(tmpLatitude);
					objLocation.setLongitude(tmpLongitude);
				}
				String description = GoogleMaps.getRoundedDistanceString(
						LocationManagement.CURRENT_LOCATION, objLocation);
				templateTmp.assign("distance", description);
				templateEnd.assign("distance", description);
				templateTmp.parse("block1");
				templateEnd.parse("block1");

				// get length
				double temp = currentObjectData.getLength();
				String tmpString = null;
				// Length in meters: from 1000 on it is shown in km with one decimal, e.g. 12345
				// gives 123.45, rounded 123, then 12.3 km; below that whole meters, e.g. 850.6
				// gives 851 m; exactly 0 leaves block2 out.
				if (temp >= 1000) {
					temp = Math.round((temp / 100)) / 10.0;
					tmpString = Double.toString(temp) + " km";
				} else if (temp == 0) {
					tmpString = null;
				} else {
					temp = Math.round(temp);
					int tmpInt = (int) temp;
					tmpString = Integer.toString(tmpInt) + " m";
				}
				if (tmpString != null) {
					description = tmpString;
					templateTmp.assign("length", description);
					templateTmp.parse("block2");
					templateEnd.assign("length", description);
					templateEnd.parse("block2");
				}

				// calculate time
				int time = currentObjectData.getTime();
				// Minutes are split into hours and minutes: 135 gives 2 Stunden 15 Minuten, 60
				// gives 1 Stunde, and 0 leaves block3 out.
				int hours = time / 60;
				int minutes = time % 60;
				String hoursText, minutesText;
				if (hours == 0) {
					hoursText = "";
				} else if (hours == 1) {
					hoursText = Integer.toString(hours) + " Stunde ";
				} else {
					hoursText = Integer.toString(hours) + " Stunden ";
				}
				if (minutes == 0) {
					minutesText = "";
				} else {
					minutesText = Integer.toString(minutes) + " Minuten";
				}
				if (hoursText.equals("") && minutesText.equals("")) {
					tmpString = null;
				} else {
					tmpString = hoursText + minutesText;
				}
				if (tmpString != null) {
					description = tmpString;
					templateTmp.assign("time", description);
					templateTmp.parse("block3");
					templateEnd.assign("time", description);
					templateEnd.parse("block3");
				}

				// get ascent and descent
				int ascentInt = currentObjectData.getAscent();
				int descentInt = currentObjectData.getDescent();
				String ascent = Integer.toString(ascentInt);
				String descent = Integer.toString(descentInt);
				// Ascent and descent are hidden only when both are 0; if only one is 0 it is shown
				// as 0.
				if (ascentInt == 0 && descentInt == 0) {
					ascent = null;
					descent = null;
				}
				if (ascent != null && descent != null) {
					templateTmp.assign("ascent", ascent);
					templateTmp.assign("descent", descent);
					templateTmp.parse("block4");
					templateEnd.assign("ascent", ascent);
					templateEnd.assign("descent", descent);
					templateEnd.parse("block4");
				}

				// image
				String id = ep.getId();
				if (id == null) {
					id = "";
				}
				// The cached image file is named cached- plus the profile id inside cacheDir; a
				// cached file is shown at width 300, otherwise the placeholder asset at
				// dummyWidth.
				String tmp = "cached-" + id;

				File file = new File(cacheDir, tmp);
				if (file.exists()) {
					// file exists in cache
					alreadyCached = true;
				}
				if (alreadyCached) {
					templateTmp.assign("profileImage", tmp);
					templateTmp.assign("imageWidth", Integer.toString(300));
				} else {
					templateTmp.assign("profileImage", "tourdefault.png");
					templateTmp.assign("imageWidth", Integer
							.toString(dummyWidth));
				}

				templateTmp.parse("block5");

				// publish temporary html file which points to default image
				publishProgress(templateTmp);

				// if we already have the image stop here
				if (alreadyCached || isCancelled()) {
					// Ends here when the cached image is already on screen or the task was
					// cancelled, so only uncached images are downloaded.
					return null;
				}

				// get bitmap from web and save it to cache
				id = ep.getId();
				if (id != null) {
					// The downloaded bitmap is stored through cacheDrawableOrBitmap and
					// templateEnd then points at the cached- file name; if the download fails the
					// placeholder page stays.
					Bitmap image = api.receiveBitmapWithIdFromWeb_safe(id,
							defaultWidth, defaultWidth, false);
					if (image != null) {
						api.cacheDrawableOrBitmap(image, id, false);
						templateEnd.assign("profileImage", tmp);
						templateEnd.assign("imageWidth", Integer.toString(300));
						templateEnd.parse("block5");
						return templateEnd;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... update) {
			// The base URL decides where relative image names resolve: cacheDir for a cached-
			// file, the app assets for the placeholder.
			if (alreadyCached) {
				elevationProfileWebView.loadDataWithBaseURL("file:///"
						+ cacheDir + File.separator, ((Template) update[0])
						.out(), "text/html", "utf-8", "");
			} else {
				elevationProfileWebView.loadDataWithBaseURL(
						"file:///android_asset/", ((Template) update[0]).out(),
						"text/html", "utf-8", "");
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// set tag to true being done
			if(elevationProfileWebView != null) {
				elevationProfileWebView.setTag(true);
			}
			
			// A non-null result is templateEnd with the freshly cached image; the WebView's memory
			// cache is cleared first and the page reloaded against cacheDir.
			if (result != null) {
				// reload the webview using the cached image
				elevationProfileWebView.clearCache(false);
				Template tmpTemplate = (Template) result;
				elevationProfileWebView.loadDataWithBaseURL("file:///"
						+ cacheDir + File.separator, tmpTemplate.out(),
						"text/html", "utf-8", "");
			}
		}
	}

	/** "gallery tab": loads all images in a given flipper, using a single thread to limit memory expenditure **/
	public class PopulateGalleryTask extends
			AsyncTask<Object, Object, Drawable> {

		@Override
		protected Drawable doInBackground(Object... params) {

			// Images are requested at screen width and at screen height minus the tab bar and
			// header, whose sizes are known once the tab is shown.
			int width = getResources().getDisplayMetrics().widthPixels;
			int height = getResources().getDisplayMetrics().heightPixels;
			height = height - tabhostDetails.getTabWidget().getHeight()
					- detailsTabHeader.getHeight();
			// The loop runs until the task cancels itself on an empty stack or is cancelled from
			// outside; each pop takes the most recently queued screen.
			while (!isCancelled()) {
				try {
					int currentScreen = imagesToLoad.pop();
					RelativeLayout currentParent = (RelativeLayout) imageFlipper
							.getChildAt(currentScreen);
					int visibleScreen = imageFlipper.getCurrentScreen();
					// Pages already showing their image are skipped. Each page holds a FrameLayout
					// whose first child is the ImageView and second the ProgressBar.
					if (currentParent != null
							&& !(Boolean) currentParent.getTag()) {
						ImageView currentImageView = (ImageView) ((FrameLayout) currentParent
								.getChildAt(0)).getChildAt(0);
						String id = (String) currentImageView.getTag();
						ProgressBar currentProgressBar = (ProgressBar) ((FrameLayout) currentParent
								.getChildAt(0)).getChildAt(1);
						Bitmap image;
						// The cache is tried first, with a null result treated like a miss; on a
						// miss the image is downloaded and cached. The attempt repeats while it
						// fails and the user still looks at this screen, so a failed page the user
						// swiped away waits until it is pushed again.
						do {
							try {
								image = api.receiveCachedBitmap(id, true);
								if (image == null) {
									throw new IOException();
								}
							} catch (IOException e) {
								image = api.receiveBitmapWithIdFromWeb_safe(id,
										width, height, false);
								if (image != null) {
									api.cacheDrawableOrBitmap(image, id, true);
								}
							}

							visibleScreen = imageFlipper.getCurrentScreen();
						} while (image == null && currentScreen == visibleScreen && !isCancelled());
						if (image != null) {
							publishProgress(currentParent, currentImageView,
									currentProgressBar, image);
						}
					}
				} catch (EmptyStackException e) {
					// Cancelling on an empty stack is how the loop ends; onScreenSwitched checks
					// isCancelled to know it must start a new task.
					try {
						cancel(true);
					} catch (Exception e2) {
						Log.d(TAG, "PopulateGalleryTask: imageLoaderThread canceled");
					}
				}
			}
			return null;
		}

		/**
		 * On the UI thread the page is tagged loaded, its image shown and its spinner hidden, then
		 * pages far from the current screen are released to limit memory.
		 */
		@Override
		protected void onProgressUpdate(Object... update) {
			((View) update[0]).setTag(true);
			ImageView currentImageView = (ImageView) update[1];
			ProgressBar currentProgressBar = (ProgressBar) update[2];
			currentImageView.setImageBitmap((Bitmap) update[3]);
			currentProgressBar.setVisibility(View.GONE);
			releaseDrawables();
		}

		/**
		 * Runs only with more than three pages, and keeps images only on the current page and its
		 * neighbours: at the first screen pages 3 and up are freed, at the last all but the last
		 * three, otherwise all but current-1 to current+1. With six pages at screen 3, pages 2 to
		 * 4 stay; freed pages get their spinner back and tag false so they reload when visited.
		 */
		private void releaseDrawables() {
			// release images that are not next to the current screen
			if (imageFlipper.getChildCount() > 3) {
				int currentScreen = imageFlipper.getCurrentScreen();
				if (currentScreen == 0) {
					for (int i = 3; i < imageFlipper.getChildCount(); i++) {
						RelativeLayout parentTmp = (RelativeLayout) imageFlipper
								.getChildAt(i);
						if (parentTmp != null
								&& (Boolean) parentTmp.getTag()) {
							ImageView imageView = (ImageView) ((FrameLayout) parentTmp
									.getChildAt(0)).getChildAt(0);
							ProgressBar progressBar = (ProgressBar) ((FrameLayout) parentTmp
									.getChildAt(0)).getChildAt(1);
							// Detaching the drawable's callback and clearing the ImageView drops
							// the view's references to the bitmap.
							imageView.getDrawable().setCallback(null);
							imageView.setImageDrawable(null);
							progressBar.setVisibility(View.VISIBLE);
							parentTmp.setTag(false);
						}
					}
				} else if (currentScreen == imageFlipper.getChildCount() - 1) {
					for (int i = imageFlipper.getChildCount() - 4; i >= 0; i--) {
						RelativeLayout parentTmp = (RelativeLayout) imageFlipper
								.getChildAt(i);
						if (parentTmp != null
								&& (Boolean) parentTmp.getTag()) {
							ImageView imageView = (ImageView) ((FrameLayout) parentTmp
									.getChildAt(0)).getChildAt(0);
							ProgressBar progressBar = (ProgressBar) ((FrameLayout) parentTmp
									.getChildAt(0)).getChildAt(1);
							imageView.getDrawable().setCallback(null);
							imageView.setImageDrawable(null);
							progressBar.setVisibility(View.VISIBLE);
							parentTmp.setTag(false);
						}
					}
				} else {
					for (int i = 0; i < imageFlipper.getChildCount(); i++) {
						if (i != currentScreen && i != (currentScreen - 1)
								&& i != (currentScreen + 1)) {
							RelativeLayout parentTmp = (RelativeLayout) imageFlipper
									.getChildAt(i);
							if (parentTmp != null
									&& (Boolean) parentTmp.getTag()) {
								ImageView imageView = (ImageView) ((FrameLayout) parentTmp
										.getChildAt(0)).getChildAt(0);
								ProgressBar progressBar = (ProgressBar) ((FrameLayout) parentTmp
										.getChildAt(0)).getChildAt(1);
								imageView.getDrawable().setCallback(null);
								imageView.setImageDrawable(null);
								progressBar.setVisibility(View.VISIBLE);
								parentTmp.setTag(false);
							}
						}
					}
				}
			}

		}
	}

	/** load tour details, populate html template for detailsWebView **/
	public class PopulateTourTemplateTask extends
			AsyncTask<Object, Object, Object> {

		private static final String starGrayPath = "file:///android_asset/star_gray.png";
		private static final String starDarkPath = "file:///android_asset/star_dark.png";

		/**
		 * Edge length in pixels for the preview image, decoded to an int at download time.
		 */
		private static final String previewSize = "120";
		private boolean alreadyCached;
		private File cacheDir;
		private String objectId;

		/**
		 * Each flag records whether any sub-block of block2, block3 or block4 was filled, so the
		 * enclosing block is parsed only then.
		 */
		private boolean shouldBlock4beParsed = false;
		private boolean shouldBlock3beParsed = false;
		private boolean shouldBlock2beParsed = false;

		/**
		 * Runs on the UI thread: prepares the cache directory, marks loading in progress and
		 * schedules the delayed progress dialog.
		 */
		@Override
		protected void onPreExecute() {
			// create caching directory if needed
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				cacheDir = new File(Environment.getExternalStorageDirectory(),
						"AlpRegio");

			} else {
				cacheDir = getCacheDir();
			}
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}

			ON_PROGRESS = true;
			maybeShowProgressDialog();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				objectId = (String) params[0];

				// Cache first: a stored copy is shown right away and a background thread refreshes
				// the store from the web for the next visit. Any exception here, such as no stored
				// copy, falls back to loading from the web.
				try {
					currentObjectData = api
							.receiveDetailedGsonFromInternalStorage(objectId);
					// update in background
					new Thread(new Runnable() {
						public void run() {
							ArrayList<DetailedTourOrPoi> wrapperList = api
									.receiveDetailedTourOrPoisFromWeb(objectId,
											thisCase);
							if (wrapperList.size() > 0) {
								DetailedTourOrPoi update = wrapperList.get(0);
								if (update != null) {
									api.cacheDetailedGsonToInternalStorage(objectId,
											0, update);
								}
							}
						}
					}).start();
					Log.d(TAG,
							"PopulateTourTemplateTask: recieved detailData from InternalStorage, updateThread started.");
				} catch (Exception e) {
					ArrayList<DetailedTourOrPoi> wrapperList = api
							.receiveDetailedTourOrPoisFromWeb(objectId,
									thisCase);
					if (wrapperList.size() > 0) {
						currentObjectData = wrapperList.get(0);
					}

					// no tour id => null result, leave!
					if (currentObjectData == null) {
						Log
								.d(TAG,
										"PopulateTourTemplateTask: recieved null -> currentObjectData is null -> cancel task");
						// Cancelling leads to onCancelled, which shows the connection error unless
						// the page is finishing.
						ON_PROGRESS = false;
						cancel(true);
						return null;
					}

					// A web result is stored in the background so the next visit takes the cache
					// path.
					new Thread(new Runnable() {
						public void run() {
							api.cacheDetailedGsonToInternalStorage(objectId,
									0, currentObjectData);
						}
					}).start();
					Log
							.d(TAG,
									"PopulateTourTemplateTask: recieved detailData from web");
				}

				// templateTmp is published as soon as it is filled and may show the placeholder;
				// templateEnd receives the same values and is finished with the downloaded image
				// if one is fetched.
				Template templateTmp = new Template(new InputStreamReader(
						getAssets().open("tourTemplate.html")));
				Template templateEnd = new Template(new InputStreamReader(
						getAssets().open("tourTemplate.html")));

				// mark already saved offline contents
				HashSet<String> saveOfflineSet = api.getSaveOfflineSet();
				// Ids in the save-offline set mark the object as saved, which adds a note under
				// the distance and hides the save button in the more tab.
				if (saveOfflineSet.contains(currentObjectData.getId())) {
					currentObjectData.setSavedOffline(true);
				}

				String title = currentObjectData.getTitle();
				if (title == null) {
					return null;
				}
				templateTmp.assign("title", title);
				templateEnd.assign("title", title);

				double tmpLatitude = currentObjectData.getLatitude();
				double tmpLongitude = currentObjectData.getLongitude();
				Location objLocation = null;
				if (tmpLatitude != 0 && tmpLongitude != 0) {
					objLocation = new Location("TOUR");
					objLocation.setLatitude(tmpLatitude);
					objLocation.setLongitude(tmpLongitude);
				}
				String description = GoogleMaps.getRoundedDistanceString(
						LocationManagement.CURRENT_LOCATION, objLocation);
				if (currentObjectData.isSavedOffline()) {
					description = description.concat("<br>Offline gespeichert");
				}
				templateTmp.assign("distance", description);
				templateEnd.assign("distance", description);

				String shortText = currentObjectData.getShortText();
				if (shortText == null) {
					shortText = "";
				}
				templateTmp.assign("shortText", shortText);
				templateEnd.assign("shortText", shortText);

				String id = currentObjectData.getImageid();
				if (id == null) {
					id = "";
				}
				String filename = "cached-" + id;

				// The preview image is cached- plus the image id inside cacheDir; a cached file is
				// used directly, otherwise the page starts with the tourdefault.png asset.
				if (new File(cacheDir, filename).exists()) {
					// file exists in cache
					alreadyCached = true;
				}
				if (alreadyCached) {
					templateTmp.assign("primaryImage", filename);
				} else {
					templateTmp.assign("primaryImage", "tourdefault.png");
				}
				templateTmp.parse("block1");

				// concatenate difficulty string to output
				int diffInt = currentObjectData.getDifficulty();
				String diff = null;
				// Difficulty above 2 is schwer, below 2 leicht, exactly 2 mittel; diff is always
				// set here, so the difficulty row and block2 are always rendered.
				if (diffInt > 2) {
					diff = "schwer";
				} else if (diffInt < 2) {
					diff = "leicht";
				} else {
					diff = "mittel";
				}
				if (diff != null) {
					shouldBlock2beParsed = true;
					templateTmp.assign("difficulty", diff);
					templateTmp.parse("block2.difficulty");
					templateEnd.assign("difficulty", diff);
					templateEnd.parse("block2.difficulty");
				}

				// get length
				double temp = currentObjectData.getLength();
				String tmpString = null;
				// Same length format as the profile, e.g. 12345 gives 12.3 km, but values that
				// round to 0 m, such as 0.4, are left out too.
				if (temp >= 1000) {
					temp = Math.round((temp / 100)) / 10.0;
					tmpString = Double.toString(temp) + " km";
				} else if (temp == 0) {
					tmpString = null;
				} else {
					temp = Math.round(temp);
					int tmpInt = (int) temp;
					if (tmpInt == 0) {
						tmpString = null;
					} else {
						tmpString = Integer.toString(tmpInt) + " m";
					}
				}
				if (tmpString != null) {
					shouldBlock2beParsed = true;
					diff = tmpString;
					templateTmp.assign("length", diff);
					templateTmp.parse("block2.length");
					templateEnd.assign("length", diff);
					templateEnd.parse("block2.length");
				}

				// calculate time
				int time = currentObjectData.getTime();
				// Same time format as the profile, e.g. 75 gives 1 Stunde 15 Minuten.
				int hours = time / 60;
				int minutes = time % 60;
				String hoursText, minutesText;
				if (hours == 0) {
					hoursText = "";
				} else if (hours == 1) {
					hoursText = Integer.toString(hours) + " Stunde ";
				} else {
					hoursText = Integer.toString(hours) + " Stunden ";
				}
				if (minutes == 0) {
					minutesText = "";
				} else {
					minutesText = Integer.toString(minutes) + " Minuten";
				}
				if (hoursText.equals("") && minutesText.equals("")) {
					tmpString = null;
				} else {
					tmpString = hoursText + minutesText;
				}
				if (tmpString != null) {
					shouldBlock2beParsed = true;
					diff = tmpString;
					templateTmp.assign("time", diff);
					templateTmp.parse("block2.time");
					templateEnd.assign("time", diff);
					templateEnd.parse("block2.time");
				}

				// get ascent and descent
				int ascentInt = currentObjectData.getAscent();
				int descentInt = currentObjectData.getDescent();
				String ascent = Integer.toString(ascentInt);
				String descent = Integer.toString(descentInt);
				if (ascentInt == 0 && descentInt == 0) {
					ascent = null;
					descent = null;
				}
				if (ascent != null && descent != null) {
					shouldBlock2beParsed = true;
					templateTmp.assign("ascent", ascent);
					templateTmp.assign("descent", descent);
					templateTmp.parse("block2.ascentAndDescent");
					templateEnd.assign("ascent", ascent);
					templateEnd.assign("descent", descent);
					templateEnd.parse("block2.ascentAndDescent");
				}

				// block2 is parsed after its sub-blocks, and only if one of them was filled.
				if (shouldBlock2beParsed) {
					templateTmp.parse("block2");
					templateEnd.parse("block2");
				}

				// getting condition
				int condition = currentObjectData.getCondition();
				String conditionStars;
				// Ratings are drawn as six star images: a condition of 4 gives four dark stars
				// followed by two gray ones, and 0 means no rating and hides the row.
				if(condition == 0) {
					conditionStars = null;
				} else {
					conditionStars = "";
					for (int i = 1; i <= 6; i++) {
						if (i <= condition) {
							conditionStars = conditionStars
									.concat("<img src=\"file:///android_asset/star_dark.png\" alt=\"\" />");
						} else {
							conditionStars = conditionStars
									.concat("<img src=\"file:///android_asset/star_gray.png\" alt=\"\" />");
						}
					}
				}
				if (conditionStars != null) {
					shouldBlock3beParsed = true;
					templateTmp.assign("conditionStars", conditionStars);
					templateTmp.parse("block3.condition");
					templateEnd.assign("conditionStars", conditionStars);
					templateEnd.parse("block3.condition");
				}

				// getting technique
				int technique = currentObjectData.getTechnique();
				// Technique, experience quality and landscape use the same six-star scheme, each
				// setting shouldBlock3beParsed when shown.
				String techniqueStars;
				if(technique == 0) {
					techniqueStars = null;
				} else {
					techniqueStars = "";
					for (int i = 1; i <= 6; i++) {
						if (i <= technique) {
							techniqueStars = techniqueStars
									.concat("<img src=\"file:///android_asset/star_dark.png\" alt=\"\" />");
						} else {
							techniqueStars = techniqueStars
									.concat("<img src=\"file:///android_asset/star_gray.png\" alt=\"\" />");
						}
					}
				}
				if (techniqueStars != null) {
					shouldBlock3beParsed = true;
					templateTmp.assign("techniqueStars", techniqueStars);
					templateTmp.parse("block3.technique");
					templateEnd.assign("techniqueStars", techniqueStars);
					templateEnd.parse("block3.technique");
				}

				// getting QualityOfExperience
				int qualityOfExperience = currentObjectData
						.getQualityOfExperience();
				String qualityOfExperienceStars;
				if(qualityOfExperience == 0) {
					qualityOfExperienceStars = null;
				} else {
					qualityOfExperienceStars = "";
					for (int i = 1; i <= 6; i++) {
						if (i <= qualityOfExperience) {
							qualityOfExperienceStars = qualityOfExperienceStars
									.concat("<img src=\"file:///android_asset/star_dark.png\" alt=\"\" />");
						} else {
							qualityOfExperienceStars = qualityOfExperienceStars
									.concat("<img src=\"file:///android_asset/star_gray.png\" alt=\"\" />");
						}
					}
				}
				if (qualityOfExperienceStars != null) {
					shouldBlock3beParsed = true;
					templateTmp.assign("qualityOfExperienceStars",
							qualityOfExperienceStars);
					templateTmp.parse("block3.qualityOfExperience");
					templateEnd.assign("qualityOfExperienceStars",
							qualityOfExperienceStars);
					templateEnd.parse("block3.qualityOfExperience");
				}

				// getting Landscape
				int landscape = currentObjectData.getLandscape();
				String landscapeStars;
				if(landscape == 0) {
					landscapeStars = null;
				} else {
					landscapeStars = "";
					for (int i = 1; i <= 6; i++) {
						if (i <= landscape) {
							landscapeStars = landscapeStars
									.concat("<img src=\"file:///android_asset/star_dark.png\" alt=\"\" />");
						} else {
							landscapeStars = landscapeStars
									.concat("<img src=\"file:///android_asset/star_gray.png\" alt=\"\" />");
						}
					}
				}
				if (landscapeStars != null) {
					shouldBlock3beParsed = true;
					templateTmp.assign("landscapeStars", landscapeStars);
					templateTmp.parse("block3.landscape");
					templateEnd.assign("landscapeStars", landscapeStars);
					templateEnd.parse("block3.landscape");
				}

				if (shouldBlock3beParsed) {
					templateTmp.parse("block3");
					templateEnd.parse("block3");
				}

				// getting there, parking and public transit
				String gettingThere = currentObjectData.getGettingThere();
				// Each text section is parsed only when its value is present, so absent sections
				// do not appear.
				if (gettingThere != null) {
					templateTmp.assign("gettingThere", gettingThere);
					templateTmp.parse("gettingThere");
					templateEnd.assign("gettingThere", gettingThere);
					templateEnd.parse("gettingThere");
				}
				String parking = currentObjectData.getParking();
				if (parking != null) {
					templateTmp.assign("parking", parking);
					templateTmp.parse("parking");
					templateEnd.assign("parking", parking);
					templateEnd.parse("parking");
				}
				String publicTransit = currentObjectData.getPublicTransit();
				if (publicTransit != null) {
					templateTmp.assign("publicTransit", publicTransit);
					templateTmp.parse("publicTransit");
					templateEnd.assign("publicTransit", publicTransit);
					templateEnd.parse("publicTransit");
				}

				// getting fourth block (props, exposition, riskpotential)
				String tmp = null;
				// Properties are joined as dash-prefixed lines separated by line breaks; an empty
				// but present list still yields an empty string and parses the block.
				Properties props = currentObjectData.getProperties();
				if (props != null) {
					ArrayList<Properties.Property> prop = props.getProperty();
					if (prop != null) {
						tmp = "";
						for (int i = 0; i < prop.size(); i++) {
							String toConcat = prop.get(i).getText();
							if (toConcat != null) {
								tmp = tmp.concat("- " + toConcat + "<br/>");
							}
						}
					}
				}
				if (tmp != null) {
					templateTmp.assign("properties", tmp);
					templateTmp.parse("properties");
					templateEnd.assign("properties", tmp);
					templateEnd.parse("properties");
				}
				tmp = null;

				Exposition expo = currentObjectData.getExposition();
				if (expo != null) {
					tmp = "";
					// Each exposition flag adds one image with the same absolute position, so
					// several directions are drawn on top of one another; NE and NO, EE and OO, SE
					// and SO each select the same image.
					if (expo.isNN()) {
						tmp = tmp
								.concat("<img src=\"file:///android_asset/exposition_star_NN.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
					}
					if (expo.isNE() || expo.isNO()) {
						tmp = tmp
								.concat("<img src=\"file:///android_asset/exposition_star_NO.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
					}
					if (expo.isNW()) {
						tmp = tmp
								.concat("<img src=\"file:///android_asset/exposition_star_NW.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
					}
					if (expo.isEE() || expo.isOO()) {
						tmp = tmp
								.concat("<img src=\"file:///android_asset/exposition_star_OO.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
					}
					if (expo.isSE() || expo.isSO()) {
						tmp = tmp
								.concat("<img src=\"file:///android_asset/exposition_star_SO.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
					}
					if (expo.isSS()) {
						tmp = tmp
								.concat("<img src=\"file:///android_asset/exposition_star_SS.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
					}
					if (expo.isSW()) {
						tmp = tmp
								.concat("<img src=\"file:///android_asset/exposition_star_SW.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
					}
					if (expo.isWW()) {
						tmp = tmp
								.concat("<img src=\"file:///android_asset/exposition_star_WW.gif\" style=\"margin-top:5px;position:absolute;left:50;\" alt=\"\" />");
					}
				}
				if (tmp != null) {
					shouldBlock4beParsed = true;
					templateTmp.assign("exposition", tmp);
					templateTmp.parse("block4.exposition");
					templateEnd.assign("exposition", tmp);
					templateEnd.parse("block4.exposition");
				}
				tmp = null;

				RiskPotential riskPotential = currentObjectData
						.getRiskPotential();
				if (riskPotential != null) {
					// The risk potential key is shown as it stands in the riskPotential row.
					tmp = riskPotential.getKey();
				}
				if (tmp != null) {
					shouldBlock4beParsed = true;
					templateTmp.assign("riskPotentialNumber", tmp);
					templateTmp.parse("block4.riskPotential");
					templateEnd.assign("riskPotentialNumber", tmp);
					templateEnd.parse("block4.riskPotential");
				}

				if (shouldBlock4beParsed) {
					templateTmp.parse("block4");
					templateEnd.parse("block4");
				}

				String longText = currentObjectData.getLongText();
				if (longText != null) {
					templateTmp.assign("longText", longText);
					templateTmp.parse("longText");
					templateEnd.assign("longText", longText);
					templateEnd.parse("longText");
				}
				String directions = currentObjectData.getDirections();
				if (directions != null) {
					templateTmp.assign("directions", directions);
					templateTmp.parse("directions");
					templateEnd.assign("directions", directions);
					templateEnd.parse("directions");
				}
				String tip = currentObjectData.getTip();
				if (tip != null) {
					templateTmp.assign("tip", tip);
					templateTmp.parse("tip");
					templateEnd.assign("tip", tip);
					templateEnd.parse("tip");
				}
				String equipment = currentObjectData.getEquipment();
				if (equipment != null) {
					templateTmp.assign("equipment", equipment);
					templateTmp.parse("equipment");
					templateEnd.assign("equipment", equipment);
					templateEnd.parse("equipment");
				}
				String safetyGuidelines = currentObjectData
						.getSafetyGuidelines();
				if (safetyGuidelines != null) {
					templateTmp.assign("safetyGuidelines", safetyGuidelines);
					templateTmp.parse("safetyGuidelines");
					templateEnd.assign("safetyGuidelines", safetyGuidelines);
					templateEnd.parse("safetyGuidelines");
				}
				String additionalInformation = currentObjectData
						.getAdditionalInformation();
				if (additionalInformation != null) {
					templateTmp.assign("additionalInformation",
							additionalInformation);
					templateTmp.parse("additionalInformation");
					templateEnd.assign("additionalInformation",
							additionalInformation);
					templateEnd.parse("additionalInformation");
				}

				String author = currentObjectData.getAuthor();
				if (author != null) {
					templateTmp.assign("author", author);
					templateTmp.parse("author");
					templateEnd.assign("author", author);
					templateEnd.parse("author");
				}

				Source source = currentObjectData.getSource();
				if (source != null) {
					String name = source.getName();
					if (name == null) {
						name = "";
					}
					String sourceUrl = source.getUrl();
					if (sourceUrl == null) {
						sourceUrl = "";
					}
					templateTmp.assign("name", name);
					templateTmp.assign("url", sourceUrl);
					templateTmp.parse("source");
					templateEnd.assign("name", name);
					templateEnd.assign("url", sourceUrl);
					templateEnd.parse("source");
				}

				// last modified date, reformatted to dd.mm.yyyy
				tmp = null;
				Meta meta = currentObjectData.getMeta();
				if (meta != null) {
					Meta.Date date = meta.getDate();
					if (date != null) {
						tmp = date.getLastModified();
						if (tmp != null) {
							// Takes a timestamp that begins with year, month and day: characters
							// 8-9 give the day, 5-6 the month and 0-3 the year.
							tmp = tmp.substring(8, 10) + "."
									+ tmp.substring(5, 7) + "."
									+ tmp.substring(0, 4);
						}
					}
				}

				if (tmp != null) {
					templateTmp.assign("lastModified", tmp);
					templateTmp.parse("lastModified");
					templateEnd.assign("lastModified", tmp);
					templateEnd.parse("lastModified");
				}

				// gain some space at the end for button and player
				if (AppProperties.includeAudioGuide()
						&& currentObjectData.getAudio() != null) {
					templateTmp.parse("extraSpace");
					templateEnd.parse("extraSpace");
				}

				// register local service for audio guide
				if (AppProperties.includeAudioGuide()) {
					// With the audio guide enabled the tour's multimedia POIs are gathered first,
					// then LocalService is bound with BIND_AUTO_CREATE; the connector starts the
					// proximity alerts once connected.
					ArrayList<DetailedTourOrPoi> mmPois = getAndCacheMultimediaPois();
					localServiceConnector = new LocalServiceConnector(mmPois,
							thisCase, topicUrl);
					Intent intent = new Intent(DetailsTabActivity.this,
							LocalService.class);
					bindService(intent, localServiceConnector,
							BIND_AUTO_CREATE);
				}

				// publish temporary html file which points to default image
				publishProgress(templateTmp);

				// if we already have the image stop here
				if (alreadyCached || isCancelled()) {
					return null;
				}

				// get bitmap from web and save it to cache
				id = currentObjectData.getImageid();
				if (id != null) {
					// The preview is fetched at 120 by 120 pixels; on success templateEnd points
					// at the cached file and becomes the result reloaded in onPostExecute.
					Bitmap image = api.receiveBitmapWithIdFromWeb_safe(id, Integer
							.decode(previewSize), Integer.decode(previewSize),
							false);
					if (image != null) {
						api.cacheDrawableOrBitmap(image, id, false);
						templateEnd.assign("primaryImage", filename);
						templateEnd.parse("block1");
						return templateEnd;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... update) {
			// Skipped after cancellation; otherwise sets tab visibility from the loaded data, ends
			// the progress state and loads the page with the base URL matching where its image
			// lives.
			if (!isCancelled()) {
				// organize tab visibility (depending on multimedia info)
				organizeTabs();
				ON_PROGRESS = false;
				if (MyDialog != null && MyDialog.isShowing()) {
					MyDialog.dismiss();
				}
				if (alreadyCached) {
					detailsWebView.loadDataWithBaseURL("file:///" + cacheDir
							+ File.separator, ((Template) update[0]).out(),
							"text/html", "utf-8", "");
				} else {
					detailsWebView.loadDataWithBaseURL("file:///android_asset/",
							((Template) update[0]).out(), "text/html", "utf-8",
							"");
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			ON_PROGRESS = false;
			if (MyDialog != null && MyDialog.isShowing()) {
				MyDialog.dismiss();
			}
			// A cancelled task ends here through onCancelled: the data is cleared and a
			// non-cancelable error dialog closes the page on Ok.
			if (isCancelled()) {
				currentObjectData = null;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DetailsTabActivity.this);
				builder
						.setTitle("Verbindungsfehler")
						.setMessage(
								"Die Daten konnten nicht geladen werden, bitte überprüfen Sie Ihre Internetverbindung.")
						.setCancelable(false).setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										finish();
									}
								});
				final AlertDialog alert = builder.create();
				alert.show();
			} else {
				if (result != null) {
					// reload the webview using the cached tour image
					detailsWebView.clearCache(false);
					Template tmpTemplate = (Template) result;
					detailsWebView.loadDataWithBaseURL("file:///" + cacheDir
							+ File.separator, tmpTemplate.out(), "text/html",
							"utf-8", "");
				}

				// populate audio guide stuff
				if (AppProperties.includeAudioGuide()
						&& currentObjectData.getAudio() != null) {
					// The player view appears only for objects with audio; its buttons route to
					// onClick, and a drag on the seek bar seeks the player while every progress
					// change updates the time label.
					mediaPlayerView = (MediaPlayerView) findViewById(R.id.detailsMediaPlayer);
					mediaPlayerView.setVisibility(View.VISIBLE);
					mediaPlayerView
							.getBwdButton()
							.setOnClickListener(DetailsTabActivity.this);
					mediaPlayerView
					.getPlayButton()
					.setOnClickListener(DetailsTabActivity.this);
					mediaPlayerView
							.getFwdButton()
							.setOnClickListener(DetailsTabActivity.this);
					mediaPlayerView.getSeekBar().setOnSeekBarChangeListener(
							new SeekBar.OnSeekBarChangeListener() {
								public void onStartTrackingTouch(SeekBar arg0) {
								}

								public void onStopTrackingTouch(SeekBar arg0) {
								}

								public void onProgressChanged(SeekBar bar,
										int progress, boolean fromUser) {
									if (fromUser) {
										mediaPlayer.seekTo(progress);
									}
									mediaPlayerView
											.getProgressTextView()
											.setText(
													MediaPlayerView
															.millisToMinuteString(progress));
								}
							});
					try {
						// The audio name is URL-encoded and plus signs are turned into %20, so a
						// name with a space such as a b.mp3 becomes a%20b.mp3 before the file
						// lookup.
						String audioFile = URLEncoder.encode(currentObjectData
								.getAudio(), "utf-8");
						audioFile = audioFile.replace("+", "%20");
						prepareMediaPlayer(audioFile);
					} catch (Exception e) {
						showMissingAudioFileDialog(currentObjectData.getAudio());
					}
				}
			}
			// populate the current tab if it is not the details tab
			if (!tabhostDetails.getCurrentTabTag().equals("details")) {
				// The user may have switched tabs while loading; onTabChanged did nothing without
				// data then, so it is re-run for the current tab now.
				onTabChanged(tabhostDetails.getCurrentTabTag());
			}

		}

		// a cancelled task gets no onPostExecute, so its error dialog for missing data shows from
		// here; not while the page closes (onDestroy cancels too)
		@Override
		protected void onCancelled() {
			if (!isFinishing()) {
				onPostExecute(null);
			}
		}

		/** organize tab visibility regarding to existing images and elevation
		 * profile information **/
		private void organizeTabs() {
			// The images tab (2) and profile tab (3) show only when the data has images or an
			// elevation profile.
			if (currentObjectData.getImages() != null) {
				tabhostDetails.getTabWidget().getChildAt(2)
						.setVisibility(View.VISIBLE);
			} else {
				tabhostDetails.getTabWidget().getChildAt(2)
						.setVisibility(View.GONE);
			}
			if (currentObjectData.getElevationProfile() != null) {
				tabhostDetails.getTabWidget().getChildAt(3)
						.setVisibility(View.VISIBLE);
			} else {
				tabhostDetails.getTabWidget().getChildAt(3)
						.setVisibility(View.GONE);
			}
			tabhostDetails.getTabWidget().invalidate();
		}

		/**
		 * get and cache all multimedia POIs of a tour 
		 */
		private ArrayList<DetailedTourOrPoi> getAndCacheMultimediaPois() {
			// Returns null when the tour has no POI list. Ids with a stored copy go to the update
			// list and that copy is kept if it has audio; ids without one are fetched in a single
			// comma-separated request, so ids a, b, c with only b stored load a,c and update b.
			Pois pois = currentObjectData.getPois();
			if (pois == null) {
				return null;
			}
			ArrayList<Pois.Poi> poi = pois.getPoi();
			if (poi == null) {
				return null;
			}
			StringBuffer bufferLoad = new StringBuffer();
			StringBuffer bufferUpdate = new StringBuffer();
			ArrayList<DetailedTourOrPoi> elements;
			ArrayList<DetailedTourOrPoi> cacheElements = new ArrayList<DetailedTourOrPoi>();
			for (int i = 0; i < poi.size(); i++) {
				Pois.Poi tmp = poi.get(i);
				if (tmp == null) {
					continue;
				}
				String id = tmp.getId();
				if (id == null) {
					continue;
				}
				try {
					DetailedTourOrPoi inCache;
					inCache = api.receiveDetailedGsonFromInternalStorage(id);
					if (inCache.getAudio() != null) {
						cacheElements.add(inCache);
					}
					bufferUpdate.append(id);
					bufferUpdate.append(",");
				} catch (Exception e) {
					bufferLoad.append(id);
					bufferLoad.append(",");
				}
			}

			// The trailing comma is cut off before the request.
			String listToLoad = bufferLoad.toString();
			if (listToLoad.endsWith(",")) {
				listToLoad = listToLoad.substring(0, listToLoad.length() - 1);
			}
			// fetch POI gsons from web
			elements = api.receiveDetailedTourOrPoisFromWeb(
					listToLoad, thisCase);
			if (elements == null || elements.size() == 0) {
				elements = new ArrayList<DetailedTourOrPoi>();
			}
			// Every fetched POI is cached, and those without audio are collected and then removed,
			// so the result holds only POIs with audio, fetched ones first and stored ones after.
			HashSet<DetailedTourOrPoi> toRemove = new HashSet<DetailedTourOrPoi>();
			Iterator<DetailedTourOrPoi> iter = elements.iterator();
			while (iter.hasNext()) {
				DetailedTourOrPoi element = iter.next();
				// remove POIs without audio info
				if (element == null || element.getAudio() == null) {
					toRemove.add(element);
				}
				// cache complete POI to file
				api.cacheDetailedGsonToInternalStorage(element.getId(), 0, element);
			}
			// clean list from non multimedia POIs
			elements.removeAll(toRemove);
			elements.addAll(cacheElements);

			// update cached POIs in background
			String updateString = bufferUpdate.toString();
			if (updateString.endsWith(",")) {
				updateString = updateString.substring(0,
						updateString.length() - 1);
			}
			final String s = updateString;
			// Stored POIs are refreshed from the web in a background thread so the page is not
			// delayed.
			new Thread(new Runnable() {
				public void run() {
					ArrayList<DetailedTourOrPoi> updateElements;
					updateElements = api.receiveDetailedTourOrPoisFromWeb(s, thisCase);
					api.cacheDetailedGsonsToInternalStorage(updateElements, 0);
				}
			}).start();
			return elements;
		}
	}

	/** load poi details, populate html template for detailsWebView **/
	public class PopulatePOITemplateTask extends
			AsyncTask<Object, Object, Object> {

		/**
		 * Phone icon entity placed before the shown phone number; with the space after it the
		 * prefix is eight characters long, which the fax handling below relies on.
		 */
		private static final String utf8phoneIcon = "&#x260E";
		private static final String previewSize = "120";
		private File cacheDir;
		private boolean alreadyCached = false;
		private String objectId;

		@Override
		protected void onPreExecute() {
			// create caching directory if needed
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				cacheDir = new File(Environment.getExternalStorageDirectory(),
						"AlpRegio");

			} else {
				cacheDir = getCacheDir();
			}
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}

			ON_PROGRESS = true;
			maybeShowProgressDialog();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				objectId = (String) params[0];

				// Same cache-first loading as the tour task: a stored copy plus a background
				// refresh, or a web load that cancels the task when nothing comes back.
				try {
					currentObjectData = api
							.receiveDetailedGsonFromInternalStorage(objectId);
					// update in background
					new Thread(new Runnable() {
						public void run() {
							ArrayList<DetailedTourOrPoi> wrapperList = api
									.receiveDetailedTourOrPoisFromWeb(objectId,
											thisCase);
							if (wrapperList.size() > 0) {
								DetailedTourOrPoi update = wrapperList.get(0);
								if (update != null) {
									api.cacheDetailedGsonToInternalStorage(objectId,
											0, update);
								}
							}
						}
					}).start();
					Log.d(TAG,
							"PopulatePOITemplateTask: got detailData from InternalStorage, updateThread started.");
				} catch (Exception e) {
					ArrayList<DetailedTourOrPoi> wrapperList = api
							.receiveDetailedTourOrPoisFromWeb(objectId,
									thisCase);
					if (wrapperList.size() > 0) {
						currentObjectData = wrapperList.get(0);
					}

					// no poi id => null result, leave
					if (currentObjectData == null) {
						Log
								.d(TAG,
										"PopulatePOITemplateTask: recieved null -> currentObjectData is null -> cancel Task");
						ON_PROGRESS = false;
						cancel(true);
						return null;
					}
					Log
							.d(TAG,
									"PopulatePOITemplateTask: recieved detailData from web");
					new Thread(new Runnable() {
						public void run() {
							// cache poi gson to storage
							api.cacheDetailedGsonToInternalStorage(objectId,
									0, currentObjectData);
						}
					}).start();
				}

				Template templateTmp = new Template(new InputStreamReader(
						getAssets().open("poiTemplate.html")));
				Template templateEnd = new Template(new InputStreamReader(
						getAssets().open("poiTemplate.html")));

				// mark already saved offline contents
				HashSet<String> saveOfflineSet = api.getSaveOfflineSet();
				if (saveOfflineSet.contains(currentObjectData.getId())) {
					currentObjectData.setSavedOffline(true);
				}
				String title = currentObjectData.getTitle();
				if (title == null) {
					return null;
				}
				templateTmp.assign("title", title);
				templateEnd.assign("title", title);

				double tmpLatitude = currentObjectData.getLatitude();
				double tmpLongitude = currentObjectData.getLongitude();
				Location objLocation = null;
				if (tmpLatitude != 0 && tmpLongitude != 0) {
					objLocation = new Location("POI");
					objLocation.setLatitude(tmpLatitude);
					objLocation.setLongitude(tmpLongitude);
				}
				String description = GoogleMaps.getRoundedDistanceString(
						LocationManagement.CURRENT_LOCATION, objLocation);
				if (currentObjectData.isSavedOffline()) {
					description = description.concat("<br>Offline gespeichert");
				}
				templateTmp.assign("distance", description);
				templateEnd.assign("distance", description);

				String id = currentObjectData.getImageid();
				if (id == null) {
					id = "";
				}
				String tmp = "cached-" + id;

				// The POI placeholder is poidefault.png instead of the tour's.
				if (new File(cacheDir, tmp).exists()) {
					// file exists in cache
					alreadyCached = true;
				}
				if (alreadyCached) {
					templateTmp.assign("primaryImage", tmp);
				} else {
					templateTmp.assign("primaryImage", "poidefault.png");
				}
				templateTmp.parse("block1");

				// get address info
				Address address = currentObjectData.getAddress();
				// Street with house number and zip code with town form two lines; block2 shows
				// when any part is non-empty, and the house number is used only with a street.
				if (address != null) {
					String street = address.getStreet();
					if (street == null) {
						street = "";
					}
					String houseNumber = "";
					if (!street.equals("")) {
						houseNumber = address.getHousenumber();
						if (houseNumber == null) {
							houseNumber = "";
						}
					}
					String zipCode = address.getZipcode();
					if (zipCode == null) {
						zipCode = "";
					}
					String town = address.getTown();
					if (town == null) {
						town = "";
					}
					templateTmp.assign("street", street + " " + houseNumber);
					templateEnd.assign("street", street + " " + houseNumber);
					templateTmp.assign("town", zipCode + " " + town);
					templateEnd.assign("town", zipCode + " " + town);

					if (!street.equals("") || !houseNumber.equals("")
							|| !zipCode.equals("") || !town.equals("")) {
						templateTmp.parse("block2");
						templateEnd.parse("block2");
					}
				}

				// get phone and fax info
				StringBuffer phoneBuffer = new StringBuffer("");
				String phone = currentObjectData.getPhone();
				if (phone != null && !phone.equals("/")) {
					for (int i = 0; i < phone.length(); i++) {
						if (phone.charAt(i) == '+') {
							phoneBuffer.append("00");
						}
						if (Character.isDigit(phone.charAt(i))) {
							phoneBuffer.append(phone.charAt(i));
						}
					}
					phone = utf8phoneIcon + " " + phone;
				} else {
					phone = "";
				}
				templateTmp.assign("phone", phone);
				templateEnd.assign("phone", phone);
				templateTmp.assign("phoneLink", phoneBuffer.toString());
				templateEnd.assign("phoneLink", phoneBuffer.toString());

				String fax = currentObjectData.getFax();
				if (fax != null && !fax.equals("/")) {
					// a fax starting with "/" shares the area code of the phone,
					// skipping the prefixed phone icon
					if (phone != null && fax.startsWith("/")
							&& phone.contains("/")) {
						// phone already starts with the eight-character icon prefix, so the area
						// part is taken from index 8 up to the slash: a shown phone 0123/45 and a
						// fax /67 give Fax: 0123/67.
						fax = phone.substring(8, phone.indexOf('/')) + fax;
					}
					fax = "Fax: " + fax;
				} else {
					fax = "";
				}
				templateTmp.assign("fax", fax);
				templateEnd.assign("fax", fax);

				// block3 shows when either phone or fax text is present.
				if (!phone.equals("") || !fax.equals("")) {
					templateTmp.parse("block3");
					templateEnd.parse("block3");
				}

				// get email and homepage info
				String email = currentObjectData.getEmail();
				if (email == null) {
					email = "";
				}
				templateTmp.assign("email", email);
				templateEnd.assign("email", email);

				String homepage = currentObjectData.getHomepage();
				if (homepage != null) {
					// A homepage with no http or https scheme anywhere in it gets the http scheme
					// prepended so the link opens.
					if (!homepage.contains("http://") && !homepage.contains("https://")) {
						homepage = "http://" + homepage;
					}
				} else {
					homepage = "";
				}
				templateTmp.assign("homepage", homepage);
				templateEnd.assign("homepage", homepage);

				// block4 shows when either e-mail or homepage is present; both are passed as empty
				// strings otherwise.
				if (!email.equals("") || !homepage.equals("")) {
					templateTmp.parse("block4");
					templateEnd.parse("block4");
				}

				// get long text
				String longText = currentObjectData.getLongText();
				// Long text and source fill block5 and block6 only when present.
				if (longText != null) {
					templateTmp.assign("description", longText);
					templateEnd.assign("description", longText);
					templateTmp.parse("block5");
					templateEnd.parse("block5");
				}

				Source source = currentObjectData.getSource();
				if (source != null) {
					String sourceName = source.getName();
					if (sourceName == null) {
						sourceName = "";
					}
					String link = source.getUrl();
					if (link == null) {
						link = "";
					}
					templateTmp.assign("source", sourceName);
					templateEnd.assign("source", sourceName);
					templateTmp.assign("sourceLink", link);
					templateEnd.assign("sourceLink", link);
					templateTmp.parse("block6");
					templateEnd.parse("block6");
				}

				// gain some space at the end for button and player
				if (AppProperties.includeAudioGuide()
						&& currentObjectData.getAudio() != null) {
					templateTmp.parse("extraSpace");
					templateEnd.parse("extraSpace");
				}

				// publish temporary html file which points to default image
				publishProgress(templateTmp);

				// if we already have the image stop here
				if (alreadyCached || isCancelled()) {
					return null;
				}

				// get bitmap from web and save it to cache
				id = currentObjectData.getImageid();
				if (id != null) {
					Bitmap image = api.receiveBitmapWithIdFromWeb_safe(id, Integer
							.decode(previewSize), Integer.decode(previewSize),
							false);
					if (image != null) {
						api.cacheDrawableOrBitmap(image, id, false);
						templateEnd.assign("primaryImage", tmp);
						templateEnd.parse("block1");
						return templateEnd;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... update) {
			if (!isCancelled()) {
				// organize tab visibility (depending on multimedia info)
				organizeTabs();
				ON_PROGRESS = false;
				if (MyDialog != null && MyDialog.isShowing()) {
					MyDialog.dismiss();
				}
				if (alreadyCached) {
					detailsWebView.loadDataWithBaseURL("file:///" + cacheDir
							+ File.separator, ((Template) update[0]).out(),
							"text/html", "utf-8", "");
				} else {
					detailsWebView.loadDataWithBaseURL("file:///android_asset/",
							((Template) update[0]).out(), "text/html", "utf-8",
							"");
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			ON_PROGRESS = false;
			if (MyDialog != null && MyDialog.isShowing()) {
				MyDialog.dismiss();
			}
			if (isCancelled()) {
				currentObjectData = null;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DetailsTabActivity.this);
				builder
						.setTitle("Verbindungsfehler")
						.setMessage(
								"Die Daten konnten nicht geladen werden, bitte überprüfen Sie Ihre Internetverbindung.")
						.setCancelable(false).setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										finish();
									}
								});
				final AlertDialog alert = builder.create();
				alert.show();
			} else {
				if (result != null) {
					// reload the webview using the cached image
					detailsWebView.clearCache(false);
					Template tmpTemplate = (Template) result;
					detailsWebView.loadDataWithBaseURL("file:///" + cacheDir
							+ File.separator, tmpTemplate.out(), "text/html",
							"utf-8", "");
				}
				// populate audio guide stuff
				if (AppProperties.includeAudioGuide()
						&& currentObjectData.getAudio() != null) {
					mediaPlayerView = (MediaPlayerView) findViewById(R.id.detailsMediaPlayer);
					mediaPlayerView.setVisibility(View.VISIBLE);
					mediaPlayerView
							.getBwdButton()
							.setOnClickListener(DetailsTabActivity.this);
					mediaPlayerView
					.getPlayButton()
					.setOnClickListener(DetailsTabActivity.this);
					mediaPlayerView
							.getFwdButton()
							.setOnClickListener(DetailsTabActivity.this);
					mediaPlayerView.getSeekBar().setOnSeekBarChangeListener(
							new SeekBar.OnSeekBarChangeListener() {
								public void onStartTrackingTouch(SeekBar arg0) {
								}

								public void onStopTrackingTouch(SeekBar arg0) {
								}

								public void onProgressChanged(SeekBar bar,
										int progress, boolean fromUser) {
									if (fromUser) {
										mediaPlayer.seekTo(progress);
									}
									mediaPlayerView
											.getProgressTextView()
											.setText(
													MediaPlayerView
															.millisToMinuteString(progress));
								}
							});
					try {
						String audioFile = URLEncoder.encode(currentObjectData
								.getAudio(), "UTF-8");
						audioFile = audioFile.replace("+", "%20");
						prepareMediaPlayer(audioFile);
					} catch (Exception e) {
						showMissingAudioFileDialog(currentObjectData.getAudio());
					}
				}
			}
			// populate the current tab if it is not the details tab
			if (!tabhostDetails.getCurrentTabTag().equals("details")) {
				onTabChanged(tabhostDetails.getCurrentTabTag());
			}
		}

		// a cancelled task gets no onPostExecute, so its error dialog for missing data shows from
		// here; not while the page closes (onDestroy cancels too)
		@Override
		protected void onCancelled() {
			if (!isFinishing()) {
				onPostExecute(null);
			}
		}

		/** organize tab visibility regarding to existing images **/
		private void organizeTabs() {
			// POIs have no profile tab to manage, only the images tab at index 2.
			if (currentObjectData.getImages() != null) {
				tabhostDetails.getTabWidget().getChildAt(2)
						.setVisibility(View.VISIBLE);
			} else {
				tabhostDetails.getTabWidget().getChildAt(2)
						.setVisibility(View.GONE);
			}
			tabhostDetails.getTabWidget().invalidate();
		}
	}
}
