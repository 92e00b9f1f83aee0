/*
 * Shows a list of tours or POIs in a tab host whose tabs present the same data sorted by title,
 * distance or duration, on a map, and optionally in an augmented reality view. onCreate builds the
 * tabs and reads the list parameters from the launching intent or from the saved state. It then
 * starts PopulateListTask, which streams JSON from a cached file (internal storage, with an assets
 * fallback for some cases) and, if that fails, fetches from the web through OAApi and caches the
 * result. Batches reach the UI in onProgressUpdate, which appends them to detailArrayList.
 * SearchTask narrows the view to web search hits held in searchedArrayList, which
 * getCurrentListElements and the click handlers prefer while it is non-empty. Two exclusive
 * option-menu modes let the user delete Merkzettel items or check items for offline saving; each
 * shows a bottom button bar and widens the list's bottom padding while active.
 */
package de.mirorix.alpregio.BadHindelang;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.mirorix.magnitude.MagnitudeActivity;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.saveoffline.SaveContentsTask;
import de.mirorix.utils.MyListAdapter;
import de.mirorix.utils.TourOrPoiAlphabetComparator;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;

/**
 * presents different views of the same data
 * supports several feature like searching, showing the data on Map or AugmentedRealityView
 * the data is read from a cache file and loaded from the web if there is no cache file
 */
