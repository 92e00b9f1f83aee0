/*
 * Shows the app's main menu as a list built from the navigation-items resource array. When the
 * splash resource flag is set and there is no saved state, it first shows a splash screen for a
 * configured time. Initialization then chooses the season's map, fills the list and the
 * label-to-URI and submenu maps, and handles the audio download offer. That offer is a
 * notification on first launch, a dialog on later launches, or a dialog from a notification
 * intent. Clicks on the list open the mapped URI or a submenu activity. A background UpdateTask
 * refreshes cached trees and can insert the "Top Tipps" entry afterwards.
 */
package de.mirorix.alpregio.BadHindelang;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import de.mirorix.saveoffline.DownloadFileTask;
import de.mirorix.utils.DefaultListAdapter;
import de.mirorix.utils.NavigationItemsHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

public class MainActivity extends Activity implements AdapterView.OnItemClickListener{
	private final static String TAG = "MainActivity";
	
	private ListView hauptliste;
	private ViewSwitcher moreSwitcher;
	private WebView moreWebView;
	private AlertDialog downloadFilesDialog;	

	private DownloadFileTask downloadFileTask;
	/**
	 * Maps a main-list label to its decoded URI; onItemClick looks labels up here first.
	 */
	private HashMap<String, String> menuUris;
	/**
	 * Maps a submenu label to its flat array of alternating sub-label and decoded URI entries,
	 * passed unchanged to SubMenuListActivity.
	 */
	private HashMap<String, String[]> submenus;
	
	@SuppressWarnings("rawtypes")
	private DefaultListAdapter adapterMainMenu;
	/**
	 * Backing list of the adapter; any change to it must be followed by notifyDataSetChanged on
	 * the UI thread.
	 */
	private Vector<String> vecMainMenu;
	private Resources resources;
	/**
	 * Set during menu parsing when a top-tips entry is configured; the entry is only shown once
	 * saved top-tip ids exist or UpdateTask reports new ones.
	 */
	private boolean topTippsNeeded = false;
	private boolean includeOfflineSettings = false;
	/**
	 * Index where "Top Tipps" is inserted into vecMainMenu, both at startup and from
	 * UpdateTask.onProgressUpdate.
	 */
	private int topTippsMenuPosition;

	private static final int MENU_MORE = Menu.FIRST;
	private static final int MENU_OFFLINE_SETTINGS = Menu.FIRST + 1;
	/**
	 * The click handler of the "Mehr" dialog compares labels against these strings, so changing a
	 * text here changes which branch runs.
	 */
	private final CharSequence[] MENU_MORE_ITEMS = {"Impressum","Anmerkungen"};

	private OAApi api;

    /**
     * True from the start of the splash until initializeApp has finished.
     */
    private boolean ON_SPLASHSCREEN = false; 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		resources = getResources();
		boolean splashScreen = resources.getBoolean(R.bool.splash_screen);
		
