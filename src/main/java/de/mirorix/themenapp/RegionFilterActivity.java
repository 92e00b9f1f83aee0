/*
 * Lets the user pick a region in one of three ways: cascading country, province and region
 * spinners, a search field with autocomplete over all regions, or the current location. onCreate
 * wires the views and starts PopulateSpinnersTask, which loads the region tree in the background
 * and fills the spinner lists and the search adapter. In the category and theme-app cases it then
 * starts BlankOutSpinnerTask, which disables entries whose ids are missing from a set the API
 * returns. Every path ends in DetailListTabActivity, which gets the same pass-through extras plus
 * a "regions" array of ids. regionTree and allRegions stay null until loading ends, and the
 * handlers that depend on them do nothing before then.
 */
package de.mirorix.themenapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import de.mirorix.alpregio.BadHindelang.AppProperties;
import de.mirorix.alpregio.BadHindelang.DetailListTabActivity;
import de.mirorix.alpregio.BadHindelang.LocationManagement;
import de.mirorix.alpregio.BadHindelang.OAApi;
import de.mirorix.alpregio.BadHindelang.R;
import de.mirorix.objects.Region;
import de.mirorix.utils.RegionAlphabetComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class RegionFilterActivity extends Activity implements
		OnItemSelectedListener, OnClickListener, OnItemClickListener {

	private Button selectButton;
	private Spinner spinnerRegions, spinnerProvinces, spinnerCountries;
	private AutoCompleteTextView autoCompleteSearch;
	private ImageButton gpsButton;
	private ToggleButton toggle1, toggle2;
	private RelativeLayout tab1;
	private LinearLayout tab2;
	private TextView regionFilterHeader;
	/**
	 * Case passed on to the detail list; it also decides which BlankOutSpinnerTask request runs
	 * after loading.
	 */
	private int thisCase;
	private String topicUrl;
	private String headerText;
	/**
	 * Passed through unchanged; in the category case positions[1] and positions[0] feed
	 * getCategoryID.
	 */
	private int[] positions;
	private CustomSpinnerAdapter adapterCountries, adapterProvinces,
			adapterRegions, adapterSearchAutoComplete;
	/**
	 * Loading dialog shown by maybeShowProgressDialog; cancelling it closes the screen.
	 */
	private ProgressDialog MyDialog;
	private boolean touren;
	/**
	 * Dialog shown while waiting for a location fix; cancelling it only stops the request.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Kept in a field so the cancel handler and onDestroy can unregister the same listener.
	 */
	private LocationListener locationListener;
	/**
	 * Backing lists for the three spinner adapters built in onCreate; they are cleared and
	 * refilled in place, then the adapter is notified.
	 */
	private ArrayList<Region> spinnerVecCountries, spinnerVecProvinces,
			spinnerVecRegions, allRegions;
	/**
	 * Country nodes whose getRegion() gives provinces, whose getRegion() gives regions;
	 * onItemSelected looks up the selected country by spinner position.
	 */
	private ArrayList<Region> regionTree;
	private OAApi api;
	/**
	 * True while PopulateSpinnersTask runs; the delayed dialog appears only if this is still true
	 * after 400 ms.
	 */
	private boolean ON_PROGRESS = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regionfilter_tabs);
		this.api = OAApi.instance(this);
		// set region filter title
		regionFilterHeader = (TextView) findViewById(R.id.regionFilterHeader);
		regionFilterHeader.setText("Region wählen");
		// set tabs
		this.tab1 = (RelativeLayout) findViewById(R.id.filtertab1);
		this.tab2 = (LinearLayout) findViewById(R.id.filtertab2);
		// The spinner tab is shown first, matching toggle1 being checked below.
		this.tab2.setVisibility(View.GONE);
		// set selectButton
		this.selectButton = (Button) findViewById(R.id.selectButton);
		this.selectButton.setOnClickListener(this);
		// set toggles
		this.toggle1 = (ToggleButton) findViewById(R.id.toggle1);
		this.toggle1.setOnClickListener(this);
		this.toggle1.setChecked(true);
		this.toggle2 = (ToggleButton) findViewById(R.id.toggle2);
		this.toggle2.setOnClickListener(this);
		this.toggle2.setChecked(false);
		// set gps button
		this.gpsButton = (ImageButton) findViewById(R.id.GpsButton);
		this.gpsButton.setOnClickListener(this);
		// set search autocomplete with spinner adapter
		this.autoCompleteSearch = (AutoCompleteTextView) findViewById(R.id.autocomplete_search);
		this.autoCompleteSearch.setOnClickListener(this);
		this.autoCompleteSearch.setOnItemClickListener(this);
		// set spinner
		// + set countries spinner
		this.spinnerCountries = (Spinner) findViewById(R.id.spinnerCountries);
		this.spinnerCountries.setOnItemSelectedListener(this);
		this.spinnerVecCountries = new ArrayList<Region>();
		this.adapterCountries = new CustomSpinnerAdapter(this,
				android.R.layout.simple_spinner_item,
				this.spinnerVecCountries);
		this.adapterCountries
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinnerCountries.setPrompt("Land wählen");
		this.spinnerCountries.setAdapter(this.adapterCountries);
		// + set provinces spinner
		this.spinnerProvinces = (Spinner) findViewById(R.id.spinnerProvinces);
		this.spinnerProvinces.setOnItemSelectedListener(this);
		this.spinnerVecProvinces = new ArrayList<Region>();
		this.adapterProvinces = new CustomSpinnerAdapter(this,
				android.R.layout.simple_spinner_item,
				this.spinnerVecProvinces);
		this.adapterProvinces
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinnerProvinces.setPrompt("Bundesland wählen");
		this.spinnerProvinces.setAdapter(this.adapterProvinces);
		// + set regions spinner
		this.spinnerRegions = (Spinner) findViewById(R.id.spinnerRegions);
		this.spinnerRegions.setOnItemSelectedListener(this);
		this.spinnerVecRegions = new ArrayList<Region>();
		this.adapterRegions = new CustomSpinnerAdapter(this,
				android.R.layout.simple_spinner_item,
				this.spinnerVecRegions);
		this.adapterRegions
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinnerRegions.setPrompt("Region wählen");
		this.spinnerRegions.setAdapter(this.adapterRegions);
		// get topicUrl and tour flag from the intent
		this.topicUrl = getIntent().getStringExtra("topicUrl");
		this.touren = getIntent().getBooleanExtra("touren", false);
		// restore activity state if rotated or get saved state if killed
		if (savedInstanceState == null) {
			headerText = getIntent().getStringExtra("headerText");
			positions = getIntent().getIntArrayExtra("positions");
			// Without a CASE extra the screen behaves as the category case, which runs the
			// category request after loading.
			thisCase = getIntent().getIntExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
			topicUrl = getIntent().getStringExtra("topicUrl");
		} else {
			// A saved location is restored only when the static field is empty, as after the
			// process was recreated, so a fix that is already present is not overwritten.
			if (LocationManagement.CURRENT_LOCATION == null) {
				double[] currentLocation = savedInstanceState
						.getDoubleArray("currentLocation");
				if (currentLocation != null) {
					Location current = new Location("current");
					current.setLatitude(currentLocation[0]);
					current.setLongitude(currentLocation[1]);
					LocationManagement.CURRENT_LOCATION = current;
				}
			}
			headerText = savedInstanceState.getString("headerText");
			positions = savedInstanceState.getIntArray("positions");
			thisCase = savedInstanceState.getInt("CASE");
			topicUrl = savedInstanceState.getString("topicUrl");
			int whichToogleButton = savedInstanceState.getInt("toggleButton");
			// The value 1 means toggle1 was active and any other value means toggle2. Replaying
			// the click restores which tab is visible; for toggle2 it also opens the search
			// dropdown, which needs the attached window, so that click waits for it.
			if (whichToogleButton == 1) {
				onClick(toggle1);
			} else {
				autoCompleteSearch.post(new Runnable() {
					public void run() {
						onClick(toggle2);
					}
				});
			}
		}
		// The three zeros select the first country, its first province and that province's first
		// region. Both fresh and restored starts reload the tree from the API.
		new PopulateSpinnersTask().execute(0, 0, 0);
	}

	@Override
	protected void onDestroy() {
		// a pending location request would open the list from this closed screen
		if (locationListener != null) {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE))
					.removeUpdates(locationListener);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("headerText", headerText);
		savedInstanceState.putIntArray("positions", positions);
		savedInstanceState.putInt("CASE", thisCase);
		savedInstanceState.putString("topicUrl", topicUrl);
		// Stored as 1 or 2 to match the check in onCreate, where any value other than 1 restores
		// the search tab.
		if (toggle1.isChecked()) {
			savedInstanceState.putInt("toggleButton", 1);
		} else {
			savedInstanceState.putInt("toggleButton", 2);
		}
		// Saved as [latitude, longitude], the order onCreate reads back.
		if (LocationManagement.CURRENT_LOCATION != null) {
			double[] currentLocation = {
					LocationManagement.CURRENT_LOCATION.getLatitude(),
					LocationManagement.CURRENT_LOCATION.getLongitude() };
			savedInstanceState.putDoubleArray("currentLocation", currentLocation);
		}
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * The Handler is created on the calling thread, the UI thread from onPreExecute, so the
	 * message posted by the sleeping thread shows the dialog there. If loading finishes within 400
	 * ms, ON_PROGRESS is already false and no dialog flashes. The isFinishing check avoids showing
	 * a dialog on a closing screen.
	 */
	public void maybeShowProgressDialog() {
		Handler progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (ON_PROGRESS && !isFinishing()) {
					MyDialog = ProgressDialog.show(RegionFilterActivity.this,
							"", " Wird geladen ... ", true, true,
							new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									arg0.dismiss();
									// Without the loaded tree the screen has nothing to offer, so
									// cancelling the load closes it.
									finish();
								}
							});
				}
			}
		};

		Thread maybe = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// If loading takes more than 0.4 sec, show dialog
					Thread.sleep(400);
					progressHandler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		maybe.start();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Choosing a country rebuilds the province list from its children and the region list from
		// the children of its first province. For a country with provinces A and B, the provinces
		// become [A, B] and the regions become A's regions.
		if (parent == spinnerCountries && regionTree != null) {
			Region regionCountry = regionTree.get(position);
			if (regionCountry != null) {
				spinnerVecProvinces.clear();
				ArrayList<Region> vPr = regionCountry.getRegion();
				if (vPr != null) {
					for (int i = 0; i < vPr.size(); i++) {
						Region rP = vPr.get(i);
						if (rP != null) {
							spinnerVecProvinces.add(rP);
							if (rP != null && i == 0) {
								spinnerVecRegions.clear();
								ArrayList<Region> vRe = rP.getRegion();
								if (vRe != null) {
									for (int j = 0; j < vRe.size(); j++) {
										Region rR = vRe.get(j);
										if (rR != null) {
											spinnerVecRegions.add(rR);
										}
									}
								}
							}
						}
					}
				}
			}
			// The old selection index may point past the new, shorter list, so each spinner is
			// moved to the position its adapter reports.
			adapterProvinces.notifyDataSetChanged();
			spinnerProvinces.setSelection(adapterProvinces.getFirstUsefullPosition());
			adapterRegions.notifyDataSetChanged();
			spinnerRegions.setSelection(adapterRegions.getFirstUsefullPosition());
		}
		// The province position indexes into the province list of the currently selected country,
		// and only the region list is rebuilt.
		if (parent == spinnerProvinces && regionTree != null) {
			int countryPos = spinnerCountries.getSelectedItemPosition();
			Region regionCountry = regionTree.get(countryPos);
			if (regionCountry != null) {
				ArrayList<Region> vPr = regionCountry.getRegion();
				if(vPr != null){
					Region rP = vPr.get(position);
					if (rP != null) {
						spinnerVecRegions.clear();
						ArrayList<Region> vRe = rP.getRegion();
						if (vRe != null) {
							for (int i = 0; i < vRe.size(); i++) {
								Region rR = vRe.get(i);
								if (rR != null) {
									spinnerVecRegions.add(rR);
								}
							}
						}
					}
				}
			}
			adapterRegions.notifyDataSetChanged();
			spinnerRegions.setSelection(adapterRegions.getFirstUsefullPosition());
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View view) {
		// If the toggle1 button was clicked
		if (view == this.toggle1) {
			// Hide the keyboard the search field may have opened before switching back to the
			// spinners.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			this.toggle1.setChecked(true);
			this.toggle2.setChecked(false);
			this.tab2.setVisibility(View.GONE);
			this.tab1.setVisibility(View.VISIBLE);
			// If the toggle2 button was clicked
		} else if (view == this.toggle2) {
			this.toggle2.setChecked(true);
			this.toggle1.setChecked(false);
			this.tab1.setVisibility(View.GONE);
			this.tab2.setVisibility(View.VISIBLE);
			// Opening the dropdown at once shows the full region list without typing.
			if (!autoCompleteSearch.isPopupShowing()) {
				autoCompleteSearch.showDropDown();
			}
			// If selectButton was clicked
		} else if (view == this.selectButton) {
			// Only the single selected region is sent, as a one-element id array.
			Region selectedRegion = (Region) this.spinnerRegions
					.getSelectedItem();
			// none while the regions load or when the province has none
			if (selectedRegion == null) {
				return;
			}
			Intent TabViewIntent = new Intent(this, DetailListTabActivity.class);
			String[] rIDs = new String[1];
			rIDs[0] = selectedRegion.getId();
			TabViewIntent.putExtra("CASE", this.thisCase);
			TabViewIntent.putExtra("headerText", this.headerText);
			TabViewIntent.putExtra("topicUrl", this.topicUrl);
			TabViewIntent.putExtra("positions", this.positions);
			TabViewIntent.putExtra("regions", rIDs);
			TabViewIntent.putExtra("touren", this.touren);
			startActivity(TabViewIntent);
			// If autocomplete/dropdown menu search was clicked
		} else if (view == this.autoCompleteSearch) {
			// Clearing the text first makes the dropdown show every region again instead of the
			// last filtered result.
			this.autoCompleteSearch.setText("");
			this.autoCompleteSearch.showDropDown();
			// If GPS button was clicked
		} else if (view == this.gpsButton) {
			// A known location is reused directly; otherwise a new fix is requested.
			if (LocationManagement.CURRENT_LOCATION == null) {

				final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

				boolean isGPS_on = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);

				boolean isNetwork_on = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				if (!isGPS_on && !isNetwork_on) {

					Toast.makeText(this, "GPS ist deaktiviert.", Toast.LENGTH_SHORT)
							.show();

				} else {
					// Define a listener that responds to location updates
					locationListener = new LocationListener() {
						@Override
						public void onLocationChanged(Location location) {
							// Called when a new location is found by the
							// location provider.
							LocationManagement.CURRENT_LOCATION = location;
							// One fix is enough, so updates stop after the first callback.
							locationManager.removeUpdates(this);
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							onGpsReady();
						}

						@Override
						public void onStatusChanged(String provider,
								int status, Bundle extras) {
						}

						@Override
						public void onProviderEnabled(String provider) {
						}

						@Override
						public void onProviderDisabled(String provider) {
						}

					};
					String provider = "";
					// GPS is preferred when both providers are on; network is used only when GPS
					// is off.
					if (isGPS_on) {
						provider = LocationManager.GPS_PROVIDER;
					} else {
						provider = LocationManager.NETWORK_PROVIDER;
					}

					// Register the listener with the Location Manager to
					// receive
					// location updates
					locationManager.requestLocationUpdates(provider, 0, 0,
							locationListener);

					progressDialog = ProgressDialog.show(
							RegionFilterActivity.this, "",
							"Standort wird bestimmt ... ", true, true,
							new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									arg0.dismiss();
									// Cancelling stops the request but keeps the user on this
									// screen.
									locationManager
											.removeUpdates(locationListener);
								}
							});
				}
			} else {
				onGpsReady();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is read from the adapter by the clicked position, which refers to the list
		// currently shown under the typed text.
		Region selectedRegion = (Region) this.autoCompleteSearch.getAdapter()
				.getItem(position);
		Intent TabViewIntent = new Intent(this, DetailListTabActivity.class);
		TabViewIntent.putExtra("CASE", this.thisCase);
		TabViewIntent.putExtra("headerText", this.headerText);
		TabViewIntent.putExtra("topicUrl", this.topicUrl);
		TabViewIntent.putExtra("positions", this.positions);
		String[] rIDs = { selectedRegion.getId() };
		TabViewIntent.putExtra("regions", rIDs);
		TabViewIntent.putExtra("touren", this.touren);
		startActivity(TabViewIntent);
	}

	private void onGpsReady() {
		// the regions are not loaded yet
		if (allRegions == null) {
			return;
		}
		ArrayList<String> foundIds = new ArrayList<String>();
		double latitude = LocationManagement.CURRENT_LOCATION.getLatitude();
		double longitude = LocationManagement.CURRENT_LOCATION.getLongitude();
		// Every region whose bounding box contains the point is collected. A point inside two
		// overlapping boxes gives two ids, and a point in none gives an empty array.
		for (Region region : allRegions) {
			if (region.isInBbox(latitude, longitude)) {
				foundIds.add(region.getId());
			}
		}
		String[] regionIDs = new String[foundIds.size()];
		regionIDs = foundIds.toArray(regionIDs);
		Intent TabViewIntent = new Intent(this,	DetailListTabActivity.class);
		TabViewIntent.putExtra("CASE", thisCase);
		TabViewIntent.putExtra("headerText", headerText);
		TabViewIntent.putExtra("topicUrl", topicUrl);
		TabViewIntent.putExtra("positions", positions);
		TabViewIntent.putExtra("regions", regionIDs);
		TabViewIntent.putExtra("touren", touren);
		startActivity(TabViewIntent);
	}

	/**
	 * The single parameter is a category id or a theme-app filename suffix, chosen in
	 * PopulateSpinnersTask.onPostExecute.
	 */
	private class BlankOutSpinnerTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {

			// The returned set holds ids at all three levels. With a set {c1, p1}, country c1 and
			// province p1 stay enabled, but a region r1 under them is disabled because r1 is
			// missing.
			HashSet<String> tregions = api.recieveRegionIdsOfTours(params[0]);

			for (int c = 0; c < regionTree.size(); c++) {
				boolean countryDisabled = false;
				Region rC = regionTree.get(c);
				String rCId = rC.getId();
				// A disabled country cascades. Through countryDisabled all of its provinces and their
				// regions are disabled, whether or not their own ids appear in the set.
				if (!tregions.contains(rCId)) {
					adapterCountries.disableItem(rC);
					countryDisabled = true;
				}
				ArrayList<Region> vPr = rC.getRegion();
				if (vPr != null) {
					for (int p = 0; p < vPr.size(); p++) {
						Region rP = vPr.get(p);
						String rPId = rP.getId();
						boolean provinceDisabled = false;
						if (countryDisabled) {
							adapterProvinces.disableItem(rP);
						} else if (!tregions.contains(rPId)) {
							adapterProvinces.disableItem(rP);
							provinceDisabled = true;
						}
						ArrayList<Region> vRe = rP.getRegion();
						if (vRe != null) {
							for (int r = 0; r < vRe.size(); r++) {
								Region rR = vRe.get(r);
								String rRId = rR.getId();
								// The search adapter is disabled in step with the region spinner,
								// so a region blocked in one is blocked in the other.
								if (countryDisabled || provinceDisabled) {
									adapterRegions.disableItem(rR);
									adapterSearchAutoComplete.disableItem(rR);
								} else if (!tregions.contains(rRId)) {
									adapterRegions.disableItem(rR);
									adapterSearchAutoComplete.disableItem(rR);
								}
							}
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Every adapter is notified once after the whole walk, then each spinner moves to the
			// position its adapter reports.
			adapterCountries.notifyDataSetChanged();
			adapterProvinces.notifyDataSetChanged();
			adapterRegions.notifyDataSetChanged();
			adapterSearchAutoComplete.notifyDataSetChanged();
			spinnerCountries.setSelection(adapterCountries
					.getFirstUsefullPosition());
			spinnerProvinces.setSelection(adapterProvinces
					.getFirstUsefullPosition());
			spinnerRegions.setSelection(adapterRegions
					.getFirstUsefullPosition());
		}
	}

	private class PopulateSpinnersTask extends
			AsyncTask<Integer, Void, HashSet<Region>> {

		/**
		 * Positions requested in execute; the same values are selected again in onPostExecute.
		 */
		private int cPos, pPos, rPos;
		// filled in the background; the spinners' lists take them over in onPostExecute
		private ArrayList<Region> countries = new ArrayList<Region>(),
				provinces = new ArrayList<Region>(), regions = new ArrayList<Region>();

		@Override
		protected void onPreExecute() {
			// The flag is set before the delayed dialog is scheduled, so the dialog's check sees
			// the load as running.
			ON_PROGRESS = true;
			maybeShowProgressDialog();
		}

		@Override
		protected HashSet<Region> doInBackground(Integer... params) {

			cPos = params[0];
			pPos = params[1];
			rPos = params[2];
			// Every region from every province is collected for the search list; the set merges
			// duplicates by Region equality.
			HashSet<Region> allR = new HashSet<Region>();

			// All three spinner lists are filled from this tree in order. Countries keep their
			// tree order, only country cPos contributes provinces, and its province pPos the
			// regions.
			regionTree = api.getRegionTree();

			for (int c = 0; c < regionTree.size(); c++) {
				Region rC = regionTree.get(c);
				if (rC != null) {
					countries.add(rC);
					ArrayList<Region> vPr = rC.getRegion();
					if (vPr != null) {
						for (int p = 0; p < vPr.size(); p++) {
							Region rP = vPr.get(p);
							if (rP != null) {
								// Only provinces of country cPos are taken, and only regions of
								// province pPos within it.
								if (c == cPos) {
									provinces.add(rP);
								}
								ArrayList<Region> vRe = rP.getRegion();
								if (vRe != null) {
									allR.addAll(vRe);
									if (c == cPos && p == pPos) {
										regions.addAll(vRe);
									}
								}
							}
						}
					}
				}
			}
			return allR;
		}

		@Override
		protected void onPostExecute(HashSet<Region> allR) {
			ON_PROGRESS = false;
			if (MyDialog != null && MyDialog.isShowing()) {
				MyDialog.dismiss();
			}
			// The set has no order, so it is copied into a list and sorted with
			// RegionAlphabetComparator for the search dropdown.
			allRegions = new ArrayList<Region>(allR);

			Collections.sort(allRegions, new RegionAlphabetComparator());
			// The search adapter exists only from here on, and BlankOutSpinnerTask, started below,
			// uses it.
			adapterSearchAutoComplete = new CustomSpinnerAdapter(
					RegionFilterActivity.this,
					android.R.layout.simple_dropdown_item_1line, allRegions);
			autoCompleteSearch.setAdapter(adapterSearchAutoComplete);
			adapterSearchAutoComplete.notifyDataSetChanged();

			// addAll keeps the list objects the spinner adapters were built on in onCreate.
			spinnerVecCountries.addAll(countries);
			spinnerVecProvinces.addAll(provinces);
			spinnerVecRegions.addAll(regions);
			adapterCountries.notifyDataSetChanged();
			adapterProvinces.notifyDataSetChanged();
			adapterRegions.notifyDataSetChanged();

			spinnerCountries.setSelection(cPos);
			spinnerProvinces.setSelection(pPos);
			spinnerRegions.setSelection(rPos);

			// In any other case no blanking request runs and every entry stays enabled.
			if (thisCase == AppProperties.DETAILLIST_CASE_CATEGORY) {
				BlankOutSpinnerTask b = new BlankOutSpinnerTask();
				// Note the argument order: positions[1] comes before positions[0].
				b.execute(api.getCategoryID(positions[1], positions[0], touren));
			}
			if (thisCase == AppProperties.DETAILLIST_CASE_THEMEAPP) {
				BlankOutSpinnerTask b = new BlankOutSpinnerTask();
				b.execute(api.getThemenAppFilenameSuffix(topicUrl));
			}
		}
	}
}