public class DetailListTabActivity extends TabActivity implements
    TabHost.OnTabChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
    View.OnClickListener, AdListener {

  /**
   * Log tag used for this activity's debug and error messages.
   */
  private static final String TAG = "DetailListTabActivity";

  // Java-Menu
  private static final int MENU_HOME = Menu.FIRST;
  /**
   * Option-menu item ids, offset from Menu.FIRST so that each one is distinct;
   * onOptionsItemSelected dispatches on them and onPrepareOptionsMenu looks items up by them.
   */
  private static final int MENU_SEARCH = Menu.FIRST+1;
  private static final int MENU_EDIT_MERKZETTEL = Menu.FIRST+2;
  private static final int MENU_SAVE_OFFLINE = Menu.FIRST+3;

  /**
   * Shared OAApi instance obtained in onCreate; used for cache file names, web requests, caching
   * results and Merkzettel membership.
   */
  private OAApi api;
  /**
   * Full list as loaded by PopulateListTask. It is handed to the adapter in onCreate and again by
   * closeSearchResults, and it is the list that delete mode removes from.
   */
  private ArrayList<TourOrPoi> detailArrayList;
  private MyListAdapter mbAdapter; // Listen Adapter (used as adapter for detailList)
  /**
   * Loading task started once in onCreate and cancelled with interruption in onDestroy.
   */
  private PopulateListTask populateListTask;
  /**
   * Search hits from SearchTask. While it is non-empty, item clicks and getCurrentListElements use
   * it instead of detailArrayList. Closing a search clears it in place rather than setting it to
   * null.
   */
  private ArrayList<TourOrPoi> searchedArrayList;
  /**
   * Offline-saving task, created from the save confirmation dialog in onClick and cancelled
   * without interruption in onStop.
   */
  private SaveContentsTask saveContentsTask;

  private ListView detailList; // the actual list

  private ProgressBar progressBarDetailList;
  private View tabSeparatorDetailList;
  /**
   * Tab indexes are fixed by onCreate: 0 alphabet, 1 map, 2 distance, 3 duration, 4 hidden
   * placeholder, and 5 augmented reality when enabled. Code elsewhere refers to tabs by these
   * indexes.
   */
  private TabHost tabhostDetailList;
  /**
   * Spec of the map tab, whose content is the embedded MapsGroup activity.
   */
  private TabHost.TabSpec tabGoogleMapsDetailList;
  /**
   * Header above the tabs; shows headerText, or the search string while search results are
   * displayed.
   */
  private TextView tabsHeader;

  // Merkzettel
  private boolean ON_MERKZETTEL = false;

  /**
   * Region filter from the intent; null means no filtering. It limits both the positions read from
   * a cached file and the objects published from the web.
   */
  private String[] regions = null;
  /**
   * Header of the unfiltered list; restored when a search is closed and saved across recreation.
   */
  private String headerText;

  // Admob
  private LinearLayout adViewLayout;
  /**
   * Created only when ads are enabled and stays null otherwise, which onDestroy checks before
   * destroying it.
   */
  private AdView adView;

  /**
   * Set at the start of doInBackground and cleared when the cached file has been read or the task
   * ends. While it is set, the sort and AR tabs jump back to the hidden tab 4, and the map tab
   * does not refresh.
   */
  private boolean recievingDataFromWeb = false; // flag for BIG file reading part, e.g. data from web
  /**
   * Set while a task is loading and cleared on the first published batch or on completion; the
   * delayed progress dialog only appears if it is still set after 400 ms.
   */
  private boolean ON_PROGRESS = false;
  /**
   * Whether the Merkzettel delete buttons are showing; decides the edit menu title and whether
   * saving mode must first turn delete mode off.
   */
  private boolean MERKZETTEL_DELETE_MODE = false;
  /**
   * Delete mode and saving mode are kept exclusive: onOptionsItemSelected turns one off before
   * enabling the other.
   */
  private boolean SAVING_MODE = false; // for marking and saving items offline

  /**
   * Alternates on every updateListSectioner call, choosing between a fill-parent width and the
   * current width minus one pixel.
   */
  private boolean FLAG_THUMB_PLUS = false;

  private boolean offlineFunctionality; // include functionality to mark and save tour/POIs data offline
  /**
   * From the intent's touren extra; false hides the duration tab. PopulateListTask receives it as
   * the tour flag for the category case.
   */
  private boolean touren;

  /**
   * One of the AppProperties.DETAILLIST_CASE_* values; it chooses the data source in
   * PopulateListTask and is passed on to maps, details, search and saving.
   */
  private int thisCase;
  /**
   * Two ints from the launching intent, passed to PopulateListTask as the details position and the
   * parent position. When they are null, or on the Merkzettel list, the task is started with the
   * case alone.
   */
  private int[] positions;
  private String topicUrl; //used for api usage in the theme app

  /**
   * Tag of the map tab; compared in onTabChanged and used to fetch the MapsGroup activity from the
   * local activity manager.
   */
  private static final String mapsTab = "karteListe";
  /**
   * Progress dialog created by maybeShowProgressDialog and dismissed by the first progress update
   * or by SearchTask's completion. Cancelling it finishes the activity.
   */
  private ProgressDialog MyDialog;

  /**
   * Accessors that expose this activity's views and tab host to other classes.
   */
  public ListView getDetailList() {
    return detailList;
  }

  public TextView getTabsHeader() {
    return tabsHeader;
  }

  public View getTabSeparatorDetailList() {
    return tabSeparatorDetailList;
  }

  public TabHost getTabhostDetailList() {
    return tabhostDetailList;
  }

  /**
   * Returns the search results while a search has produced a non-empty list, and the full list
   * otherwise. For example, after a search finds 3 items this returns those 3; after
   * closeSearchResults empties them it returns detailArrayList again.
   */
  public ArrayList<TourOrPoi> getCurrentListElements() {
    return (searchedArrayList != null && searchedArrayList.size() > 0) ? searchedArrayList
        : detailArrayList;
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(final Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.detaillist_tabactivity);

    final Resources res = this.getResources();

    // Feature switches are read once here; they decide which tabs, menu items and ads exist.
    offlineFunctionality = AppProperties.includeOfflineFunctionality();
    final boolean augmentedReality = AppProperties.includeAugmentedReality();
    final boolean admob = AppProperties.includeAdMob();

    api = OAApi.instance(this);

    detailList = (ListView) findViewById(R.id.detailList);
    // On this first call FLAG_THUMB_PLUS is false and the list has not been laid out, so
    // getWidth() is 0 and the new width is 0 - 1 = -1, the value of FILL_PARENT; the flag then
    // flips to true.
    updateListSectioner();
    // The list must exist before the adapter is built on it and before the loading task can
    // publish into it.
    detailArrayList = new ArrayList<TourOrPoi>();

    mbAdapter = new MyListAdapter(this, detailArrayList);
    detailList.setAdapter(mbAdapter);
    // Single clicks open the details screen; long clicks offer to add the item to the Merkzettel
    // or remove it.
    detailList.setOnItemClickListener(this);
    detailList.setOnItemLongClickListener(this);

    tabsHeader = (TextView) findViewById(R.id.tabsHeader);
    progressBarDetailList = (ProgressBar) findViewById(R.id.progressBarDetailList);
    tabSeparatorDetailList = findViewById(R.id.tabSeparatorDetailList);

    // TABS Basic Setup
    tabhostDetailList = getTabHost();

    // Tab for Alphabetisch
    TabHost.TabSpec tabOne = tabhostDetailList.newTabSpec("alphabetisch");
    // The alphabet, distance, duration and hidden tabs all show the same list view R.id.tab1; only
    // the sort order applied in onTabChanged differs.
    tabOne.setContent(R.id.tab1);
    tabOne.setIndicator("Alphabet", res.getDrawable(R.drawable.ic_tab_abc));
    tabhostDetailList.addTab(tabOne);

    // Tab for Google-Maps
    final Intent intentMapsGroup = new Intent(this, MapsGroup.class);
    tabGoogleMapsDetailList = tabhostDetailList.newTabSpec(mapsTab);

    // The map tab hosts MapsGroup as an embedded activity, reached later through
    // getLocalActivityManager() under the tag mapsTab.
    tabGoogleMapsDetailList.setContent(intentMapsGroup);
    tabGoogleMapsDetailList.setIndicator("Karte", res.getDrawable(R.drawable.ic_tab_karte));
    tabhostDetailList.addTab(tabGoogleMapsDetailList);

    // Tab for Entfernung
    TabHost.TabSpec tabThree = tabhostDetailList.newTabSpec("entfernung");
    tabThree.setContent(R.id.tab1);
    tabThree.setIndicator("Entfernung", res.getDrawable(R.drawable.ic_tab_entfernung));
    tabhostDetailList.addTab(tabThree);

    // Tab for Dauer
    TabHost.TabSpec tabFour = tabhostDetailList.newTabSpec("dauer");
    tabFour.setContent(R.id.tab1);
    tabFour.setIndicator("Dauer", res.getDrawable(R.drawable.ic_tab_dauer));
    tabhostDetailList.addTab(tabFour);

    touren = getIntent().getBooleanExtra("touren", false);

    // Index 3 is the duration tab, which is shown only for tour lists.
    if (!touren)
      tabhostDetailList.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);

    // hidden tab, selected while there's no data yet
    final TabHost.TabSpec tabNotShown = tabhostDetailList.newTabSpec("temporary");
    tabNotShown.setContent(R.id.tab1);
    tabNotShown.setIndicator("NotShown", null);
    tabhostDetailList.addTab(tabNotShown);
    // Index 4 is the placeholder. It is hidden from the tab bar but selected in code while data is
    // loading, so that no sort runs on an empty or partial list.
    tabhostDetailList.getTabWidget().getChildTabViewAt(4).setVisibility(View.GONE);

    // Tab for AugmentedReality
    if (augmentedReality) {
      // Added last, so it takes index 5 and the fixed indexes 0 to 4 stay unchanged.
      final Intent intentMagnitude = new Intent(this, MagnitudeActivity.class);
      final TabHost.TabSpec tabAR = tabhostDetailList.newTabSpec("augmentedReality");
      tabAR.setContent(intentMagnitude);
      tabAR.setIndicator("Augmented Realtiy", res.getDrawable(R.drawable.ic_tab_karte));
      tabhostDetailList.addTab(tabAR);
    }


    // Starts on the placeholder; onProgressUpdate moves to tab 0 once data is in. The listener is
    // registered only afterwards, so this selection does not trigger onTabChanged.
    tabhostDetailList.setCurrentTab(4);
    tabhostDetailList.setOnTabChangedListener(this);

    // A null bundle means a fresh start, so the parameters come from the intent. Otherwise they
    // come from the keys written in onSaveInstanceState.
    if (bundle == null) {
      ON_MERKZETTEL = getIntent().getBooleanExtra("onMerkzettel", false);

      headerText = getIntent().getStringExtra("headerText");
      positions = getIntent().getIntArrayExtra("positions");
      thisCase = getIntent().getIntExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY); //default value if no value is set, to avoid error
      regions = getIntent().getStringArrayExtra("regions");
      topicUrl = getIntent().getStringExtra("topicUrl");
    } else {
      // Restores the static current location only when none is known, from the latitude and
      // longitude pair saved in onSaveInstanceState.
      if (LocationManagement.CURRENT_LOCATION == null) {
        final double[] pos = bundle.getDoubleArray("currentLocation");
        if (pos != null) {
          final Location currentLocation = new Location("current");
          currentLocation.setLatitude(pos[0]);
          currentLocation.setLongitude(pos[1]);
          LocationManagement.CURRENT_LOCATION = currentLocation;
        }
      }
      ON_MERKZETTEL = bundle.getBoolean("onMerkzettel");

      headerText = bundle.getString("headerText");
      positions = bundle.getIntArray("positions");
      thisCase = bundle.getInt("CASE");
      regions = bundle.getStringArray("regions");
      topicUrl = bundle.getString("topicUrl");
    }
    // The map activity receives the case and topic so it can build its overlays.
    intentMapsGroup.putExtra("CASE", thisCase);
    intentMapsGroup.putExtra("topicUrl", topicUrl);

    tabsHeader.setText(headerText);

    if (admob) {
      // The ad view is added to the layout only in onReceiveAd, once an ad has arrived.
      adView = new AdView(this, AdSize.BANNER, res.getString(R.string.admob_id));
      adViewLayout = (LinearLayout)findViewById(R.id.detailListAdViewLayout);
      adView.setAdListener(this);
      final AdRequest adRequest = new AdRequest();
      adRequest.setTesting(true);
      adView.loadAd(adRequest);
    }

    // The task is started in one of two ways: with the case, both positions and the tour flag for
    // a positioned list, or with the case alone for the Merkzettel or when no positions were
    // given.
    populateListTask = new PopulateListTask();
    if (!ON_MERKZETTEL && positions != null) {
      if (bundle != null) {
        // On restore the saved tab is selected again, defaulting to the placeholder 4. Progress
        // updates only move away from tab 4, so a restored tab stays selected.
        final int currentTab = bundle.getInt("currentTab", 4);
        tabhostDetailList.setCurrentTab(currentTab);
      }
      populateListTask.execute(thisCase, positions[0], positions[1], touren);
    } else {
      // This path starts on tab 0, or on the saved tab, instead of the placeholder.
      int currentTab = 0;
      if (bundle != null)
        currentTab = bundle.getInt("currentTab", 0);
      tabhostDetailList.setCurrentTab(currentTab);
      populateListTask.execute(thisCase);
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle saveState) {
    // Saves every value that onCreate reads back from a non-null bundle, under the same keys.
    saveState.putBoolean("onMerkzettel", ON_MERKZETTEL);
    saveState.putString("headerText", headerText);
    saveState.putIntArray("positions", positions);
    saveState.putInt("CASE", thisCase);
    saveState.putInt("currentTab", tabhostDetailList.getCurrentTab());
    saveState.putString("topicUrl", topicUrl);
    saveState.putStringArray("regions", regions);
    // The location is stored as a two-element latitude and longitude array, the form onCreate
    // reads back.
    if (LocationManagement.CURRENT_LOCATION != null) {
      final double[] currentLocation = new double[2];
      currentLocation[0] = LocationManagement.CURRENT_LOCATION.getLatitude();
      currentLocation[1] = LocationManagement.CURRENT_LOCATION.getLongitude();
      saveState.putDoubleArray("currentLocation", currentLocation);
    }

    super.onSaveInstanceState(saveState);
  }

  @Override
  public void onStop() {
    // cancel saving task, no saving after leaving the activity
    if (saveContentsTask != null)
      saveContentsTask.cancel(false);
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // cancel(true) may interrupt the loading thread; doInBackground also checks isCancelled
    // between records and between web requests.
    if (populateListTask != null)
      populateListTask.cancel(true);
    // Stops the adapter's preview loader thread and empties its cache when the activity is
    // destroyed.
    mbAdapter.getLvPreviewLoader().stopThread();
    mbAdapter.getLvPreviewLoader().clearCache();
    if (adView != null)
      adView.destroy();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Index 1 is the map tab. Returning to the activity while it is selected refreshes the map
    // overlays as if the tab had just been chosen.
    if (tabhostDetailList.getCurrentTab() == 1)
      onTabChanged(mapsTab);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    super.onCreateOptionsMenu(menu);
    // The Merkzettel list offers editing instead of searching; onSearchRequested also refuses to
    // search there.
    if (ON_MERKZETTEL) {
      menu.add(0,
          MENU_EDIT_MERKZETTEL, 0, "Merkzettel bearbeiten").setIcon(R.drawable.ic_menu_edit);
    } else {
      menu.add(0, MENU_SEARCH, 0, "Suchen").setIcon(R.drawable.ic_menu_search);
    }
    if (offlineFunctionality)
      menu.add(0, MENU_SAVE_OFFLINE, 0, "Offline speichern").
        setIcon(android.R.drawable.ic_menu_save);
    menu.add(0, MENU_HOME, 0, "Startseite").setIcon(R.drawable.ic_menu_home);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Titles are switched by mode here because onOptionsItemSelected tells the two actions of each
    // item apart by comparing the item's current title text.
    MenuItem item = menu.findItem(MENU_EDIT_MERKZETTEL);
    if (item != null) {
      if (MERKZETTEL_DELETE_MODE)
        item.setTitle("Bearbeiten fertig");
      else
        item.setTitle("Merkzettel bearbeiten");
    }
    item = menu.findItem(MENU_SAVE_OFFLINE);
    if (item != null) {
      if (SAVING_MODE)
        item.setTitle("Speichern abbrechen");
      else
        item.setTitle("Offline speichern");
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean returnValue = true;
    if (item.getItemId() == MENU_HOME) {
      final Intent intent = new Intent(this, MainActivity.class);
      // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and clears the activities
      // above it; finish() ends this one as well.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
    } else if (item.getItemId() == MENU_EDIT_MERKZETTEL) {
      // The title set in onPrepareOptionsMenu shows which mode is active. Saving mode is turned
      // off first so that the two bottom-bar modes never overlap.
      if (item.getTitle().equals("Bearbeiten fertig"))
        disableMerkzettelDeleteMode();
      else {
        if (SAVING_MODE)
          disableSavingMode();
        enableMerkzettelDeleteMode();
      }
    } else if (item.getItemId() == MENU_SEARCH) {
      onSearchRequested();
    } else {
      // Only this branch falls through to the superclass, whose result becomes the return value.
      if (item.getItemId() == MENU_SAVE_OFFLINE) {
        if (item.getTitle().equals("Speichern abbrechen"))
          disableSavingMode();
        else {
          if (MERKZETTEL_DELETE_MODE)
            disableMerkzettelDeleteMode();
          enableSavingMode();
        }
      }
      returnValue = super.onOptionsItemSelected(item);
    }

    return returnValue;
  }

  @Override
  public void onClick(final View clickedView) {
    // Buttons are told apart by their text: the bar's first button reads Fertig in delete mode and
    // Abbrechen in saving mode, and a button reading Speichern asks for confirmation before
    // saving.
    if (clickedView instanceof Button && ((Button)clickedView).getText().equals("Fertig"))
      disableMerkzettelDeleteMode();
    else if (clickedView instanceof Button && ((Button)clickedView).getText().equals("Abbrechen"))
      disableSavingMode();
    else if (clickedView instanceof Button && ((Button)clickedView).getText().equals("Speichern")) {
      // The notice gets a prefix naming what is saved: Touren/POIs on the Merkzettel, otherwise
      // Touren or POIs according to the type of the first current element.
      String itemName = " werden mit dem entsprechenden Kartenausschnitt gespeichert und zum " +
          "Merkzettel hinzugefügt. Die Karte benötigt unter Umständen sehr viel Speicherplatz.";
      if (ON_MERKZETTEL)
        itemName = "Touren/POIs".concat(itemName);
      else if (getCurrentListElements().get(0).getType().equals("tour"))
        itemName = "Touren".concat(itemName);
      else
        itemName = "POIs".concat(itemName);
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Hinweis").setMessage(itemName).setCancelable(false).
        setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int id) {
            //Positive Button
            saveContentsTask = new SaveContentsTask(DetailListTabActivity.this, thisCase);
            saveContentsTask.execute(getCurrentListElements());
          }
        });
      builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int id) {
          dialog.dismiss();
        }
      });
      final AlertDialog alert = builder.create();
      alert.show();
    } else if (clickedView instanceof ImageButton && clickedView.getTag() != null) {
      if (((String)clickedView.getTag()).equals("CLOSESEARCH")) {
        closeSearchResults();
        restoreDataAfterClosedSearchResults();
        // After closing, the list is resorted for the selected tab: 0 by title, 2 by distance, 3
        // by duration. On the map tab, restoreDataAfterClosedSearchResults has already redrawn the
        // overlays instead.
        if (tabhostDetailList.getCurrentTab() == 0)
          mbAdapter.sortByTitle();
        if (tabhostDetailList.getCurrentTab() == 2)
          mbAdapter.sortByDistance();
        if (tabhostDetailList.getCurrentTab() == 3)
          mbAdapter.sortByTime();
      } else {
        // Finds the item whose id matches the button tag, removes it from the list and from the
        // Merkzettel store, then refreshes the adapter. If the list becomes empty, the loop stops:
        // delete mode ends, a notice is shown, and Ok on the notice finishes the activity.
        for (int i = 0; i < detailArrayList.size(); i++) {
          final String clickedId = (String)clickedView.getTag();
          if (clickedId != null && clickedId.equals(detailArrayList.get(i).getId())) {
            final TourOrPoi tmp = detailArrayList.get(i);
            detailArrayList.remove(i);
            mbAdapter.notifyDataSetChanged();
            api.removeFromMerkzettel(tmp);
            if (detailArrayList.size() == 0) {
              disableMerkzettelDeleteMode();
              final AlertDialog.Builder builder = new AlertDialog.Builder(this);
              builder.setTitle("Ihr Merkzettel ist leer").
                setMessage("Sie können den Merkzettel über den Menüpunkt 'Mehr'" +
                    " in der Touren- bzw. POI-Detailansicht befüllen.").
                    setCancelable(false).
                    setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(final DialogInterface dialog, final int id) {
                        //Positive Button
                        finish();
                        ON_MERKZETTEL = false;
                      }
                    });
              final AlertDialog alert = builder.create();
              alert.show();
              return;
            }
          }
        }
      }
    }
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view,
      final int position, final long id) {
    TourOrPoi tmpTop;
    // The position refers to the adapter's current elements, so it indexes searchedArrayList while
    // a search is shown and detailArrayList otherwise.
    if (searchedArrayList != null && searchedArrayList.size() != 0)
      tmpTop = searchedArrayList.get(position);
    else
      tmpTop = detailArrayList.get(position);

    final String objectId = tmpTop.getId();
    final boolean tour = (tmpTop.getType().equals("tour"));
    final String title = tmpTop.getTitle();

    // Opens the details screen with the item's id and title, whether it is a tour, and the list's
    // case and topic.
    final Intent intent = new Intent(this, DetailsTabActivity.class);
    intent.putExtra("headerText", title);
    intent.putExtra("touren", tour);
    intent.putExtra("objectId", objectId);
    intent.putExtra("CASE", thisCase);
    intent.putExtra("topicUrl", topicUrl);
    startActivity(intent);
  }


  @Override
  public boolean onItemLongClick(final AdapterView<?> parent, final View view,
      final int position, final long id) {
    final TourOrPoi currentToP;
    // Same list choice as onItemClick, so the long-clicked position maps to the row the user sees.
    if (searchedArrayList != null && searchedArrayList.size() > 0)
      currentToP = searchedArrayList.get(position);
    else
      currentToP = detailArrayList.get(position);

    // On the Merkzettel list every item is a member, so only removal is offered; elsewhere the
    // api's membership check chooses between removal and addition.
    if (ON_MERKZETTEL || api.isInMerkzettel(currentToP)) {
      final AlertDialog.Builder adb = new AlertDialog.Builder(this);
      adb.setMessage("Wollen Sie das Objekt vom Merkzettel entfernen?").
      setCancelable(false).setPositiveButton("Ja", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int id) {
          api.removeFromMerkzettel(currentToP);
          // Only the Merkzettel list drops the row; other lists keep showing the item after it
          // leaves the store.
          if (ON_MERKZETTEL) {
            detailArrayList.remove(position);
            mbAdapter.notifyDataSetChanged();
          }
          // If the list is now empty, a notice is shown and Ok finishes the activity.
          if (detailArrayList.size() == 0) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(DetailListTabActivity.this);
            builder.setTitle("Ihr Merkzettel ist leer").
            setMessage("Sie können den Merkzettel über den Menüpunkt " +
            "'Mehr' in der Touren- bzw. POI-Detailansicht befüllen.").
            setCancelable(false).
            setPositiveButton("Ok", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int id) {
                //Positive Button
                finish();
              }
            });
            final AlertDialog alert = builder.create();
            alert.show();
          }
        }
      });
      adb.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int id) {
          dialog.cancel();
        }
      });

      final AlertDialog aDialog = adb.create();
      aDialog.show();
    } else {
      final AlertDialog.Builder adb = new AlertDialog.Builder(this);
      adb.setMessage("Wollen Sie das Objekt zum Merkzettel hinzufügen?").setCancelable(false)
      .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int id) {
          api.addToMerkzettel(currentToP);
        }
      });
      adb.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int id) {
          dialog.cancel();
        }
      });

      final AlertDialog aDialog = adb.create();
      aDialog.show();
    }
    // Returning true consumes the long click, so no normal click follows it.
    return true;
  }

  @Override
  public void onTabChanged(final String tabId) {
    // Runs on user tab switches, after PopulateListTask completes on a tab other than 0, from
    // onResume, and after a search on the map tab.
    if (tabId.equals(mapsTab)) {
      // The map is only refreshed once there is data and web loading has finished; otherwise the
      // tab is shown without new overlays.
      if (detailArrayList.size() > 0) {
        if (recievingDataFromWeb)
          return;

        // Both Google modes select the Google map, both outdooractive modes OpenStreetMap.
        if (MapsGroup.CURRENT_MAP == MapsGroup.MAP_GOOGLE || MapsGroup.CURRENT_MAP == MapsGroup.MAP_GOOGLE_SATELLITE) {
          // The MapsGroup child is fetched by the tab tag. Its Google map activity gets the
          // Overlay extra, refreshes the last known location, and redraws its markers.
          final GoogleMaps mapActivity =
            ((MapsGroup)getLocalActivityManager().getActivity(tabId)).
            getGoogleMapsActivity();
          final Intent mapIntent = mapActivity.getIntent();
          mapIntent.putExtra("Overlay", true);
          mapActivity.refreshLastKnownLocation();
          boolean multipleIcons = true; // for poi's,  set different icons depending on the category
          // Category and theme app lists use a single icon; every other case shows icons per
          // category.
          if (thisCase == AppProperties.DETAILLIST_CASE_CATEGORY || thisCase == AppProperties.DETAILLIST_CASE_THEMEAPP)
            multipleIcons = false;
          mapIntent.putExtra("multipleIcons", multipleIcons);
          mapActivity.populateOverlays(false, multipleIcons);
        }
        // Same steps for the two OpenStreetMap-based map modes.
        if (MapsGroup.CURRENT_MAP == MapsGroup.MAP_OUTDOORACTIVE_SUMMER || MapsGroup.CURRENT_MAP == MapsGroup.MAP_OUTDOORACTIVE_WINTER) {
          final OpenStreetMap mapActivity =
            ((MapsGroup)getLocalActivityManager().getActivity(tabId)).
            getOpenStreetMapActivity();
          final Intent mapIntent = mapActivity.getIntent();
          mapIntent.putExtra("Overlay", true);

          mapActivity.refreshLastKnownLocation();
          boolean multipleIcons = true; // for poi's, if true, set different icons depending on the category
          if (thisCase == AppProperties.DETAILLIST_CASE_CATEGORY || thisCase == AppProperties.DETAILLIST_CASE_THEMEAPP)
            multipleIcons = false;
          mapIntent.putExtra("multipleIcons", multipleIcons);
          mapActivity.populateOverlays(false, multipleIcons);
        }
      }
    }
    // Each sort tab jumps back to the hidden tab 4 while web data is still arriving, then sorts
    // and rebuilds the list.
    if (tabId.equals("dauer")) {
      if (recievingDataFromWeb) {
        tabhostDetailList.setCurrentTab(4);
        return;
      }
      // Fast scroll is switched off around the sort and on again, and the width toggle plus
      // setAdapter make the list take up the new order and sections.
      detailList.setFastScrollEnabled(false);
      mbAdapter.sortByTime();
      detailList.setFastScrollEnabled(true);
      updateListSectioner();
      detailList.setAdapter(mbAdapter);
    }
    if (tabId.equals("entfernung")) {
      if (recievingDataFromWeb) {
        tabhostDetailList.setCurrentTab(4);
        return;
      }
      detailList.setFastScrollEnabled(false);
      mbAdapter.sortByDistance();
      detailList.setFastScrollEnabled(true);
      updateListSectioner();
      detailList.setAdapter(mbAdapter);
    }
    if (tabId.equals("alphabetisch")) {
      if (recievingDataFromWeb) {
        tabhostDetailList.setCurrentTab(4);
        return;
      }
      detailList.setFastScrollEnabled(false);
      mbAdapter.sortByTitle();
      detailList.setFastScrollEnabled(true);
      updateListSectioner();
      detailList.setAdapter(mbAdapter);
    }
    // The AR activity exists only when augmented reality is enabled. Here only the category case
    // uses a single icon, whereas the map tabs also use a single icon for the theme app case.
    if (tabId.equals("augmentedReality")) {
      if (detailArrayList.size() > 0) {
        if (recievingDataFromWeb) {
          tabhostDetailList.setCurrentTab(4);
          return;
        }
        final MagnitudeActivity magnitudeActivity =
          (MagnitudeActivity)getLocalActivityManager().getActivity(tabId);
        magnitudeActivity.displayFullscreen();
        boolean multipleIcons = true;
        if (thisCase == AppProperties.DETAILLIST_CASE_CATEGORY)
          multipleIcons = false;
        magnitudeActivity.populateArView(multipleIcons);
      }
    }
  }

  /**
   * Empties the search results in place, rebinds the adapter to the full list and hides the close
   * button. Nothing happens if no search has run, because searchedArrayList is then still null.
   */
  public void closeSearchResults() {
    if (searchedArrayList != null) {
      searchedArrayList.clear();
      mbAdapter.setElements(detailArrayList);
      mbAdapter.notifyDataSetChanged();
      detailList.setAdapter(mbAdapter);
      final LinearLayout searchCloseBtnLayout =
        (LinearLayout)findViewById(R.id.searchCloseButton);
      searchCloseBtnLayout.setVisibility(View.GONE);
    }
  }

  // for setting the headertext to the state before searching, and refreshing the map
  private void restoreDataAfterClosedSearchResults() {
    // The list's own header, however many searches replaced it.
    tabsHeader.setText(headerText);
    // Overlays are redrawn only when the map tab is selected, and always with a single icon, since
    // multipleIcons is false here.
    if (tabhostDetailList.getCurrentTabTag().equals(mapsTab)) {
      if (MapsGroup.CURRENT_MAP == MapsGroup.MAP_GOOGLE || MapsGroup.CURRENT_MAP == MapsGroup.MAP_GOOGLE_SATELLITE) {
        final GoogleMaps mapActivity =
          ((MapsGroup)getLocalActivityManager().getActivity(mapsTab)).
          getGoogleMapsActivity();
        mapActivity.getIntent().putExtra("Overlay", true);
        mapActivity.refreshLastKnownLocation();
        mapActivity.populateOverlays(false, false);
      }
      if (MapsGroup.CURRENT_MAP == MapsGroup.MAP_OUTDOORACTIVE_SUMMER || MapsGroup.CURRENT_MAP == MapsGroup.MAP_OUTDOORACTIVE_WINTER) {
        final OpenStreetMap mapActivity =
          ((MapsGroup)getLocalActivityManager().getActivity(mapsTab)).
          getOpenStreetMapActivity();
        mapActivity.getIntent().putExtra("Overlay", true);
        mapActivity.refreshLastKnownLocation();
        mapActivity.populateOverlays(false, false);
      }
    }
  }


  /**
   * handle search intent
   */
  @Override
  public boolean onSearchRequested() {
    // Returning false keeps the search dialog from opening on the Merkzettel list.
    return ON_MERKZETTEL ? false : super.onSearchRequested();
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    // Search queries arrive as a new intent to this running activity; intents with any other
    // action are ignored.
    if (Intent.ACTION_SEARCH.equals(intent.getAction()))
      handleSearchIntent(intent);
  }

  /**
   * will be run from onNewIntent().
   *
   * @param intent the search intent
   */
  private void handleSearchIntent(final Intent intent) {
    // Needs a loaded list: the category id of its first element scopes the web search. With an
    // empty list or a null category, nothing happens.
    if (detailArrayList.size() != 0) {
      final String category = detailArrayList.get(0).getCategoryid();
      if (category != null) {
        String query = intent.getStringExtra("query");
        String encodedQuery = "";
        // The query is trimmed and URL-encoded as UTF-8; if encoding fails, an empty string is
        // searched.
        try {
          encodedQuery = URLEncoder.encode(query.trim(), "UTF-8");
        } catch (final UnsupportedEncodingException e) {
          Log.e(TAG, "Encode error");
          e.printStackTrace();
        }

        new SearchTask().execute(category, encodedQuery);
      }
    }
  }

  /**
   * Inits delete mode for the merkzettel list
   */
  private void enableMerkzettelDeleteMode() {
    // Only the rows currently attached to the ListView are changed directly; the adapter is
    // switched to delete mode as well.
    final int detailListCount = detailList.getChildCount();
    for (int i = 0; i < detailListCount; i++) {
      // Each row's first child holds the delete button, tagged with the item id. Row i maps to
      // list index first visible position plus i; for example, with position 7 shown first, row 2
      // gets the id of element 9.
      final LinearLayout customListItem = (LinearLayout)detailList.getChildAt(i);
      final LinearLayout buttonLayout = (LinearLayout)customListItem.getChildAt(0);
      buttonLayout.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this,
        R.anim.layout_animation_row_right_slide));
      final ImageButton button = (ImageButton)buttonLayout.getChildAt(0);
      button.setOnClickListener(this);
      button.setTag(detailArrayList.get(detailList.getFirstVisiblePosition() + i).getId());
      buttonLayout.setVisibility(View.VISIBLE);
    }
    mbAdapter.setDeleteModeEnabled(true);
    MERKZETTEL_DELETE_MODE = true;
    // Adds the bar height to the current bottom padding. disableMerkzettelDeleteMode subtracts the
    // same amount, so enabling and disabling must stay paired.
    final int marginBottom = getResources().getDimensionPixelSize (R.dimen.merkzettel_mode_list_margin_bottom)
                             + detailList.getPaddingBottom ();
    detailList.setPadding(0, 0, 0, marginBottom);
    detailList.invalidate();

    // The bar shows one button labelled Fertig, which onClick recognises by that text; the second
    // button is hidden.
    final RelativeLayout buttonLayout = (RelativeLayout)findViewById(R.id.detailListButton);

    buttonLayout.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this,
      R.anim.layout_animation_row_left_slide));
    final Button button1 = (Button)buttonLayout.getChildAt(0);
    final View button2 = buttonLayout.getChildAt(1);

    button1.setText("Fertig");
    button1.setOnClickListener(this);

    button2.setVisibility(View.GONE);

    buttonLayout.setVisibility(View.VISIBLE);
  }

  /**
   * disables the merkzettel-delete-mode and hides the delete buttons
   */
  private void disableMerkzettelDeleteMode() {
    // Counts up to the list size, but only existing child views are hidden, because getChildAt
    // returns null past the attached rows.
    final int detailListCount = detailArrayList.size();
    for (int i = 0; i < detailListCount; i++) {
      final LinearLayout customListItem = (LinearLayout)detailList.getChildAt(i);
      if (customListItem != null) {
        customListItem.getChildAt(0).setVisibility(View.GONE);
      }
    }

    mbAdapter.setDeleteModeEnabled(false);
    MERKZETTEL_DELETE_MODE = false;

    final RelativeLayout buttonLayout = (RelativeLayout)findViewById(R.id.detailListButton);
    buttonLayout.setVisibility(View.GONE);
    // Takes away the padding added when the mode was enabled.
    final int marginBottom = detailList.getPaddingBottom() -
         getResources().getDimensionPixelSize (R.dimen.merkzettel_mode_list_margin_bottom);
    detailList.setPadding(0, 0, 0, marginBottom);
    detailList.invalidate();
  }

  /**
   * initialize saving mode
   */
  private void enableSavingMode() {
    // Each attached row's second child holds a checkbox, tagged with the row index i, and the
    // adapter listens to its check changes.
    final int detailListCount = detailList.getChildCount();
    for (int i = 0; i < detailListCount; i++) {
      final LinearLayout customListItem = (LinearLayout)detailList.getChildAt(i);
      final LinearLayout layoutTmp = (LinearLayout)customListItem.getChildAt(1);
      layoutTmp.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this,
        R.anim.layout_animation_row_right_slide));
      final CheckBox checkBox = (CheckBox)layoutTmp.getChildAt(0);
      checkBox.setTag(i);
      checkBox.setOnCheckedChangeListener(mbAdapter);
      layoutTmp.setVisibility(View.VISIBLE);
    }
    SAVING_MODE = true;
    mbAdapter.setSavingModeEnabled(true);

    // Adds the same bar height as delete mode, removed again in disableSavingMode.
    int marginBottom = getResources().getDimensionPixelSize (R.dimen.merkzettel_mode_list_margin_bottom)
                     + detailList.getPaddingBottom();
    detailList.setPadding(0, 0, 0, marginBottom);
    detailList.invalidate();

    // The bar shows Abbrechen on the first button and makes the second button visible; both are
    // routed to onClick.
    final RelativeLayout buttonLayout = (RelativeLayout)findViewById(R.id.detailListButton);

    buttonLayout.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this,
        R.anim.layout_animation_row_left_slide));
    final Button button1 = (Button)buttonLayout.getChildAt(0);
    final View button2 = buttonLayout.getChildAt(1);

    button1.setText("Abbrechen");
    button1.setOnClickListener(this);

    button2.setVisibility(View.VISIBLE);
    button2.setOnClickListener(this);

    buttonLayout.setVisibility(View.VISIBLE);
  }

  /**
   * disables the saving mode in which the user can check items to be saved offline
   */
  public void disableSavingMode() {
    // Unchecks and hides every attached checkbox, then leaves the mode in the adapter, hides the
    // bar and removes the extra padding.
    final int detailListCount = detailArrayList.size();
    for (int i = 0; i < detailListCount; i++) {
      final LinearLayout customListItem = (LinearLayout)detailList.getChildAt(i);
      if (customListItem != null) {
        final LinearLayout layoutTmp = (LinearLayout)customListItem.getChildAt(1);
        layoutTmp.setVisibility(View.GONE);
        final CheckBox checkBox = (CheckBox)layoutTmp.getChildAt(0);
        checkBox.setChecked(false);
      }
    }
    SAVING_MODE = false;
    mbAdapter.setSavingModeEnabled(false);

    final RelativeLayout buttonLayout = (RelativeLayout)findViewById(R.id.detailListButton);
    buttonLayout.setVisibility(View.GONE);
    final int marginBottom = detailList.getPaddingBottom() -
         getResources().getDimensionPixelSize (R.dimen.merkzettel_mode_list_margin_bottom);
    detailList.setPadding(0, 0, 0, marginBottom);
    detailList.invalidate();
  }

  /**
   * Shows the loading dialog only if loading lasts longer than 400 ms. A background thread sleeps,
   * then posts to a Handler created here on the calling UI thread, which checks ON_PROGRESS and
   * that the activity is not finishing. A fast load clears ON_PROGRESS first, so no dialog
   * appears.
   */
  public void maybeShowProgressDialog() {
    final Handler progressHandler = new Handler() {
      @Override
      public void handleMessage(final Message msg) {
        if (ON_PROGRESS && !isFinishing()) {
          // The dialog is cancelable; backing out of it dismisses it and finishes the activity.
          MyDialog = ProgressDialog.show(DetailListTabActivity.this, "",
            " Wird geladen ... ", true, true, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface arg0) {
                arg0.dismiss();
                finish();
              }
            }
          );
        }
      }
    };

    final Thread maybe = new Thread(new Runnable() {

      @Override
      public void run() {
        try {

          Thread.sleep(400);
          progressHandler.sendEmptyMessage(0);
        } catch (final InterruptedException e) {
          e.printStackTrace();
        }
      }
    });
    maybe.start();
  }

  /**
   * will be started in onCreate(), by populateListTask.execute()
   * status of it can be checked with populateListTask.getStatus() ->
   *  pending/cancelled/finished/running
   */
  public class PopulateListTask extends AsyncTask<Object, ArrayList<TourOrPoi>, Object> {
    /**
     * Case read from the first parameter in doInBackground; onPostExecute uses it to choose the
     * empty-list message, then resets it to 0.
     */
    private int currentCase;

    PopulateListTask() {
      currentCase = 0;
    }

    @Override
    protected void onPreExecute() {
      // ON_PROGRESS must be set before maybeShowProgressDialog so that the delayed check can see
      // it.
      ON_PROGRESS = true;
      maybeShowProgressDialog();
      progressBarDetailList.setVisibility(View.VISIBLE);
    }

    @Override
    protected Object doInBackground(final Object... p) {
      // Ids saved offline, used to mark each loaded item that is already stored.
      final HashSet<String> saveOfflineSet = api.getSaveOfflineSet();

      // Written on the worker thread and read on the UI thread by onTabChanged, onProgressUpdate
      // and onPostExecute.
      recievingDataFromWeb = true;

      //reset other SectionIndexer
      mbAdapter.resetSectionIndexer();

      ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();
      final Gson gson = new Gson();
      JsonReader reader = null;
      // p[0] is the case; the category case also reads p[1] as the details position, p[2] as the
      // parent position and p[3] as the tour flag.
      currentCase = (Integer)p[0];

      String filename;
      try {
        filename = null;
        // Opens the cached JSON for the case. Category and theme app lists try internal storage,
        // then the copy under assets/ApiCache. Top tips and Merkzettel read only internal storage,
        // so a missing file leads to the catch block below.
        switch (currentCase) {
        case AppProperties.DETAILLIST_CASE_CATEGORY:
          final int dPos = (Integer)p[1]; //detailPosition (details-position)
          final int parentPos = (Integer)p[2]; //parentPosition
          final boolean dTouren = (Boolean)p[3]; //touren

          filename = "oids-"+api.getCategoryID(parentPos, dPos, dTouren);
          try {
            reader = new JsonReader(new InputStreamReader(
                openFileInput(filename), "UTF-8")); //read from app internalStorage
          } catch (final IOException ioe) {
            reader = new JsonReader(new InputStreamReader(
                getAssets().open("ApiCache/"+filename), "UTF-8")); //read from /assets
          }
          break;
        case AppProperties.DETAILLIST_CASE_TOPTIPPS:
          filename = "oids-toptipps";
          reader = new JsonReader(new InputStreamReader(
              openFileInput(filename), "UTF-8"));
          break;
        case AppProperties.DETAILLIST_CASE_MERKZETTEL:
          filename = "oids-merkzettel";
          reader = new JsonReader(new InputStreamReader(
              openFileInput(filename), "UTF-8"));
          break;
        case AppProperties.DETAILLIST_CASE_THEMEAPP:
          filename = "oids-"+api.getThemenAppFilenameSuffix(topicUrl);
          try {
            reader = new JsonReader(new InputStreamReader(
                openFileInput(filename), "UTF-8"));
          } catch (final IOException ioe) {
            reader = new JsonReader(new InputStreamReader(
                getAssets().open("ApiCache/"+filename), "UTF-8"));
          }
          break;
        }

        // Positions of the array elements that belong to the requested regions; null means every
        // element is read. For example, positions {0, 2} read elements 0 and 2 and skip element 1
        // with skipValue.
        final Vector<Integer> tourPositions =
          api.recieveTourPositionsInArrayForRegion(filename, regions);

        int i = 0;
        reader.beginArray();
        // isCancelled is checked for each element, so a cancel stops reading early.
        while (reader.hasNext() && !isCancelled()) {
          if (tourPositions != null && !tourPositions.contains(i)) {
            reader.skipValue();
          } else {
            final TourOrPoi tour = gson.fromJson(reader, TourOrPoi.class);
            if (saveOfflineSet.contains(tour.getId()))
              tour.setSavedOffline(true);
            elements.add(tour);
            // Publishes in batches of 1500 and starts a fresh list each time, so the batch handed
            // to the UI thread is not changed afterwards. For example, 3200 elements go out as
            // 1500, 1500, and then 200 after the loop.
            if (elements.size() % 1500 == 0) {
              publishProgress(elements);
              elements = new ArrayList<TourOrPoi>();
            }
          }
          i++;
        }
        reader.endArray();
        reader.close();
        // Cleared before the last publish, so the final update moves from the hidden tab to tab 0
        // and onPostExecute builds the section indexer.
        recievingDataFromWeb = false;
        publishProgress(elements);

        // After a successful read, asks the api to update its stored ids for category and theme
        // app lists.
        switch (currentCase) {
        case AppProperties.DETAILLIST_CASE_CATEGORY:
          final int dPos = (Integer)p[1]; //getDetailsPosition
          final int parentPos = (Integer)p[2]; //getParentPosition
          final boolean dTouren = (Boolean)p[3]; //getTouren
          api.updateCategoryOids(api.getCategoryID(parentPos, dPos, dTouren), dTouren);
          break;
        case AppProperties.DETAILLIST_CASE_THEMEAPP:
          api.updateThemeOids(topicUrl);
          break;
        }

      } catch (final Exception e) {// no caching? ->get data from web
        Log.d(TAG, "PopulateListTask: file not found -> get data from web");
        // Closes a half-read reader; errors while closing are ignored.
        try {
          if (reader != null)
            reader.close();
        } catch (final IOException ioe) {
        }
        // there was a cancel
        if (isCancelled())
          return null;
        // Only category and theme app lists can be fetched from the web. For other cases requests
        // stays null and the task ends with whatever was already published.
        String[] requests = null;
        boolean dTouren = false;
        filename = null;
        switch (currentCase) {
        case AppProperties.DETAILLIST_CASE_CATEGORY:
          final int dPos = (Integer)p[1]; //getDetailsPosition
          final int parentPos = (Integer)p[2]; //getParentPosition
          dTouren = (Boolean)p[3]; //getTouren

          requests = api.createObjectsRequestString(parentPos, dPos, dTouren);
          filename = api.getCategoryID(parentPos, dPos, dTouren);
          break;
        case AppProperties.DETAILLIST_CASE_THEMEAPP:
          dTouren = true;
          final String topicId = api.buildRequestStringForThemenApp(topicUrl);
          requests = api.createObjectsRequestStringForThemenApp(topicId);
          filename = api.getThemenAppFilenameSuffix(topicUrl);
          break;
        }

        if (requests == null) {
          //if something failed: break AsyncTask
          Log.d(TAG, "RequestStrings null, break AsyncTask");
        } else {
          ArrayList<TourOrPoi> arrayToSort = new ArrayList<TourOrPoi>();
          ArrayList<?> fromWeb;
          // One web request per array entry; each result is published at once and also collected
          // for the cache.
          for (int j = 0; j < requests.length && !isCancelled(); j++) {
            if (dTouren)
              fromWeb = api.getFullDataGsonsFromWeb(requests[j], currentCase);
            else
              fromWeb = api.getFullDataGsonsFromWeb(requests[j], currentCase);
            if (fromWeb != null && !isCancelled()) {
              ArrayList<TourOrPoi> toPublish;

              if (regions != null) {
                // only publish the objects of the requested regions
                toPublish = new ArrayList<TourOrPoi>();
                // An object is kept if any of its regions matches any requested region; objects
                // without regions are dropped.
                for (final TourOrPoi tourOrPoi : (ArrayList<TourOrPoi>)fromWeb) {
                  final ArrayList<String> tourRegions = tourOrPoi.getRegions();
                  if (tourRegions != null) {
                    for (int k = 0; k < regions.length; k++) {
                      if (tourRegions.contains(regions[k])) {
                        toPublish.add(tourOrPoi);
                        break;
                      }
                    }
                  }
                }
                publishProgress(toPublish);
              } else {
                toPublish = (ArrayList<TourOrPoi>)fromWeb;
                publishProgress(toPublish);
              }

              @SuppressWarnings("unchecked")
              final ArrayList<TourOrPoi> fromWeb2 = (ArrayList<TourOrPoi>)fromWeb;
              // The cache receives every fetched object, including those left out by the region
              // filter.
              arrayToSort.addAll(fromWeb2);
            }
          }

          // Only a fetch that was not cancelled is sorted by title and written to internal storage
          // under filename.
          if (!isCancelled()) {
            Collections.sort(arrayToSort, new TourOrPoiAlphabetComparator());
            api.cacheGsonsToInternalStorage(filename, 0, arrayToSort);
            arrayToSort.clear();
            Log.d(TAG, "PopulateListTask: data from web cached to internalStorage");
          } else {
            // On a completed fetch the flag stays set until onPostExecute, so the section indexer
            // step there is skipped for web data.
            recievingDataFromWeb = false;
          }
        }
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(final ArrayList<TourOrPoi>... update) {
      // Runs on the UI thread for each batch; the first one clears ON_PROGRESS and dismisses the
      // dialog if it has already appeared.
      ON_PROGRESS = false;
      if (MyDialog != null) {
        if (MyDialog.isShowing())
          MyDialog.dismiss();
      }
      if (!recievingDataFromWeb) {
        if (tabhostDetailList.getCurrentTab() == 4)
          tabhostDetailList.setCurrentTab(0);
      }
      // update[0] is the single list given to publishProgress; it is appended to detailArrayList
      // and the adapter is told to refresh.
      detailArrayList.addAll(update[0]);
      mbAdapter.notifyDataSetChanged(); // notifies the adapter to update its data to display
    }

    @Override
    protected void onPostExecute(final Object result) {
      ON_PROGRESS = false;
      progressBarDetailList.setVisibility(View.GONE);
      // No rows after loading: on the Merkzettel this means the list is empty, and in any other
      // case neither the cache nor the web delivered data. Ok finishes the activity.
      if (mbAdapter.getCount() == 0) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(DetailListTabActivity.this);
        String title, message;
        if (currentCase == AppProperties.DETAILLIST_CASE_MERKZETTEL) {
          title = "Ihr Merkzettel ist leer";
          message = "Sie können den Merkzettel über den Menüpunkt 'Mehr' in der Touren- " +
              "bzw. POI-Detailansicht befüllen.";
        } else {
          title = "Verbindungsfehler";
          message = "Die Daten konnten nicht geladen werden, bitte überprüfen "
              + "Sie Ihre Internetverbindung.";
        }
        builder.setTitle(title).
          setMessage(message).
          setCancelable(false).
          setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
              //Positive Button
              finish();
            }
          });
        final AlertDialog alert = builder.create();
        alert.show();
      }
      //done reading file
      if (!recievingDataFromWeb) {
        // After a file read, the section indexer is built from the full list and the list is laid
        // out again; web data skips this step.
        detailList.setFastScrollEnabled(false);
        mbAdapter.initializeSectionIndexer();
        detailList.setFastScrollEnabled(true);
        updateListSectioner();

        mbAdapter.notifyDataSetChanged();
      }
      // Cleared in every case so that the sort tabs work again.
      recievingDataFromWeb = false;

      //requires arrayList to be set
      if (tabhostDetailList.getCurrentTab() != 0)
        onTabChanged(tabhostDetailList.getCurrentTabTag());
      currentCase = 0;
    }
  }

  /**
   * searches the current list of TourOrPoi objects via the web api.
   * params: category id of the list and the encoded search string
   */
  public class SearchTask extends AsyncTask<String, Object, ArrayList<TourOrPoi>> {
    /**
     * Encoded query kept from doInBackground so that onPostExecute can decode it for the header.
     */
    private String searchString;

    @Override
    protected void onPreExecute() {
      // Same delayed dialog as PopulateListTask, dismissed in onPostExecute.
      ON_PROGRESS = true;
      maybeShowProgressDialog();
    }

    @Override
    protected ArrayList<TourOrPoi> doInBackground(final String... params) {
      // params[0] is the category id and params[1] the URL-encoded query.
      final String identifier = params[0];
      searchString = params[1];

      // The web search returns matching ids; an empty list ends the task with null, meaning no
      // hits.
      ArrayList<String> ids = api.searchOnWeb(searchString, identifier, thisCase);
      if (ids.size() == 0) {
        return null;
      }

      // Filled here and shown as searchedArrayList only in onPostExecute, on the UI thread.
      final ArrayList<TourOrPoi> searchResults = new ArrayList<TourOrPoi>();

      String id;
      // Keeps only ids found in the loaded list, taking the first match for each; other ids are
      // dropped. For example, ids [a, x] with only a loaded give one result.
      for (int j = 0; j < ids.size(); j++) {
        id = ids.get(j);
        for (int i = 0; i < detailArrayList.size(); i++) {
          if (id.equals(detailArrayList.get(i).getId())) {
            searchResults.add(detailArrayList.get(i));
            break;
          }
        }
      }
      if (searchResults.size() > 0) {
        Collections.sort(searchResults, new TourOrPoiAlphabetComparator());
        return searchResults;
      } else
        return null;
    }

    @Override
    protected void onPostExecute(final ArrayList<TourOrPoi> result) {
      ON_PROGRESS = false;
      if (MyDialog != null) {
        if (MyDialog.isShowing())
          MyDialog.dismiss();
      }
      // null covers both cases: no ids from the web, and no returned id found in the loaded list.
      if (result == null) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(DetailListTabActivity.this);
        builder.setTitle("Kein Ergebnis").
          setMessage("Die Suche war leider erfolglos").
          setCancelable(false).
          setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
              //Positive Button
              dialog.dismiss();
            }
          });
        final AlertDialog alert = builder.create();
        alert.show();

      } else { // result not null, bind result to listView
        // From here on, clicks and getCurrentListElements use the results until the search is
        // closed.
        searchedArrayList = result;
        mbAdapter.setElements(result);

        // Rebuilds the section indexer for the result list, with fast scroll off meanwhile, and
        // lays the list out again.
        detailList.setFastScrollEnabled(false);
        mbAdapter.initializeSectionIndexer();
        detailList.setFastScrollEnabled(true);
        updateListSectioner();

        // Notifys the adapter to update its data to display
        mbAdapter.notifyDataSetChanged();
        detailList.setAdapter(mbAdapter);
        try {
          // Decoded back from URL encoding for display; for example, a query a b encoded as a+b is
          // shown as a b.
          searchString = URLDecoder.decode(searchString, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
          Log.e(TAG, "searchTask: encode error");
        }
        //neuer Titel / Headertext:
        tabsHeader.setText("Suche nach „" + searchString + "”");

        // On the map tab the overlays are redrawn from the results; tabs 2 and 3 resort the
        // results, and tab 0 keeps the title order set in doInBackground.
        if (tabhostDetailList.getCurrentTab() == 1) {
          // updates the map (google or OSM)
          onTabChanged(mapsTab);
        } else {
          if (tabhostDetailList.getCurrentTab() == 2)
            mbAdapter.sortByDistance();
          if (tabhostDetailList.getCurrentTab() == 3)
            mbAdapter.sortByTime();
        }

        // Shows the close button tagged CLOSESEARCH, which onClick routes to closeSearchResults.
        final LinearLayout searchCloseBtnLayout =
          (LinearLayout)findViewById(R.id.searchCloseButton);

        searchCloseBtnLayout.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(
          DetailListTabActivity.this, R.anim.layout_animation_row_left_slide));
        final View button = searchCloseBtnLayout.getChildAt(0);

        button.setTag("CLOSESEARCH");
        button.setOnClickListener(DetailListTabActivity.this);

        searchCloseBtnLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * toggles the list width by one pixel so the list and its fast scroll section indexer are laid out again
   */
  public void updateListSectioner() {
    // Calls alternate: with the flag set the width is -1, which is FILL_PARENT; otherwise it is
    // the current width minus one. For example, a 480-pixel list becomes 479 wide on one call and
    // fill-parent on the next. The bottom margin is copied so the ad margin set in onReceiveAd is
    // kept.
    int newWidth;
    if (FLAG_THUMB_PLUS)
      newWidth = -1;
    else
      newWidth = detailList.getWidth()-1;
    final RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
        newWidth, RelativeLayout.LayoutParams.FILL_PARENT);
    l.bottomMargin = ((RelativeLayout.LayoutParams)detailList.getLayoutParams()).bottomMargin;
    detailList.setLayoutParams(l);
    FLAG_THUMB_PLUS = !FLAG_THUMB_PLUS;
  }

  /**
   * The remaining AdListener callbacks need no handling here.
   */
  @Override
  public void onDismissScreen(final Ad arg0) {
  }

  @Override
  public void onFailedToReceiveAd(final Ad arg0, final AdRequest.ErrorCode arg1) {
  }

  @Override
  public void onLeaveApplication(final Ad arg0) {
  }

  @Override
  public void onPresentScreen(final Ad arg0) {
  }

  @Override
  public void onReceiveAd(final Ad arg0) {
    // The banner is added only once; a later ad finds the layout non-empty and changes nothing.
    // The list's bottom margin becomes its bottom padding plus the bar dimension, leaving room for
    // the banner.
    if (adViewLayout.getChildCount() == 0) {
      adViewLayout.addView(adView);
      final RelativeLayout.LayoutParams lp =
            (RelativeLayout.LayoutParams)detailList.getLayoutParams();
      int marginBottom = detailList.getPaddingBottom()
                         + getResources().getDimensionPixelSize(R.dimen.merkzettel_mode_list_margin_bottom);
      lp.setMargins(0, 0, 0, marginBottom);
      detailList.setLayoutParams(lp);
      detailList.invalidate();
    }
  }
}