		// A saved state means the activity is being recreated, for example after rotation, so the
		// splash is shown only on a fresh start.
		if(splashScreen && savedInstanceState == null) {
            // splash screen is enabled in the resources, show the splash screen
            ON_SPLASHSCREEN = true; 
            // show the splash screen layout
            setContentView(R.layout.splash);
            // lock screen to allow short display of splash screen
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // get duration defined in the resources to display the splash screen
            final long splashTime = resources.getInteger(R.integer.splash_time);
            // start a new thread in the background which will sleep for the requests time
            Thread splash = new Thread(new Runnable() {
                public void run() {
                    try {
                        // sleep the defined time
                        Thread.sleep(splashTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // if activity is not being closed (a lost focus, e.g. the notification
                    // shade, does not stop the start)
					if(!isFinishing()) {
						// The runnable calls setContentView and touches views, so it must run on
						// the UI thread rather than on this sleeping thread.
						runOnUiThread(initializeApp);
					}
                }
            });
            splash.start();
        } else {
            // Without the splash, initialization runs synchronously inside onCreate.
            initializeApp.run();
 
        }
    }

	private Runnable initializeApp = new Runnable() {
		@Override
		public void run() {
			// api is null until this point, which is why onResume checks it before use.
			api = OAApi.instance(MainActivity.this);
			
			setContentView(R.layout.main);

			AppProperties.init();

			if(AppProperties.includeRegionFilter()) {
				api.preLoadRegionTree();
			}
			
			/**Bestimmen ob Sommer- oder Winterkarte zu laden ist.
			 * Ist es nun nach dem 14.November? Wenn Ja -> dann Winterkarte.
			 * Ist es nun nach dem 1.April und vor dem 14.November? Wenn Ja -> dann Sommerkarte.		 */
			try{
				if(AppProperties.includeOAWinterMap()){ //Nur wenn es auch in der AppProperties.java so konfiguriert ist.
					Calendar calendar = Calendar.getInstance();
				    int month = calendar.get(Calendar.MONTH) + 1;
				    // Calendar months are zero-based, hence the +1; for example 14 November gives
				    // month 11 and day 14 and stays summer, 15 November gives winter, and 31 March
				    // (month 3) gives winter.
				    int day = calendar.get(Calendar.DATE);
				    //Sommerkarte
				    if ((month >= 4 && month <= 10) || (month == 11 && day <= 14)) {
				    	MapsGroup.CURRENT_MAP = MapsGroup.MAP_OUTDOORACTIVE_SUMMER;
				    } else {// Winterkarte
				    	MapsGroup.CURRENT_MAP = MapsGroup.MAP_OUTDOORACTIVE_WINTER;
				    }
				} else {
					// Sommerkarte
					MapsGroup.CURRENT_MAP = MapsGroup.MAP_OUTDOORACTIVE_SUMMER;
				}
			} catch(Exception e){
				e.printStackTrace();			
				//im Zweifelsfall Sommerkarte:
				MapsGroup.CURRENT_MAP = MapsGroup.MAP_OUTDOORACTIVE_SUMMER;
			}
			
			moreSwitcher = (ViewSwitcher)findViewById(R.id.ImpressumSwitcher);
			hauptliste = (ListView) findViewById(R.id.hauptliste);
			moreWebView = (WebView) findViewById(R.id.impressum);

			moreSwitcher.setInAnimation(AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_in));
			moreSwitcher.setOutAnimation(AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_out));

			vecMainMenu = new Vector<String>();
			adapterMainMenu = new DefaultListAdapter(MainActivity.this, vecMainMenu);
			hauptliste.setAdapter(adapterMainMenu);
			hauptliste.setOnItemClickListener(MainActivity.this);

			submenus = new HashMap<String, String[]>();
			menuUris = new HashMap<String, String>();

			// The array holds pairs: an even index is the label and the next index is its
			// URL-encoded URI.
			String[] addNavItems = resources.getStringArray(R.array.navigationItems);

			//filter menu entries that can be handled
			for(int i = 0; i < addNavItems.length; i += 2) {
				try {
					String uri = URLDecoder.decode(addNavItems[i + 1], "utf-8");

					//offline settings go to the options menu instead of the list
					if(uri.equals("menu://offlineSettings")) {
						includeOfflineSettings = true;
					}
					
					//check for submenu
					else if(uri.startsWith("submenu://")) {
						int subItemCount = Integer.parseInt(uri.substring("submenu://".length())) * 2;
						String[] subItems = new String[subItemCount];
						boolean submenuWithValidItem = false;

						for(int j = 0; j < subItemCount; j++) {
							subItems[j] = URLDecoder.decode(addNavItems[i + 2 + j], "utf-8");
							// Only odd positions hold URIs; once one handleable URI is found the
							// check stops, but decoding continues for every entry.
							if(j % 2 == 1 && !submenuWithValidItem) {
								submenuWithValidItem = NavigationItemsHelper.canHandleUri(subItems[j]);
							}
						}

						//only add submenu if it contains items
						if(submenuWithValidItem) {
							vecMainMenu.add(addNavItems[i]);
							submenus.put(addNavItems[i], subItems);
						}

						i += subItemCount;
						continue;
					}

					else if(NavigationItemsHelper.canHandleUri(uri)) {
						menuUris.put(addNavItems[i], uri);
						if(addNavItems[i + 1].startsWith("menu://toptips")) { // Top Tipps werden nur hinzugefügt, sofern auch welche vorliegen
							topTippsNeeded = true;
							// The list position it would have here, after the entries added
							// before it; skipped and submenu pairs don't count.
							topTippsMenuPosition = vecMainMenu.size();
						} else {
							vecMainMenu.add(addNavItems[i]);
						}
					}
				} catch(UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			adapterMainMenu.notifyDataSetChanged();

			//check for updated toptips and add Toptips in MainMenu
			for(File f : getFilesDir().listFiles()) {
				// The saved top-tip ids file in internal storage decides whether "Top Tipps" is
				// shown right away.
				if(f.getName().equals("oids-toptipps") && topTippsNeeded) {
					vecMainMenu.add(topTippsMenuPosition,"Top Tipps");
					Log.d(TAG, "oids-toptipps found in internal storage. added Top Tipps to mainlist.");
				}
			}

			// Matches the landscape layout applied in onConfigurationChanged, because that
			// callback is not invoked for the starting orientation.
			if(resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParam.setMargins(0, 0, 0, 0);
				hauptliste.setLayoutParams(layoutParam);
			}

			try {
				SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
				String[] additionalMedia = resources.getStringArray(R.array.additionalMedia);
				// The "virgin" flag marks the first launch; it is cleared before anything else so
				// that the notification branch runs only once.
				if(prefs.getBoolean("virgin", true)) { // if no prefernces available
					SharedPreferences.Editor prefEditor = prefs.edit();
					// Indicate that preferences exists
					prefEditor.putBoolean("virgin", false);
					prefEditor.commit();
					// An empty media list ends this block through the empty catch below, so no
					// notification and no dialog are shown.
					if(additionalMedia == null || additionalMedia.length == 0)
						throw new NotFoundException("Array was found but is broken or empty");

					// Post Notification to Taskbar for available audiofiles download
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// create the notification
					Notification notification = new Notification();
					notification.icon = R.drawable.icon;
					notification.defaults = Notification.DEFAULT_ALL;
					// these settings dismiss the notification when clicked
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					// create the pending intent and add it to the notification
					Intent notificationIntent = new Intent(MainActivity.this, MainActivity.class);
					// Carries the undecoded media paths; when the user taps the notification,
					// onNewIntent or the DownloadUrls branch below decodes them.
					notificationIntent.putExtra("DownloadUrls", additionalMedia);
					notification.setLatestEventInfo(MainActivity.this, "Zus\u00e4tzliche Audioinhalte", "Jetzt herunterladen ... ",
							PendingIntent.getActivity(MainActivity.this, 0, notificationIntent, 0));
					// use additionalMedia.length as notification id
					int notificationID = additionalMedia.length;
					// pass our notification object to the NotificationManager
					notificationManager.notify(notificationID, notification);

				}
				else if(additionalMedia != null && additionalMedia.length > 0
						&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
						&& !prefs.getBoolean("DontAskAgain", false)) {
					// at least one audiofile available
					String[] downloadLinks = new String[additionalMedia.length + 1];
					// The download task receives the category first and then the decoded paths;
					// three media entries give a four-element array.
					downloadLinks[0] = "audio";	//category
					// fill array with additional audio download paths from arrays.xml
					for(int i = 1; i < downloadLinks.length; i++) {
						downloadLinks[i] = URLDecoder.decode(additionalMedia[i - 1]);
					}
					// The conditions above make sure the dialog is only offered when external
					// storage is mounted and the user has not chosen "Nein" before.
					showDownloadFilesDialog(downloadLinks);


				} else if(getIntent().getStringArrayExtra("DownloadUrls") != null) {
					// reentry from notification
					onNewIntent(getIntent());
				}
			} catch(NotFoundException e) {
			}

			/**
			 * Wenn das GPS deaktiviert ist den Benutzer dazu auffordern!
			 */
			if(!LocationManagement.instance().isGpsProviderEnabled()) {
				// Skipped during the splash, because initializeApp only runs after it.
				showGPSDisabledDialog();
			}

			// Releases the portrait lock set for the splash screen.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			(new UpdateTask()).execute();

			ON_SPLASHSCREEN = false;
		}
	};

	/** "Mehr"-Button */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Set while parsing the navigation items, so this menu entry appears only if the
		// configuration contains the offline-settings URI.
		if(includeOfflineSettings) {
			menu.add(0, MENU_OFFLINE_SETTINGS, 0, "Offline-Einstellungen")
					.setIcon(android.R.drawable.ic_menu_preferences);
		}

		menu.add(0, MENU_MORE, 0, "Mehr")
			.setIcon(android.R.drawable.ic_menu_more);

		return true;
		
	}	
	
	/** "Mehr"-Button */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/** "Mehr"-Button */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// Behandle die unterschiedlichen Menu-Items
		switch (item.getItemId()) {
			case MENU_OFFLINE_SETTINGS: {
				Intent intent = new Intent(this, OfflineSettingsActivity.class);
				startActivity(intent);
				ret = super.onOptionsItemSelected(item);
				break;
			}
			case MENU_MORE: {
				// Open Dialog: "Menu"
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Mehr");
				CharSequence[] menuItems;
				String[] mediaFiles;

				try {
					mediaFiles = resources.getStringArray(R.array.additionalMedia);
					// The audio download entry is appended after the fixed entries only when media
					// paths exist and the audio guide feature is enabled.
					if(mediaFiles != null && mediaFiles.length > 0 && AppProperties.includeAudioGuide()) {
						menuItems = new String[MENU_MORE_ITEMS.length + 1];
						for(int i = 0; i < MENU_MORE_ITEMS.length; i++) {
							menuItems[i] = MENU_MORE_ITEMS[i];
						}
						menuItems[MENU_MORE_ITEMS.length] = "Download Audioinhalte";
					} else {
						menuItems = MENU_MORE_ITEMS;
					}
				} catch(NotFoundException e) {
					menuItems = MENU_MORE_ITEMS;
					mediaFiles = null;
				}
				final CharSequence[] items = menuItems;
				final String[] additionalMedia = mediaFiles;

				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Impressum
						if(items[item].equals(MENU_MORE_ITEMS[0])) {
							// Impressum and Anmerkungen share one WebView; if the list is
							// currently shown, showNext swaps to the WebView.
							if(moreWebView != null) {
								moreWebView.loadUrl("file:///android_asset/impressum.html");
								// change viewSwitcher
								if(!moreWebView.isShown())
									moreSwitcher.showNext();

								dialog.dismiss();
							}
						}

						// Anmerkungen
						if(items[item].equals(MENU_MORE_ITEMS[1])) {
							if(moreWebView != null) {
								moreWebView.loadUrl("file:///android_asset/Acknowledgements.html");
								// change viewSwitcher
								if(!moreWebView.isShown())
									moreSwitcher.showNext();

								dialog.dismiss();
							}
						}

						// Zusätzliche Audioinhalte herunterladen
						if(items[item].equals("Download Audioinhalte")) {
							// Removing DownloadPaused makes showDownloadFilesDialog ask to start
							// the download rather than to continue it.
							SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
							SharedPreferences.Editor prefEditor = prefs.edit();
							// delete KeyValue 'DownloadPaused'
							prefEditor.remove("DownloadPaused");
							prefEditor.commit();
							// Builds the same category-first link array as initializeApp, for
							// example 2 media paths give 3 entries.
							String[] downloadLinks = new String[additionalMedia.length + 1];
							downloadLinks[0] = "audio";	//category
							// fill array with additional audio download paths from arrays.xml
							for(int i = 1; i < downloadLinks.length; i++) {
								downloadLinks[i] = URLDecoder.decode(additionalMedia[i - 1]);
							}
							showDownloadFilesDialog(downloadLinks);
							dialog.dismiss();
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			}
			default: {
				ret = super.onOptionsItemSelected(item);
				break;
			}
		}
		return ret;
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter item is the label string, which is used as the key in both maps.
		String name = (String) parent.getAdapter().getItem(position);

		// A label in menuUris takes precedence; labels found in neither map do nothing.
		String uri = menuUris.get(name);
		if(uri != null) {
			//an uri has to be opened
			Intent intent = NavigationItemsHelper.getIntentFromUri(this, uri, name);
			if(intent != null) {
				startActivity(intent);
			}
		} else if(submenus.containsKey(name)) {
			//a submenu has to be opened
			Intent intent = new Intent(this, SubMenuListActivity.class);
			intent.putExtra("headerText", name);
			intent.putExtra("CASE", 3);
			intent.putExtra("additionalSubMenu", submenus.get(name));
			startActivity(intent);
		}
	}
	
	@Override
	public void onBackPressed() {
		// While the Impressum or Anmerkungen page is shown, Back returns to the list instead of
		// leaving the activity.
		if (moreWebView != null && moreWebView.isShown()) {
			// Show Main Menu
			moreSwitcher.showPrevious();
		}else
			super.onBackPressed();
	}
    
    private  void showGPSDisabledDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage("GPS ist deaktiviert. Bitte gestatten Sie der App " +
				"die Nutzung der Ortungsdienste, um alle Funktionen nutzen zu k\u00f6nnen.").setCancelable(false)
		.setPositiveButton("GPS Einstellungen",
		    new DialogInterface.OnClickListener(){
		    // Opens the system location settings; the app is not told whether GPS was enabled
		    // afterwards.
		    public void onClick(DialogInterface dialog, int id) {
			Intent gpsOptionsIntent = new Intent(
			  android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(gpsOptionsIntent);
		    }
		});
		adb.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
			Toast.makeText(MainActivity.this, "GPS nicht aktiviert. Keine (exakten) Ortungen m\u00f6glich.",
					Toast.LENGTH_SHORT).show();
	           }
		});
		AlertDialog aDialog = adb.create();
		aDialog.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape drops the list margins; portrait restores them from dimension resources. Both
		// branches check hauptliste because it is null until initialization has run.
		if(newConfig.orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
			// hauptliste (oben) anpassen
			if(hauptliste != null) {
				LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParam.setMargins(0, 0, 0, 0);
				hauptliste.setLayoutParams(layoutParam);
			}
		} else if(newConfig.orientation ==  Configuration.ORIENTATION_PORTRAIT) {
			// hauptliste (oben) anpassen
			if(hauptliste != null) {
				int marginTop = resources.getDimensionPixelSize(R.dimen.hauptliste_margin_top);
				int marginBottom = resources.getDimensionPixelSize(R.dimen.hauptliste_margin_bottom);
				LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParam.setMargins(0, marginTop, 0, marginBottom);
				hauptliste.setLayoutParams(layoutParam);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

        // Clearing the cached POI and tour trees before the getters forces them to be loaded again
        // on every resume.
        if(api!=null) {
			api.setCatTreePOIs(null);
			api.setCatTreeTouren(null);
			api.getCatTreeTouren();
			api.getCatTreePOIs();
        }
	}
	
	@Override
	public void onDestroy() {
		if (moreWebView!=null) {
			moreWebView.destroy();
		}

		// A dialog still showing when the activity is destroyed leaves the choice open; the
		// downloadLater flag records this.
		if(downloadFilesDialog!=null && downloadFilesDialog.isShowing()) {
			SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putBoolean("downloadLater", true);
			prefEditor.commit();
		}

		super.onDestroy();
	}
	
	@Override	
	public void onStop() {
		// Pausing on stop keeps the download from running while the activity is not visible.
		if(downloadFileTask!=null) {
			downloadFileTask.pause();
		}
		super.onStop();
	}

	@Override	
	public void onNewIntent(Intent intent) {
		String[] links = intent.getStringArrayExtra("DownloadUrls");
		// The notification intent carries the undecoded paths, which are turned into a
		// category-first array here.
		if(links != null) {
			String[] downloadLinks = new String[links.length + 1];
			downloadLinks[0] = "audio";	// category
			for(int i = 1; i < downloadLinks.length; i++) {
				downloadLinks[i] = URLDecoder.decode(links[i - 1]);
			}
			showDownloadFilesDialog(downloadLinks);
			// Removes the extra from the activity's own intent so the DownloadUrls branch in
			// initializeApp does not open the dialog again.
			getIntent().removeExtra("DownloadUrls");
		} else if(intent.hasExtra("DownloadPaused")) {
			// A DownloadPaused extra resumes the download straight from the resource list without
			// asking.
			String[] additionalMedia = resources.getStringArray(R.array.additionalMedia);
			String[] downloadLinks = new String[additionalMedia.length + 1];
			downloadLinks[0] = "audio";	// category
			for(int i = 1; i < downloadLinks.length; i++) {
				downloadLinks[i] = URLDecoder.decode(additionalMedia[i - 1]);
			}
			downloadFileTask = new DownloadFileTask(this, true);
			downloadFileTask.execute(downloadLinks);
		}
	}
	
	private void showDownloadFilesDialog(final String[] downloadLinks) {
		// Shows at most one download dialog at a time; a call while one is visible is ignored.
		if(downloadFilesDialog==null || !downloadFilesDialog.isShowing()) {
			SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
			String msg = "M\u00f6chten Sie die zus\u00e4tzlichen Audiokommentare jetzt herunterladen?";
			
			// The presence of DownloadPaused, not its value, switches the question to continuing
			// the download.
			if(prefs.contains("DownloadPaused")) {
				msg = "M\u00f6chten Sie den Download der zus\u00e4tzlichen Audiokommentare jetzt fortsetzen?"; 
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg).setCancelable(false)
					.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The task object is kept in a field so onStop can pause it.
							downloadFileTask = new DownloadFileTask(MainActivity.this, true);
							downloadFileTask.execute(downloadLinks);
							dialog.dismiss();
							// delete KeyValue 'DontAskAgain'
							SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
							SharedPreferences.Editor prefEditor = prefs.edit();
							prefEditor.remove("DontAskAgain");
							prefEditor.commit();
						}
					})
					.setNeutralButton("Nein", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							dialog.dismiss();
							// Set 'DontAskAgain'
							SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
							SharedPreferences.Editor prefEditor = prefs.edit();
							// With DontAskAgain set, the startup branch in initializeApp no longer
							// offers the dialog; the "Mehr" menu still can.
							prefEditor.putBoolean("DontAskAgain", true);
							prefEditor.commit();
						}
					})
					.setNegativeButton("Sp\u00e4ter", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Toast.makeText(MainActivity.this, "Erneute Downloadm\u00f6glichkeit beim n\u00e4chsten Start der App.", Toast.LENGTH_LONG).show();
							// delete KeyValue 'DontAskAgain'
							SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
							SharedPreferences.Editor prefEditor = prefs.edit();
							// "Später" clears DontAskAgain so the dialog appears again on the next
							// start.
							prefEditor.remove("DontAskAgain");
							prefEditor.commit();
						}
					});
			downloadFilesDialog = builder.create();
			downloadFilesDialog.show();
		}

	}// end of showDownloadFilesDialog

	/**
	 * Diese subklasse führt im Background
	 * die Updates (toptips-oids, poitree, tourtree),bringt deren Ergebnisse in den UI-Thread
	 * und updated regionTree.
	 */
	private class UpdateTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Runs on a background thread; calls into api here must not touch views, and UI changes go
		 * through publishProgress.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			//Top Tipps Update
			if(topTippsNeeded && api.updateAndSaveTopTippsOids()) {
				// Called without values; it only signals onProgressUpdate to insert the entry.
				publishProgress();
			}
			
			if(api.updateAndSavePOITree()) {
				// Reloads the cached trees only while the activity's window has focus.
				if(hasWindowFocus()) {
					api.setCatTreePOIs(null);
					api.getCatTreePOIs();
				}
			}

			if(api.updateAndSaveTourTree()) {
				if(hasWindowFocus()) {
					api.setCatTreeTouren(null);
					api.getCatTreeTouren();
				}
			}

			if(AppProperties.includeRegionFilter()) {
				boolean uptodate = api.updateAndSaveRegionTree();
				Log.d(TAG,"updateAndSaveRegionTree "+uptodate);
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// The contains check keeps the entry from being inserted twice if it was already added
			// at startup from the stored file.
			if(!vecMainMenu.contains("Top Tipps")) {
				vecMainMenu.add(topTippsMenuPosition,"Top Tipps");
				adapterMainMenu.notifyDataSetChanged();
			}
		}
	}
}
