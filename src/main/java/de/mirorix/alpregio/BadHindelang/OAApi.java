/*
 * Wraps a remote outdoor-content REST API and the app's local file caches behind one lazily
 * created instance bound to the application context, using a project id and API key read from
 * string resources. JSON from the web is either read whole into org.json objects or streamed
 * through Gson into TourOrPoi, DetailedTourOrPoi and Region objects. Results are stored as private
 * internal files named with prefixes such as oids-, details- and lastmodified-. Most reads fall
 * back in order: internal file, then the bundled asset under ApiCache/, then the web, and icons
 * fetched from the web are written back so the next read finds them locally. Category trees and
 * the region tree are kept in fields after first load, and background threads preload the region
 * tree and refresh oids lists, one update of each kind at a time.
 */
package de.mirorix.alpregio.BadHindelang;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedWebTourOrPoi;
import de.mirorix.objects.Region;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.WebTourOrPoi;
import de.mirorix.utils.JSONAlphabetComparator;
import de.mirorix.utils.TourOrPoiAlphabetComparator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An interface for the OutdoorActive Api
 * 
 */
public class OAApi {

	/*
	 * constants
	 */
	private static final String TAG = "OAApi";
	/**
	 * Project requests are built as hostUrl + projectId + request path, so the path constants
	 * below begin with a slash.
	 */
	private static final String hostUrl = "http://www.outdooractive.com/api/project/";
	/**
	 * Theme-app requests go to this base without the project segment; callers strip the leading
	 * slash of the path first so no double slash appears.
	 */
	private static final String themenAppHostUrl = "http://www.outdooractive.com/api/";
	private static final String header = "application/json";
	private static final String headerType = "Accept";
	/**
	 * Image requests append width, height, an optional fit segment and the image id to this base;
	 * see the receive...WithIdFromWeb methods.
	 */
	private static final String imageUrl = "http://www.outdooractive.com/img/";
	/**
	 * These names are used both for internal storage files and, below ApiCache/, for bundled
	 * assets; the category trees are looked up in assets with a -full suffix.
	 */
	private static final String regionTreeFilename = "regiontree";
	private static final String treeTourenFilename = "tourtree";
	private static final String treePOIsFilename = "poitree";
	/**
	 * Each request path ends in key= and expects the API key to be concatenated directly after it.
	 */
	private static final String treeTourenRequest = "/category/tree/tour/pruned?lang=de&type=json&key=";
	private static final String treePOIsRequest = "/category/tree/poi/pruned?lang=de&type=json&key=";
	private static final String treeTopTippsRequest = "/toptipps?display=verbose&type=json&key=";
	/**
	 * The three region-tree requests differ only in their territory parameter;
	 * updateAndSaveRegionTree picks among them by AppProperties.getRegionTreeMode().
	 */
	private static final String regionTreeDERequest = "/region/tree?territory=-1762293082529569188&key=";
	private static final String regionTreeATRequest = "/region/tree?territory=-1762856307360895394&key=";
	private static final String regionTreeCHRequest = "/region/tree?territory=-1762222713785391522&key=";
	/**
	 * Format template with two %s slots; every caller fills both slots with the same category or
	 * topic name.
	 */
	private static final String themenAppIconUrl = "http://res.oastatic.com/icons/mirorix/%s/maroon/%s.mapscreen.png";

	/*
	 * Angaben zur API
	 */
	private String projectId = null; // Wird im Konstruktor aus den Ressourcen gelesen
	/**
	 * Appended to every request path and never changed after construction.
	 */
	private String apiKey; // Wird im Konstruktor aus den Ressourcen gelesen

	/*
	 * Klassenvariablen
	 */
	private String userAgentHeaderType = "User-Agent";
	/**
	 * Built once by getUserAgentHeaderValue and then reused for every request.
	 */
	private String userAgentHeaderValue;
	/**
	 * The single instance handed out by instance(), created on the first call.
	 */
	private static OAApi unique = null;
	private Context context;
	/**
	 * In-memory copies of the tour and POI category trees; null until the first successful getter
	 * call, and replaceable through the setters.
	 */
	private JSONObject catTreeTouren;
	private JSONObject catTreePOIs;
	/**
	 * Top-tips tree, loaded only from the web and kept once a non-null answer has arrived.
	 */
	private JSONObject topTippsTree;
	/**
	 * Shared between the preloader thread, which fills it, and getRegionTree, which waits for that
	 * thread before reading it.
	 */
	private ArrayList<Region> regionTree;

	/*
	 * threads
	 */
	private Thread regionTreePreLoaderThread;
	private Thread oidsCategoryUpdaterThread;
	private Thread oidsThemeUpdaterThread;

	/**
	 * Get a reference to the singelton OAApi object
	 */
	public static OAApi instance(Context appContext) {
		// Only the application context is stored, so the instance does not hold on to the Activity
		// or Service that first asked for it.
		if (unique == null) {
			unique = new OAApi(appContext.getApplicationContext());
		}
		return unique;
	}

	/**
	 * Private constructor to hide the constructor of this singleton class
	 */
	private OAApi(Context appContext) {
		this.context = appContext;
		// Both values come from string resources, so every request in the process is built from
		// the same project id and key.
		this.projectId = appContext.getResources().getString(R.string.project_id);
		this.apiKey = appContext.getResources().getString(R.string.api_key);
	}

	/*
	 * stores tree of categories for TOURS in cache
	 * after first successfull call
	 */
	public synchronized JSONObject getCatTreeTouren() {
		// Lookup order: the tree written by updateAndSaveTourTree to internal storage, then the
		// bundled asset tourtree-full. A missing file and a file that fails to parse both fall
		// back to the asset; if the asset also fails the field stays null and the next call tries
		// again.
		if (catTreeTouren == null) {
			try {
				catTreeTouren = recieveJSONObjectFromInternalStorage(treeTourenFilename);
			} catch (FileNotFoundException e) {
				catTreeTouren = receiveJSONObjectFromFile(treeTourenFilename
						+ "-full");
			} catch (Exception e) {
				e.printStackTrace();
				catTreeTouren = receiveJSONObjectFromFile(treeTourenFilename + "-full");
			}
		}
		return catTreeTouren;
	}

	/*
	 * stores tree of categories for POI's in cache
	 * after first successfull call
	 */
	public synchronized JSONObject getCatTreePOIs() {
		// Same lookup order as getCatTreeTouren, using poitree and then the asset poitree-full.
		if (catTreePOIs == null) {
			try {
				catTreePOIs = recieveJSONObjectFromInternalStorage(treePOIsFilename);
			} catch (FileNotFoundException e) {
				catTreePOIs = receiveJSONObjectFromFile(treePOIsFilename
						+ "-full");
			} catch (Exception e) {
				e.printStackTrace();
				catTreePOIs = receiveJSONObjectFromFile(treePOIsFilename + "-full");
			}
		}
		return catTreePOIs;
	}

	/*
	 * stores tree with top tipps categories and their id's in chache
	 * after first successfull call
	 */
	private synchronized JSONObject getCatTreeTopTipps() {
		// There is no local fallback: a failed request leaves the field null, so every call
		// retries the web until one succeeds.
		if (topTippsTree == null) {
			topTippsTree = recieveJSONObjectFromWeb(treeTopTippsRequest
					+ apiKey);
		}
		return topTippsTree;
	}

	/*
	 * Holt aus dem Web die Informationen zu den Objekten, deren oid's sich in
	 * idListe definiert sind.
	 */
	@Deprecated
	public JSONObject getObjectsDataFromWeb(String idListe) {
		String request;
		// Requests verbose data for a comma-separated list of object ids.
		request = "/oois/" + idListe + "?display=verbose&key=" + apiKey;
		return recieveJSONObjectFromWeb(request);
	}

	/*
	 * Holt aus dem Web minimale Informationen zu den Objekten, deren oid's
	 * sich in idListe definiert sind.
	 */
	@Deprecated
	public JSONObject getObjectsDataMinimalFromWeb(String idListe) {
		String request;
		request = "/oois/" + idListe
				+ "?display=minimal&categoryHandling=condensed&key=" + apiKey;
		return recieveJSONObjectFromWeb(request);
	}

	public JSONObject getObjectsDataForListFromWeb(String idListe) {
		String request;
		// display=list asks for the list-level fields that updateAndSaveTopTippsOids flattens
		// through prepareJSONToSave.
		request = "/oois/" + idListe + "?display=list&key=" + apiKey;
		return recieveJSONObjectFromWeb(request);
	}

	/*
	 * Initialisiert die Liste, welche als String-Array die Objekte in der von
	 * der API vorgegebenen Länge enthaelt.
	 */
	public String[] createObjectsRequestString(int parentCategory, int category,
			boolean touren) {
		JSONObject datalist;
		// The category is addressed by its position in the cached tree, not by its id.
		datalist = getObjectsIDDataListFromWeb(parentCategory, category, touren);
		int i, j;
		if (datalist == null) {
			return null;
		}
		String[] listArray = null;
		try {
			JSONArray data = datalist.getJSONArray("data");
			// Ids are packed into comma-separated strings of at most 20 each. Example: 45 ids give
			// j_max 3 and strings holding ids 0-19, 20-39 and 40-44. When the count is a multiple
			// of 20, say 40, j_max is still 3 and the last string is empty; zero ids give one
			// empty string.
			int j_max = data.length() / 20 + 1;
			listArray = new String[j_max];
			StringBuilder helpBuilder = new StringBuilder();
			for (j = 0; j < j_max; j++) {
				for (i = j * 20; i < data.length() && i < (j + 1) * 20; i++) {
					helpBuilder.append(data.getJSONObject(i).getString("id"));
					// A comma follows an id unless it is the last id overall or the last of its
					// group of 20, so no string ends with a comma.
					if (i < data.length() - 1 && i < (j + 1) * 20 - 1) {
						helpBuilder.append(",");
					}
				}
				listArray[j] = helpBuilder.toString();
				helpBuilder = new StringBuilder();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A parse error part-way through returns the array with the later slots still null.
		return listArray;
	}

	/**
	 * Get the request-string for the Top Tipps list.
	 * @return The request-string for the Top Tipps list. Null if something went wrong.
	 */
	public String createObjectsRequestStringForTopTipps() {
		// Ids are read along the path tag[0].data[*].id of the top-tips tree and joined with
		// commas, without the groups of 20 used elsewhere.
		StringBuffer idListe = new StringBuffer();
		String request = null;
		JSONObject topTippsTree = getCatTreeTopTipps();
		if (topTippsTree != null) {
			try {
				JSONArray data = getCatTreeTopTipps().getJSONArray("tag")
						.getJSONObject(0).getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					idListe.append(data.getJSONObject(i).getString("id"));
					if (i < data.length() - 1) {
						idListe.append(",");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// On a JSON error the ids collected so far are still returned; a non-null tree with no
			// ids yields an empty string rather than null.
			request = idListe.toString();
		}
		return request;
	}

	/**
	 * Initialisiert die Liste, welche als String-Array die Objekte in der von
	 * der API vorgegebenen Länge enthält.
	 */
	public String[] createObjectsRequestStringForThemenApp(String request) {
		// Same batching into groups of 20 as createObjectsRequestString, but the id list comes
		// from the given request, which updateThemeOids builds with
		// buildRequestStringForThemenApp.
		JSONObject datalist = recieveJSONObjectFromWeb(request);
		int i, j;
		if (datalist == null) {
			return null;
		}
		String[] listArray = null;
		try {
			JSONArray data = datalist.getJSONArray("data");
			int j_max = data.length() / 20 + 1;
			listArray = new String[j_max];
			StringBuilder helpBuilder = new StringBuilder();
			for (j = 0; j < j_max; j++) {
				for (i = j * 20; i < data.length() && i < (j + 1) * 20; i++) {
					helpBuilder.append(data.getJSONObject(i).getString("id"));
					if (i < data.length() - 1 && i < (j + 1) * 20 - 1) {
						helpBuilder.append(",");
					}
				}
				listArray[j] = helpBuilder.toString();
				helpBuilder = new StringBuilder();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listArray;
	}
	
	/*
	 * Gibt die Internetadresse des Icon's eines/einer bestimmten Kategorie/ID
	 * zurueck.
	 */
	public String getIconUrl(String categoryId, boolean touren) {
		// Only the second level of the tree is searched: each top-level group's category array is
		// scanned for an entry whose id equals categoryId, and the first match's iconMapUrl is
		// returned. Null when no tree is available, nothing matches or an expected key is missing.
		try {
			JSONArray cats;
			if (touren) {
				JSONObject tree = getCatTreeTouren();
				if (tree == null) {
					return null;
				}
				cats = tree.getJSONArray("category");
			} else {
				JSONObject tree = getCatTreePOIs();
				if (tree == null) {
					return null;
				}
				cats = tree.getJSONArray("category");
			}
			for (int i = 0; i < cats.length(); i++) {
				JSONArray catsCats = cats.getJSONObject(i).getJSONArray("category");
				for (int j = 0; j < catsCats.length(); j++) {
					JSONObject tmp = catsCats.getJSONObject(j);
					if (tmp.getString("id").equals(categoryId)) {
						Log.d(TAG, "getIconUrl(): iconUrl found in tree");
						return tmp.getString("iconMapUrl").replace('\\','\0');
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * Gibt die Position in der JSON-Struktur anhand des Namens zurück
	 * Second int is for the cat-group
	 * First int is for the cat itself
	 * If only the cat-group matches, the first one is -1
	 */
	public int[] getPositionInTree(String category, boolean touren) {
		// Result layout: index 0 is the category within its group, index 1 the group. Example: a
		// name matching the third child of the second group gives {2, 1}; a name matching the
		// second group itself gives {-1, 1}; no match gives {-1, -1}. A group is checked before
		// its children, and the first match wins.
		int[] toReturn = new int[2];
		toReturn[0] = -1;
		toReturn[1] = -1;
		try {
			JSONArray cats;
			if (touren) {
				cats = getCatTreeTouren().getJSONArray("category");
			} else {
				cats = getCatTreePOIs().getJSONArray("category");
			}
			for (int i = 0; i < cats.length(); i++) {
				JSONObject parentCat = cats.optJSONObject(i);
				if (parentCat != null) {
					if (parentCat.optString("name", "").equals(category)) {
						toReturn[1] = i;
						toReturn[0] = -1;
						return toReturn;
					}
					JSONArray catsCats = parentCat.optJSONArray("category");
					if (catsCats == null) {
						continue;
					}
					for (int j = 0; j < catsCats.length(); j++) {
						JSONObject cat = catsCats.getJSONObject(j);
						if (cat != null && cat.optString("name", "").equals(category)) {
							toReturn[1] = i;
							toReturn[0] = j;
							return toReturn;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return toReturn;
	}

	/*
	 * Gibt die Kategorie-Id anhand der Position in der JSON-Struktur zurueck.
	 */
	public String getCategoryID(int parentCategory, int category, boolean touren) {
		// Inverse of getPositionInTree for child categories: parentCategory selects the group and
		// category the child within it. An index out of range raises JSONException and the method
		// returns null.
		String catId = null;
		try {
			JSONArray cats;
			if (touren) {
				cats = getCatTreeTouren().getJSONArray("category");
			} else {
				cats = getCatTreePOIs().getJSONArray("category");
			}
			JSONArray catsCats = cats.getJSONObject(parentCategory).getJSONArray(
					"category");
			catId = catsCats.getJSONObject(category).getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return catId;
	}
	
	/*
	 * recieves the tourtree from the web and writes it to the internal storage
	 * at TreeTourenFilename
	 */
	public boolean updateAndSaveTourTree() {
		// Writes the tree under the name getCatTreeTouren reads first, but the in-memory
		// catTreeTouren is not replaced; setCatTreeTouren(null) makes the next getter read the new
		// file. Returns false when the web request failed.
		boolean successfull = false;
		JSONObject jsonToSave = null;
		jsonToSave = recieveJSONObjectFromWeb(treeTourenRequest + apiKey);
		if (jsonToSave != null) {
			writeJSONToInternalStorage(treeTourenFilename, Context.MODE_PRIVATE,
					jsonToSave.toString().getBytes());
			successfull = true;
		}
		return successfull;
	}

	/*
	 * recieves the pointree from the web and writes it to the internal storage
	 * at TreePOIsFilename
	 */

	public boolean updateAndSavePOITree() {
		boolean successfull = false;
		JSONObject jsonToSave = null;
		jsonToSave = recieveJSONObjectFromWeb(treePOIsRequest + apiKey);
		if (jsonToSave != null) {
			writeJSONToInternalStorage(treePOIsFilename, Context.MODE_PRIVATE,
					jsonToSave.toString().getBytes());
			successfull = true;
		}
		return successfull;
	}

	/*
	 * recieves the toptipps oids and writes it to the internal storage
	 * at oids-toptipps
	 */
	public boolean updateAndSaveTopTippsOids() {
		// The list response holds either a poi or a tour array. Each entry is flattened by
		// prepareJSONToSave, sorted with JSONAlphabetComparator and written as one JSON array to
		// oids-toptipps, the file receiveTopTippsListElements reads back.
		boolean successfull = false;
		createObjectsRequestStringForTopTipps();
		String request = createObjectsRequestStringForTopTipps();
		if (request != null) {
			try {
				JSONObject data = getObjectsDataForListFromWeb(request);
				if (data != null) {
					boolean touren = false;
					JSONArray poi = null;
					try {
						poi = data.getJSONArray("poi");
					} catch (JSONException e) {
						// If poi is missing the tour array is read and touren switches
						// prepareJSONToSave to tour fields; if neither exists this lookup throws
						// and the outer catch leaves the result false.
						poi = data.getJSONArray("tour");
						touren = true;
					}
					JSONArray arrayToSave = new JSONArray();
					ArrayList<JSONObject> arrayToSort = new ArrayList<JSONObject>();
					for (int i = 0; i < poi.length(); i++) {
						JSONObject toSave = prepareJSONToSave(poi, touren, i);
						arrayToSort.add(toSave);
					}
					//Sort the jsonarray for name
					Collections.sort(arrayToSort, new JSONAlphabetComparator());
					for(JSONObject j : arrayToSort){
						arrayToSave.put(j);
					}
					writeJSONToInternalStorage("oids-toptipps",
							Context.MODE_PRIVATE, arrayToSave.toString()
									.getBytes());
					arrayToSort.clear();
					successfull = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return successfull;
	}

	/*
	 * Initialisiert eine Liste von Objekten (JSONObjekten), welche die
	 * grundlegenden Informationen zu den auf dem
	 * Internet-Server liegenden Objekten enthaelt.
	 */
	private JSONObject getObjectsIDDataListFromWeb(int parentCategory, int category,
			boolean touren) {
		// Resolves the category id from its tree position, then asks for that category's tours or
		// pois. Example: touren true and id X give /category/X/tours?key= followed by the key.
		try {
			JSONArray cats;
			if (touren) {
				cats = getCatTreeTouren().getJSONArray("category");
			} else {
				cats = getCatTreePOIs().getJSONArray("category");
			}
			JSONArray catsCats = cats.getJSONObject(parentCategory).getJSONArray(
					"category");
			String catId = catsCats.getJSONObject(category).getString("id");
			String request;
			if (touren) {
				request = "/category/" + catId + "/tours" + "?key="
						+ apiKey;
			} else {
				request = "/category/" + catId + "/pois" + "?key="
						+ apiKey;
			}
			return recieveJSONObjectFromWeb(request);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * initialisiert ein JSONObject mit einer Request und gibt dieses zurueck.
	 */
	private JSONObject recieveJSONObjectFromWeb(String request) {
		// The host is chosen by AppProperties.isThemeApp(), not by a caller argument; the theme
		// variant drops the leading slash and, unlike getFromWeb, adds no proj parameter.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget;
		if (AppProperties.isThemeApp()) {
			String s = request;
			if (s.startsWith("/")) {
				s = s.substring(1, s.length());
			}
			httpget = new HttpGet(themenAppHostUrl + s);
		} else {
			httpget = new HttpGet(hostUrl + projectId + request);
		}
		// Both headers go on every request: Accept asks for JSON, and the User-Agent names app,
		// version, device, Android release and locale.
		httpget.addHeader(headerType, header);
		httpget.addHeader(userAgentHeaderType, getUserAgentHeaderValue());
		HttpResponse response;

		try {
			response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputstream;
				inputstream = entity.getContent();
				InputStreamReader inputstreamReader = new InputStreamReader(
						inputstream);
				BufferedReader breader = new BufferedReader(inputstreamReader);
				StringBuilder sbuilder = new StringBuilder();
				String line = null;
				// Lines are joined without their line breaks; JSON does not depend on them, so the
				// text parses the same.
				while ((line = breader.readLine()) != null) {
					sbuilder.append(line);
				}
				// The body must be a JSON object; an array or an empty body throws JSONException
				// and the method returns null.
				JSONObject jso = new JSONObject(sbuilder.toString());

				inputstream.close();
				inputstreamReader.close();
				breader.close();
				// Cleanup runs only after a successful parse; each call builds its own client and
				// shuts its connection manager down here.
				httpget.abort();
				entity.consumeContent();
				httpclient.getCookieStore().clear();
				httpclient.getConnectionManager().shutdown();
				return jso;
			}
		} catch (UnknownHostException e) {
			Log.d(TAG, "recieveJSONObjectFromWeb: UnknownHostException catched");
			return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			Log.d(TAG, "recieveJSONObjectFromWeb: Recieved null from server");
			return null;
		}
		// Reached for a missing entity and for protocol or I/O errors, so callers see null for
		// every kind of failure.
		return null;
	}
	
	/*
	 * Ueber diese Funktion wird ein Bitmap-Bild von einer Adresse
	 * empfangen und beim Dekodieren verkleinert.
	 */
	public Bitmap receiveBitmapIconFromWeb(String requestUrl) {
		Bitmap bm = null;
		if (requestUrl != null) {
			try {
				URL url = new URL(requestUrl);
				InputStream istream = (InputStream) url.getContent();
				if (istream != null) {
					// A first pass with inJustDecodeBounds reads only the image size. That pass
					// consumes the stream, so the URL is opened again for the real decode.
					final BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(istream, null, o);
					// The sample size doubles while both halved sides stay at least 72. Example: a
					// 300x300 image gives 150 (scale 2), then 75 (scale 4), then 37 is below 72,
					// so it is decoded at scale 4 to about 75x75. An image under 144 on either
					// side is decoded at full size.
					int REQUIRED_SIZE = 72;
					int width_tmp = o.outWidth, height_tmp = o.outHeight;
					int scale = 1;
					while (true) {
						if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
							break;
						width_tmp /= 2;
						height_tmp /= 2;
						scale *= 2;
					}
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					// inPurgeable lets the system reclaim this bitmap's pixel memory on older
					// platforms.
					o2.inPurgeable = true;
					o2.inSampleSize = scale;
					istream = (InputStream) url.getContent();
					bm = BitmapFactory.decodeStream(istream, null, o2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bm;
	}
	
	
	@Deprecated
	public Drawable receiveDrawableWithIdFromWeb(String imageId, int width,
	int height, boolean fit) {
	String request;
	if (fit) {
		// Path layout is imageUrl followed by /width/height/fit/id/t, or with fit false an empty
		// segment where fit would be. Example: 300, 200, fit true appends /300/200/fit/<id>/t.
		request = imageUrl + "/" + width + "/" + height + "/fit/" + imageId
				+ "/t";
	} else {
		request = imageUrl + "/" + width + "/" + height + "/" + "/" + imageId
				+ "/t";
	}
	Drawable drawable = null;
	InputStream istream;
		try {
			URL url = new URL(request);
			istream = (InputStream) url.getContent();
		} catch (Exception e) {
			return null;
		}
		// Any error while opening the stream returns null; decoding problems are left to
		// Drawable.createFromStream.
		drawable = Drawable.createFromStream(istream, imageId);
		return drawable;
	}
	
	/**
	 * Same URL scheme as receiveDrawableWithIdFromWeb, but decodes with a sample size so the
	 * bitmap is not far larger than the requested box; every exception is swallowed and yields
	 * null.
	 */
	public Bitmap receiveBitmapWithIdFromWeb_safe(String imageId, int width,
			int height, boolean fit) {
			String request;
			if (fit) {
				request = imageUrl + "/" + width + "/" + height + "/fit/" + imageId
						+ "/t";
			} else {
				request = imageUrl + "/" + width + "/" + height + "/" + "/" + imageId
						+ "/t";
			}
			Bitmap bm = null;
			try {
				URL url = new URL(request);
				InputStream istream = (InputStream) url.getContent();
				
				if (istream != null) {
					final BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(istream, null, o);
					// The target is the larger of the requested width and height, replacing the
					// initial 220. Example: a 200x150 request for a 1000x800 image gives target
					// 200; halving yields 500x400 (scale 2), 250x200 (scale 4), then 125 is below
					// 200, so it decodes at scale 4 to about 250x200.
					int REQUIRED_SIZE = 220;
					if (width > height){
						REQUIRED_SIZE = width;
					} else {
						REQUIRED_SIZE = height;
					}
					int width_tmp = o.outWidth, height_tmp = o.outHeight;
					int scale = 1;
					while (true) {
						if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
							break;
						width_tmp /= 2;
						height_tmp /= 2;
						scale *= 2;
					}BitmapFactory.Options o2 = new BitmapFactory.Options();
					o2.inSampleSize = scale;
					o2.inPurgeable = true;
					// Re-opened because the bounds pass consumed the first stream.
					istream = (InputStream) url.getContent();
					if (istream != null) {
						bm = BitmapFactory.decodeStream(istream, null, o2);
					}
				}
			} catch (Exception e) {
			}
			
			return bm;
	}

	@Deprecated
	public Bitmap receiveBitmapWithIdFromWeb(String imageId, int width,
			int height, boolean fit) {
		String request;
		if (fit) {
			request = imageUrl + "/" + width + "/" + height + "/fit/" + imageId
					+ "/t";
		} else {
			request = imageUrl + "/" + width + "/" + height + "/" + "/" + imageId
					+ "/t";
		}
		Bitmap bm = null;
		InputStream istream;
		try {
			URL url = new URL(request);
			istream = (InputStream) url.getContent();
		} catch (Exception e) {
			return null;
		}
		// Decodes at full size with no sampling.
		bm = BitmapFactory.decodeStream(istream);
		return bm;
	}

	/**
	 * Reads a bundled asset below ApiCache/ into a JSONObject; a missing asset or invalid JSON
	 * returns null, which the tree getters then keep in their fields.
	 */
	public JSONObject receiveJSONObjectFromFile(String filename) {
		AssetManager assetmanager = context.getAssets();
		try {
			InputStream inputstream = assetmanager.open("ApiCache/" + filename);
			InputStreamReader inputstreamReader = new InputStreamReader(
					inputstream);
			BufferedReader breader = new BufferedReader(inputstreamReader);
			StringBuilder sbuilder = new StringBuilder();
			String line = null;
			while ((line = breader.readLine()) != null) {
				sbuilder.append(line);
			}
			JSONObject jso = new JSONObject(sbuilder.toString());
			breader.close();
			return jso;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Unlike the object variant, a missing asset throws IOException to the caller; only invalid
	 * JSON returns null.
	 */
	private JSONArray receiveJSONArrayFromFile(String filename) throws IOException {
		AssetManager assetmanager = context.getAssets();
		try {
			InputStream inputstream = assetmanager.open("ApiCache/" + filename);
			InputStreamReader inputstreamReader = new InputStreamReader(
					inputstream);
			BufferedReader breader = new BufferedReader(inputstreamReader);
			StringBuilder sbuilder = new StringBuilder();
			String line = null;
			while ((line = breader.readLine()) != null) {
				sbuilder.append(line);
			}
			breader.close();
			return new JSONArray(sbuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * First tries to receive the icon from the internal storage. If not
	 * there, is tries to receive from the apicache. If not, the icon will be
	 * received live from the webserver. Afterwards this icon will be saved to the
	 * internal storage for future use.
	 */
	public Drawable recieveMapIcon_old(String category, boolean touren, String iconMapUrl, int apptype) {
		Bitmap bm;
		try {
			// Lookup order: icon-<category> in the app cache directory, then the asset
			// ApiCache/icon-<category>, then the web. resolveInDir throws FileNotFoundException
			// for a name leading outside the cache directory, which lands in the same catch as a
			// missing file.
			File in = resolveInDir(context.getCacheDir(), "icon-" + category);
			bm = BitmapFactory.decodeStream(new FileInputStream(in));
			Log.d(TAG, "recieveMapIcon(): icon from cache.");
		} catch (IOException e) {
			// File not in cache, load from apicache or web
			Log.d(TAG, "recieveMapIcon(): icon not in cache -> icon from apicache ");
			try{
				AssetManager assetmanager = context.getAssets();
				bm = BitmapFactory.decodeStream(assetmanager.open("ApiCache/icon-" + category));
			} catch (IOException ex) {
				Log.v(TAG, "recieveMapIcon(): icon not in apicahce -> icon from web");
				if (iconMapUrl != null) {
					bm = recieveBitmapFromWeb_old(iconMapUrl);
				} else {
					String request;
					// Without an explicit URL the theme app fills themenAppIconUrl; otherwise the
					// category tree supplies iconMapUrl, which may be null and then yields no
					// bitmap.
					if (apptype == AppProperties.DETAILLIST_CASE_THEMEAPP) {
						request = String.format(themenAppIconUrl, category, category);
					} else {
						request = getIconUrl(category, touren);
					}
					bm = recieveBitmapFromWeb_old(request);
				}
				// Only icons fetched from the web are stored in the cache directory as PNG; asset
				// icons are read from the asset every time.
				if (bm != null) {
					try {
						File out = resolveInDir(context.getCacheDir(), "icon-" + category);
						FileOutputStream fos = new FileOutputStream(out);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						boolean test = bm.compress(Bitmap.CompressFormat.PNG, 100, fos);

						byte[] bytes = baos.toByteArray();
						fos.write(bytes);
						
						fos.close();
						Log.d(TAG, "recieveMapIcon(): icon saved? = " + test);
					} catch (IOException e1) {
						Log.e(TAG, "recieveMapIcon(): Speicherfehler " + e1.getMessage());
					}
				}
			}
		}
		Drawable drawable = null;
		if (bm != null) {
			// The target is 1.2 times the source scaled by screen density, plus 0.5 for rounding.
			// Example: a 40 px icon at density 2.0 gives 40 * 1.2 * 2 + 0.5 = 96.5, a factor of
			// 2.4125, so the drawable is about 96 px wide.
			float scale = context.getResources().getDisplayMetrics().density;
			int width = bm.getWidth();
			int height = bm.getHeight();
			float newWidth = width * 1.2f;
			float newHeight = height * 1.2f;
			newWidth = newWidth * scale + 0.5f;
			newHeight = newHeight * scale + 0.5f;
			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height;
			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);
			// recreate the new Bitmap
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
					matrix, false);
			drawable = new BitmapDrawable(resizedBitmap);
			// The unscaled source is recycled once the scaled copy exists; the drawable holds only
			// the copy.
			bm.recycle();
			((BitmapDrawable) drawable).setTargetDensity(context.getResources()
					.getDisplayMetrics());
		}
		return drawable;
	}

	/**
	 * Full-size decode with no sampling; any error is printed and null returned.
	 */
	public Bitmap recieveBitmapFromWeb_old(String requestUrl) {
		Bitmap bm = null;
		if (requestUrl != null) {
			try {
				Log.d(TAG, "recieveBitmapFromWeb(): RequestUrl: " + requestUrl);
				URL url = new URL(requestUrl);
				InputStream istream = (InputStream) url.getContent();
				bm = BitmapFactory.decodeStream(istream);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return bm;
	}
	
	/*
	 * First tries to receive the icon from the internal storage. If not
	 * there, is tries to receive from the apicache. If not, the icon will be
	 * received live from the webserver. Afterwards this icon will be saved to the
	 * internal storage for future use.
	 */
	public Drawable recieveMapIcon(String category, boolean touren, String iconMapUrl, int apptype) {
		// Check to make sure we have an initialized category first
		if ( category == null ) {
			// An empty category makes every cache, asset and file name plain icon-.
			category = "";
		}
		Bitmap bm;
		try {
			// Same lookup chain as recieveMapIcon_old, but web icons go through
			// receiveBitmapIconFromWeb, which downsamples toward 72 px before the density scaling
			// below.
			File in = resolveInDir(context.getCacheDir(), "icon-" + category);
			bm = BitmapFactory.decodeStream(new FileInputStream(in));
		} catch (IOException e) {
			// File not in cache, load from apicache or web
			try{
				AssetManager assetmanager = context.getAssets();
				bm = BitmapFactory.decodeStream(assetmanager.open("ApiCache/icon-" + category));
			} catch (IOException ex) {
				if (iconMapUrl != null) {
					bm = receiveBitmapIconFromWeb(iconMapUrl);
				} else {
					String request;
					if (apptype == AppProperties.DETAILLIST_CASE_THEMEAPP) {
						request = String.format(themenAppIconUrl, category, category);
					} else {
						request = getIconUrl(category, touren);
					}
					bm = receiveBitmapIconFromWeb(request);
				}
				if (bm != null) {
					try {
						File out = resolveInDir(context.getCacheDir(), "icon-" + category);
						FileOutputStream fos = new FileOutputStream(out);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.PNG, 100, fos);

						byte[] bytes = baos.toByteArray();
						fos.write(bytes);
						
						fos.close();
					} catch (IOException e1) {
						Log.e(TAG, "recieveMapIcon(): Error saving map icon: " + e1.getMessage());
					}
				}
			}
		}
		// Scaling matches recieveMapIcon_old, so a cached and a freshly fetched icon end up the
		// same size.
		Drawable drawable = null;
		if (bm != null) {
			float scale = context.getResources().getDisplayMetrics().density;
			int width = bm.getWidth();
			int height = bm.getHeight();
			float newWidth = width * 1.2f;
			float newHeight = height * 1.2f;
			newWidth = newWidth * scale + 0.5f;
			newHeight = newHeight * scale + 0.5f;
			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height;
			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);
			// recreate the new Bitmap
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
					matrix, false);
			drawable = new BitmapDrawable(resizedBitmap);
			bm.recycle();
			((BitmapDrawable) drawable).setTargetDensity(context.getResources()
					.getDisplayMetrics());
		}
		return drawable;
	}

	/**
	 * Shares the icon-<categoryId> cache files with recieveMapIcon, so an icon fetched by either
	 * one is reused by the other; the result is a Bitmap instead of a Drawable.
	 */
	public Bitmap receiveARIcon(String categoryId, boolean touren, String iconMapUrl) {
		Bitmap bm;
		try {
			File in = resolveInDir(context.getCacheDir(), "icon-" + categoryId);
			bm = BitmapFactory.decodeStream(new FileInputStream(in));
		} catch (IOException e) {
			// File not in cache, load from apicache or web
			try{
				AssetManager assetmanager = context.getAssets();
				bm = BitmapFactory.decodeStream(assetmanager.open("ApiCache/icon-"
						+ categoryId));
			} catch (IOException ex) {
				if (iconMapUrl != null) {
					bm = receiveBitmapIconFromWeb(iconMapUrl);
				} else {
					bm = receiveBitmapIconFromWeb(getIconUrl(categoryId, touren));
				}
				if (bm != null) {
					try {
						File out = resolveInDir(context.getCacheDir(), "icon-" + categoryId);
						FileOutputStream fos = new FileOutputStream(out);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.PNG, 100, fos);

						byte[] bytes = baos.toByteArray();
						fos.write(bytes);

						fos.close();
					} catch (IOException e1) {
						Log.e(TAG, "recieveARIcon(): Error saving AR icon: " + e1.getMessage());
					}
				}
			}
		}
		Bitmap bitmap = null;
		if (bm != null) {
			float scale = context.getResources().getDisplayMetrics().density;
			int width = bm.getWidth();
			int height = bm.getHeight();
			float newWidth = width * 1.2f;
			float newHeight = height * 1.2f;
			newWidth = newWidth * scale + 0.5f;
			newHeight = newHeight * scale + 0.5f;

			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height;
			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);
			// recreate the new Bitmap
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
			BitmapDrawable drawable = new BitmapDrawable(resizedBitmap);
			bm.recycle();

			drawable.setTargetDensity(context.getResources().getDisplayMetrics());
			// The returned bitmap is the scaled copy held by the drawable.
			bitmap = drawable.getBitmap();
		}
		return bitmap;
	}

	/**
	 * Callers rely on FileNotFoundException for a missing file being distinct from IOException and
	 * JSONException for a damaged one; none of them is caught here.
	 */
	public JSONObject recieveJSONObjectFromInternalStorage(String filename)
			throws FileNotFoundException, IOException, JSONException {

		FileInputStream fis = context.openFileInput(filename);
		InputStreamReader isr = new InputStreamReader(fis);
		BufferedReader breader = new BufferedReader(isr);
		StringBuilder sbuilder = new StringBuilder();
		String line = null;

		while ((line = breader.readLine()) != null) {
			sbuilder.append(line);
		}

		JSONObject tmp = new JSONObject(sbuilder.toString());

		breader.close();
		isr.close();
		fis.close();

		return tmp;

	}

	/**
	 * A missing file propagates as FileNotFoundException so callers can fall back to assets;
	 * content that does not parse returns null instead.
	 */
	private JSONArray receiveJSONArrayFromInternalStorage(String filename) throws IOException {
		try {
			InputStreamReader inputstreamReader = new InputStreamReader(
					context.openFileInput(filename));
			BufferedReader breader = new BufferedReader(inputstreamReader);
			StringBuilder sbuilder = new StringBuilder();
			String line = null;
			while ((line = breader.readLine()) != null) {
				sbuilder.append(line);
			}
			JSONArray jso = new JSONArray(sbuilder.toString());
			breader.close();
			return jso;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;

	}
	
	/*
	 * receive the topTippsArray with the file paths
	 */
	public JSONArray receiveTopTippsJSONArray(String filename) throws IOException{
		// Pass-through for the top-tips array; there is no asset fallback.
		return receiveJSONArrayFromInternalStorage(filename);
	}
	
	/**
	 * Receive the Merkzettel JSONArray.
	 * Returns an empty array if the file could not be read,
	 * null if its content is no valid JSON array.
	 */
	public JSONArray receiveMerkzettelJSONArray(String filename){
		JSONArray merkzettel;
		try {
			merkzettel = receiveJSONArrayFromInternalStorage(filename);
		} catch (IOException e) {
			e.printStackTrace();
			merkzettel = new JSONArray();
		}
		return merkzettel;
	}

	/*
	 * writes the given bytes to the storage at filename
	 * and with the given mode
	 */
	public void writeJSONToInternalStorage(String filename, int mode, byte[] file) {

		FileOutputStream fos;
		try {
			// Overwrites or appends depending on mode; failures are only printed, so callers
			// cannot tell whether the write happened.
			fos = context.openFileOutput(filename, mode);
			fos.write(file);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads images stored by cacheDrawableOrBitmap, which uses the same directory choice and the
	 * same cached- and cachedForGallery- prefixes. The directory is a named folder on external
	 * storage when it is mounted, else the app cache, so an image cached while the card was absent
	 * is not found once it is mounted.
	 */
	public Bitmap receiveCachedBitmap(String imageId, boolean forGallery) {
		Bitmap bm = null;
		File cacheDir;
		// Find the dir to save cached images
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			cacheDir = new File(android.os.Environment
					.getExternalStorageDirectory(), "AlpRegio");
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		String name;
		if (forGallery) {
			name = "cachedForGallery-" + imageId;
		} else {
			name = "cached-" + imageId;
		}
		try {

			String path = resolveInDir(cacheDir, name).getAbsolutePath();
			InputStream istream = new FileInputStream(path);
			final BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(istream, null, o);
			// Same halving rule with a fixed target of 220: a 1000x700 file gives 500x350 (scale
			// 2), then 175 is below 220, so it decodes at scale 2.
			int REQUIRED_SIZE = 220;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inPurgeable = true;
			o2.inSampleSize = scale;
			bm = BitmapFactory.decodeStream(new FileInputStream(path), null,
					o2);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// A missing file or a name rejected by resolveInDir leaves bm null.
		return bm;
	}

	/*
	 * Retrieve a drawable from the external SD card or the applications cache
	 * directory
	 * @deprecated
	 */
	@Deprecated
	public Drawable receiveCachedDrawable(String imageId, boolean forGallery) throws IOException {
		// Unlike receiveCachedBitmap, a missing file throws to the caller and no downsampling is
		// done.
		File cacheDir;
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			cacheDir = new File(android.os.Environment
					.getExternalStorageDirectory(), "AlpRegio");
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		File f;
		if (forGallery) {
			f = resolveInDir(cacheDir, "cachedForGallery-" + imageId);
		} else {
			f = resolveInDir(cacheDir, "cached-" + imageId);
		}
		return Drawable.createFromStream(new FileInputStream(f), imageId);
	}

	/*
	 * returns the file with the given name inside dir,
	 * throws FileNotFoundException if the name leads outside of dir
	 */
	private static File resolveInDir(File dir, String name) throws FileNotFoundException {
		// Both paths are made canonical, which resolves .. segments and symbolic links, and the
		// file must lie below dir plus a separator. Example: name ../x resolves to the parent of
		// dir and is rejected, while a/b passes. A failure to canonicalise is treated as a
		// rejection, and the exception type lets every caller's missing-file handling cover
		// rejected names.
		File file = new File(dir, name);
		try {
			String dirPath = dir.getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(dirPath)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		throw new FileNotFoundException(file.getPath());
	}

	/*
	 * store a drawable or a bitmap object in .JPEG format to
	 * external sd card or to app cache if sd card not mounted
	 */
	public void cacheDrawableOrBitmap(Object draw, String imageId, boolean forGallery) {
		// find the dir to save cached images
		File cacheDir;
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			cacheDir = new File(android.os.Environment
					.getExternalStorageDirectory(), "AlpRegio");
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		String name;
		if (forGallery) {
			name = "cachedForGallery-" + imageId;
		} else {
			name = "cached-" + imageId;
		}
		FileOutputStream fos;
		try {
			File f = resolveInDir(cacheDir, name);
			fos = new FileOutputStream(f);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Bitmap bitmap;
			// A Drawable must be a BitmapDrawable, since it is cast; any other type is rejected
			// with an IOException that is only logged.
			if (draw instanceof Drawable) {
				bitmap = ((BitmapDrawable) draw).getBitmap();
			} else if (draw instanceof Bitmap){
				bitmap = (Bitmap) draw;
			} else {
				throw new IOException("draw object must be a Drawable or a Bitmap");
			}
			// JPEG at quality 100 is buffered in memory and then written in one call.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] bytes = baos.toByteArray();
			fos.write(bytes);
			fos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.e(TAG, "cacheDrawable(): sd -> error caching drawable");
		}
	}

	/**
	 * Replaces the cached tree used by every tree lookup; passing null makes the next getter
	 * reload from file or asset.
	 */
	public void setCatTreeTouren(JSONObject catTreeTouren) {
		this.catTreeTouren = catTreeTouren;
	}

	public void setCatTreePOIs(JSONObject catTreePOIs) {
		this.catTreePOIs = catTreePOIs;
	}

	/**
	 * Sets the shared region tree; getRegionTree returns it unless it is null.
	 */
	public void setRegionTree(ArrayList<Region> regionTree) {
		this.regionTree = regionTree;
	}

	/**
	 * The oids file is named after the category id at that tree position: internal oids-<id>
	 * first, the asset ApiCache/oids-<id> when the internal file is missing. An invalid position
	 * makes getCategoryID return null and the name oids-null.
	 */
	public JSONArray receiveJSONArray(int parentCategory, int category,
			boolean touren) throws IOException {
		JSONArray arrayToReturn;
		try {
			arrayToReturn = receiveJSONArrayFromInternalStorage("oids-"
					+ getCategoryID(parentCategory, category, touren));
		} catch (IOException e) {
			arrayToReturn = receiveJSONArrayFromFile("oids-"
					+ getCategoryID(parentCategory, category, touren));
		}
		return arrayToReturn;
	}

	/**
	 * Flattens one entry of a list response into the record stored in oids- files: type, title,
	 * id, categoryid, coordinates, an optional imageid, and for tours optional difficulty, length
	 * and time. title and id are required and a missing one throws to the caller; a missing
	 * category becomes the string null and missing coordinates the string 0.
	 */
	public JSONObject prepareJSONToSave(JSONArray oids, boolean dTouren, int i)
			throws JSONException {
		JSONObject toSave = new JSONObject();
		JSONObject tmp = oids.getJSONObject(i);
		JSONObject category = tmp.optJSONObject("category");
		if(category == null){
			toSave.put("categoryid", "null");
		} else {
			toSave.put("categoryid", category.optString("id", "null"));
		}
		if (dTouren) {
			toSave.put("type", "tour");
			try {
				toSave.put("longitude", tmp.getJSONObject("startingPoint")
						.getString("lon"));
				toSave.put("latitude", tmp.getJSONObject("startingPoint")
						.getString("lat"));
			} catch (JSONException e) {
				toSave.put("longitude", "0");
				toSave.put("latitude", "0");
			}
			try {
				toSave.put("difficulty",
						tmp.getJSONObject("rating").getInt("difficulty"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				toSave.put("length", tmp.getDouble("length"));
			} catch (JSONException e) {

				e.printStackTrace();
			}
			try {
				toSave.put("time", tmp.getJSONObject("time").getInt("min"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			toSave.put("type", "poi");
			String longitude = "0";
			String latitude = "0";
			try {
				// POI geometry is split at the first comma into longitude and latitude. Example:
				// 10.3,47.5 gives longitude 10.3 and latitude 47.5; no geometry key leaves both at
				// 0.
				String geometry = tmp.getString("geometry");
				int k = 0;
				while (true) {
					if (geometry.charAt(k) == ',') {
						longitude = geometry.substring(0, k);
						latitude = geometry.substring(k + 1, geometry.length());
						break;
					}
					k++;
				}
			} catch (JSONException e) {
			}
			toSave.put("latitude", latitude);
			toSave.put("longitude", longitude);

		}
		toSave.put("title", tmp.getString("title"));
		toSave.put("id", tmp.getString("id"));
		try {
			toSave.put("imageid", tmp.getJSONObject("primaryImage").getString(
					"id"));
		} catch (JSONException e) {
			Log.w(TAG, "prepareJSONToSave(): exception: " + e.getMessage());
		}
		return toSave;
	}

	/**
	 * Reads a lastmodified file from internal storage, falling back to the asset of the same name,
	 * and returns its seconds value as a millisecond string. Example: 1234567890.123 gives
	 * 1234567890123. Null when no file exists, it does not parse or the key is missing;
	 * updateCategory then inserts the text null, while buildRequestStringForThemenApp leaves the
	 * parameter out.
	 */
	public String getLastModified(String filename) {
		JSONObject tmp = null;
		try {
			tmp = recieveJSONObjectFromInternalStorage(filename);
		} catch (IOException e) {
			tmp = receiveJSONObjectFromFile(filename);
			if (tmp == null) {
				return null;
			}
		} catch (JSONException e) {
			Log.e(TAG, "getLastModifiedForCategory(): exception: " + e.getMessage());
			return null;
		}
		String lastModified = null;
		try {
			// getDouble also accepts the string form written by
			// writeLastModifiedToInternalStorage.
			double d = tmp.getDouble("lastmodified") * 1000.0;
			long l = Math.round(d);
			lastModified = Long.toString(l);
		} catch (JSONException e) {
			Log.w(TAG, "getLastModifiedForCategory(): exception: " + e.getMessage());
		}

		return lastModified;
	}

	/**
	 * Merge rule: each element of currentData keeps its place unless the web returned an equal
	 * element (by TourOrPoi.equals), in which case the web version replaces it and leaves the
	 * update list; whatever remains is new and appended. Example: current A, B, C and update B', D
	 * give A, B', C, D before sorting. An empty or failed update leaves the stored file and its
	 * timestamp untouched.
	 */
	public void updateCategory(String categoryId,
			ArrayList<TourOrPoi> currentData, boolean touren) {
		String request;
		// Only objects changed after the stored timestamp are requested; tours ask for verbose
		// data, POIs for minimal condensed data.
		String stampCategory = getLastModified(
				"lastmodified-" + categoryId);
		if (touren) {
			request = "/category/" + categoryId
					+ "/oois?lastModifiedAfter="
					+ stampCategory + "&display=verbose&key="
					+ apiKey;
		} else {
			request = "/category/" + categoryId
					+ "/oois?lastModifiedAfter="
					+ stampCategory
					+ "&display=minimal&categoryHandling=condensed&key="
					+ apiKey;
		}
		ArrayList<TourOrPoi> updateElements = recieveTourOrPoisFromWeb(request, AppProperties.DETAILLIST_CASE_CATEGORY);
		ArrayList<TourOrPoi> newElements = new ArrayList<TourOrPoi>();
		if (updateElements != null && updateElements.size() > 0){
			for (int i = 0; i < currentData.size(); i++) {
				TourOrPoi current = currentData.get(i);
				int index = updateElements.indexOf(current);
				if (index != -1) {
					newElements.add(updateElements.get(index));
					updateElements.remove(index);
					Log.v(TAG, "object already in list");
				} else {
					newElements.add(current);
				}
			}
			newElements.addAll(updateElements);
			Collections.sort(newElements, new TourOrPoiAlphabetComparator());
			// Writing also stamps lastmodified-<categoryId> with the current time, so the next
			// update asks only for later changes.
			cacheGsonsToInternalStorage(categoryId, Context.MODE_PRIVATE, newElements);
			newElements.clear();
			Log.d(TAG, "updateCategory(): all saved : update sucessful");
		} else {
			Log.d(TAG, "updateCategory(): nothing saved: no update necessary");
		}
	}
	
	/**
	 * Formats now as seconds with a fractional part, the form getLastModified reads back. Example:
	 * 1234567890123 ms becomes 1234567890.123000. The substrings assume a 13-digit millisecond
	 * count.
	 */
	public void writeLastModifiedToInternalStorage(String categoryId) {
		long currentTime = System.currentTimeMillis();
		JSONObject currentTimeStamp = new JSONObject();
		// long gets stored: first 10 digits for seconds, next 3 digits for milliseconds
		String timeStamp = Long.toString(currentTime).substring(0, 10) + "." + Long.toString(currentTime).substring(10, 13)+ "000";
		try {
			currentTimeStamp.put("lastmodified",timeStamp);
			writeJSONToInternalStorage("lastmodified-" + categoryId, Context.MODE_PRIVATE, currentTimeStamp.toString().getBytes());
		} catch (JSONException e) {
			Log.e(TAG, "writeLastModifiedToInternalStorage(): failed: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/*
	 * Uses the JSONObject to get all useful information (title, categoryid,
	 * latitude, longitude, id, contact data, texts, images, etc...)
	 * returns a JSONObject with the data and saves it to the internal storage
	 * If no data to extract, the value of the tag wont be set.
	 * If id or title couldnt get parsed, the returned JSONObject
	 * will be null
	 */
	@Deprecated
	public JSONObject extractAndSaveUsefulPOIData(JSONObject dataO) {
		// Coordinates use the same lon,lat split as prepareJSONToSave and default to 0; address,
		// meta.source and images are copied as whole objects, and each missing optional field is
		// skipped with its exception printed.
		JSONObject extracted = new JSONObject();
		try {
			String objectId = dataO.getString("id");
			extracted.put("id", objectId);
			String title = dataO.getString("title");
			extracted.put("title", title);
			extracted.put("type", "poi");
			String longitude = "0";
			String latitude = "0";
			try{
				String geometry = dataO.getString("geometry");

				int k = 0;
				while(true){
					if(geometry.charAt(k) == ','){
						longitude = geometry.substring(0,k);
						latitude = geometry.substring(k+1,geometry.length());
						break;
					}
					k++;
				}
			} catch (JSONException e){
			}
			extracted.put("latitude", latitude);
			extracted.put("longitude", longitude);
			try {
				JSONObject category = dataO.getJSONObject("category");
				String categoryid = category.getString("id");
				extracted.put("categoryid", categoryid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject primaryImage = dataO.getJSONObject("primaryImage");
				String imageId = primaryImage.getString("id");
				extracted.put("imageid", imageId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject address = dataO.getJSONObject("address");
				extracted.put("address", address);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String phone = dataO.getString("phone");
				extracted.put("phone", phone);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String fax = dataO.getString("fax");
				extracted.put("fax", fax);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String email = dataO.getString("email");
				extracted.put("email", email);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String homepage = dataO.getString("homepage");
				extracted.put("homepage", homepage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String longText = dataO.getString("longText");
				extracted.put("longText", longText);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject meta = dataO.getJSONObject("meta");
				JSONObject source = meta.getJSONObject("source");
				extracted.put("source", source);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				JSONObject images = dataO.getJSONObject("images");
				extracted.put("images", images);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			writeJSONToInternalStorage("details-" + objectId, Context.MODE_PRIVATE, extracted.toString().getBytes());
			return extracted;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * Uses the JSONObject to get all useful information (title, categoryid,
	 * latitude, longitude, ratings, texts, id, etc...)
	 * returns the extracted data for data view
	 * and saves the extracted data for later detail access
	 */
	@Deprecated
	public JSONObject extractAndSaveUsefulTourData(JSONObject dataO) {
		// id and title are required: if either is missing null is returned and no details file is
		// written.
		JSONObject extracted = new JSONObject();
		File cacheDir;
		// find the dir to save cached images
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			cacheDir = new File(android.os.Environment
					.getExternalStorageDirectory(), "AlpRegio");
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		String objectId = null;
		try {
			objectId = dataO.getString("id");
			extracted.put("id", objectId);
			String title = dataO.getString("title");
			extracted.put("title", title);
			extracted.put("type", "tour");
			try {
				JSONObject primaryImage = dataO.getJSONObject("primaryImage");
				String imageid = primaryImage.getString("id");
				extracted.put("imageid", imageid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject category = dataO.getJSONObject("category");
				String categoryid = category.getString("id");
				extracted.put("categoryid", categoryid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String shortText = dataO.getString("shortText");
				extracted.put("shortText", shortText);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		String longitude = "0";
		String latitude = "0";
		try {
			// If startingPoint or lon is missing both coordinates stay 0; lat is read after lon,
			// so a missing lat also leaves latitude at 0.
			try {
				longitude = dataO.getJSONObject("startingPoint").getString(
						"lon");
				latitude = dataO.getJSONObject("startingPoint")
						.getString("lat");
			} catch (JSONException e) {
				longitude = "0";
			}
			extracted.put("latitude", latitude);
			extracted.put("longitude", longitude);
			try {
				JSONObject rating = dataO.getJSONObject("rating");
				// Each rating is copied only when present, so an absent rating is an absent key
				// rather than a zero.
				if (rating.has("difficulty"))
					extracted
							.put("difficulty", rating.getInt("difficulty"));
				if (rating.has("condition"))
					extracted.put("condition", rating.getInt("condition"));
				if (rating.has("technique"))
					extracted.put("technique", rating.getInt("technique"));
				if (rating.has("qualityOfExperience"))
					extracted.put("qualityOfExperience",
							rating.getInt("qualityOfExperience"));
				if (rating.has("landscape"))
					extracted.put("landscape", rating.getInt("landscape"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				double length = dataO.getDouble("length");
				extracted.put("length", length);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject time = dataO.getJSONObject("time");
				extracted.put("time", time.getInt("min"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject elevation = dataO.getJSONObject("elevation");
				// ascent and descent are copied only as a pair.
				if (elevation.has("ascent") && elevation.has("descent")) {
					extracted.put("ascent", elevation.getString("ascent"));
					extracted.put("descent", elevation.getString("descent"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String gettingThere = dataO.getString("gettingThere");
				extracted.put("gettingThere", gettingThere);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String parking = dataO.getString("parking");
				extracted.put("parking", parking);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String publicTransit = dataO.getString("publicTransit");
				extracted.put("publicTransit", publicTransit);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject exposition = dataO.getJSONObject("exposition");
				extracted.put("exposition", exposition);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject properties = dataO.getJSONObject("properties");
				extracted.put("properties", properties);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject riskPotential = dataO
						.getJSONObject("riskPotential");
				extracted.put("riskPotential", riskPotential);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String longText = dataO.getString("longText");
				extracted.put("longText", longText);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				String directions = dataO.getString("directions");
				extracted.put("directions", directions);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String tip = dataO.getString("tip");
				extracted.put("tip", tip);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String equipment = dataO.getString("equipment");
				extracted.put("equipment", equipment);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String safetyGuidelines = dataO.getString("safetyGuidelines");
				extracted.put("safetyGuidelines", safetyGuidelines);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String additionalInformation = dataO
						.getString("additionalInformation");
				extracted.put("additionalInformation", additionalInformation);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String author = dataO.getString("author");
				extracted.put("author", author);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject source = dataO.getJSONObject("source");
				extracted.put("source", source);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject meta = dataO.getJSONObject("meta");
				extracted.put("meta", meta);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				String geometry = dataO.getString("geometry");
				extracted.put("geometry", geometry);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				JSONObject pois = dataO.getJSONObject("pois");
				extracted.put("pois", pois);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONObject images = dataO.getJSONObject("images");
				extracted.put("images", images);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				JSONObject elevationProfile = dataO.getJSONObject("elevationProfile");
				extracted.put("elevationProfile", elevationProfile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Stored as details-<id>, the name receiveDetailedGsonFromInternalStorage and
			// cacheDetailedGsonToInternalStorage also use.
			writeJSONToInternalStorage("details-" + objectId, Context.MODE_PRIVATE, extracted.toString().getBytes());
			return extracted;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * adds one selected item to the saved-list
	 * if it is already in that list, it is not added again
	 */
	public void addToMerkzettel(TourOrPoi toAdd) {
		// Reads the whole list, adds the element unless an equal one exists, sorts with
		// TourOrPoiAlphabetComparator and rewrites the list. cacheGsonsToInternalStorage prefixes
		// the name with oids-, which is the file recieveMerkzettelListElements reads, and also
		// writes lastmodified-merkzettel.
		ArrayList<TourOrPoi> merkzettelElements = recieveMerkzettelListElements();
		if(!merkzettelElements.contains(toAdd)) {
			merkzettelElements.add(toAdd);	
		}
		Collections.sort(merkzettelElements, new TourOrPoiAlphabetComparator());
		cacheGsonsToInternalStorage("merkzettel", Context.MODE_PRIVATE, merkzettelElements);
	}

	/*
	 * removes one selected item from the saved list
	 */
	public void removeFromMerkzettel(TourOrPoi toRemove) {
		ArrayList<TourOrPoi> merkzettelElements = recieveMerkzettelListElements();
		// Removes the first element equal to toRemove; if none matches, the unchanged list is
		// still rewritten.
		merkzettelElements.remove(toRemove);
		cacheGsonsToInternalStorage("merkzettel", Context.MODE_PRIVATE, merkzettelElements);
	}

	/*
	 * get a boolean -> TRUE if the given TourOrPoi is in merkzettel,
	 * FALSE if it is not in the merkzettel
	 */
	public boolean isInMerkzettel(TourOrPoi tourOrPoi) {
		ArrayList<TourOrPoi> merkzettelElements = recieveMerkzettelListElements();
		// Membership uses TourOrPoi.equals, the same test the add and remove methods rely on.
		for(TourOrPoi mToP : merkzettelElements) {
			if(mToP.equals(tourOrPoi)) {
				return true;
			}

		}
		return false;
	}

	/*
	 * if no USER_AGENT_HEADER_VALUE is set we generate it
	 * The USER_AGENT_HEADER_VALUE looks like this
	 * AppType Version (Device-Model; Android Version; Locale)
	 * missing device or model are replaced by a placeholder text
	 */
	private String getUserAgentHeaderValue() {
		// Result form: name version (device-model; Android label; locale), for example ThemenApp
		// <versionName> (<device>-<model>; Android 2.2 Froyo; de_DE). API levels outside 3 to 11
		// are reported as unknown OS.
		if (userAgentHeaderValue == null) {	
			String name;
			if (AppProperties.isThemeApp()) {
				name = "ThemenApp";
			} else {
				name = "AlpRegio";
			}
			
			String version;
			try {
				// The version comes from the PackageInfo of this class's own package.
				ComponentName comp = new ComponentName(context,
						OAApi.class);
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(
						comp.getPackageName(), 0);
				version = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				version = "unknown version";
				e.printStackTrace();
			}
			String device = Build.DEVICE;
			if(device == null){
				device = "unknown device";
			}
			String model = Build.MODEL;
			if(model == null){
				model = "unknown model";
			}
			String apiString;
			int api = Build.VERSION.SDK_INT;
			if (api == 3) {
				apiString = "Android 1.5 Cupcake";
			} else if (api == 4) {
				apiString = "Android 1.6 Donut";
			} else if (api == 5) {
				apiString = "Android 2.0 Eclair";
			} else if (api == 6) {
				apiString = "Android 2.0.1 Eclair";
			} else if (api == 7) {
				apiString = "Android 2.1 Eclair";
			} else if (api == 8) {
				apiString = "Android 2.2 Froyo";
			} else if (api == 9) {
				apiString = "Android 2.3 Gingerbread";
			} else if (api == 10) {
				apiString = "Android 2.3.3 Gingerbread";
			} else if (api == 11) {
				apiString = "Android 3.0 Honeycomb";
			} else {
				apiString = "unknown OS";
			}
			
			String language = context.getResources().getConfiguration().locale.toString();
			
			userAgentHeaderValue = name + " " + version + " (" + device + "-" + model + "; " + apiString + "; " + language + ")";
			return userAgentHeaderValue;
		} else {
			return userAgentHeaderValue;
		}
	}

	/**
	 * add a list ID to the SaveOfflineSet
	 */
	public void addToSaveOfflineSet(String id) {

		// Read-modify-write: the whole set is loaded, changed and written back as a JSON array of
		// strings, replacing the file. As a HashSet it collapses duplicate ids and does not keep
		// their order.
		HashSet<String> saveOfflineSet = getSaveOfflineSet();
		saveOfflineSet.add(id);

		try {
			FileOutputStream fos = context.openFileOutput("saveOfflineSet",
					Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos,
					"UTF-8"));
			Gson gson = new Gson();
			writer.beginArray();
			Iterator<String> iter = saveOfflineSet.iterator();
			while (iter.hasNext()) {
				gson.toJson(iter.next(), String.class, writer);
			}
			writer.endArray();
			writer.close();

			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * remove a list ID from the set
	 */
	public void removeFromSaveOfflineSet(String id) {

		// An id that is not present leaves the set unchanged, but the file is still rewritten.
		HashSet<String> saveOfflineSet = getSaveOfflineSet();
		saveOfflineSet.remove(id);

		try {
			FileOutputStream fos = context.openFileOutput("saveOfflineSet",
					Context.MODE_PRIVATE);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos,
					"UTF-8"));
			Gson gson = new Gson();
			writer.beginArray();
			Iterator<String> iter = saveOfflineSet.iterator();
			while (iter.hasNext()) {
				gson.toJson(iter.next(), String.class, writer);
			}
			writer.endArray();
			writer.close();

			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * returns all list IDs stored in the SaveOfflineSet,
	 * an empty set if none is stored
	 */
	public HashSet<String> getSaveOfflineSet() {
		// Expects the JSON array written by addToSaveOfflineSet; a missing file, or one JsonReader
		// rejects with an IOException, yields an empty set.
		HashSet<String> saveOfflineSet = new HashSet<String>();
		try {

			JsonReader reader = new JsonReader(new InputStreamReader(
					context.openFileInput("saveOfflineSet")));
			Gson gson = new Gson();
			reader.beginArray();
			while (reader.hasNext()) {
				String id = gson.fromJson(reader, String.class);
				saveOfflineSet.add(id);

			}
			reader.endArray();
			reader.close();
			return saveOfflineSet;
		} catch (IOException e2) {
			Log.d(TAG, "no offline-set found.");
			return new HashSet<String>();
		}
	}

	/**
	 * Deletes the saved file which saves all savedOffline id's
	 */
	public boolean deleteSaveOfflineSet() {
		// Returns false when there is no file to delete.
		File toDelete = new File(context.getFilesDir().getAbsolutePath()
				+ File.separator + "saveOfflineSet");
		return toDelete.delete();
	}

	/*
	 * returns the region tree, if not loaded reads it from internal storage
	 * or the apicache
	 */
	public ArrayList<Region> getRegionTree() {
		// If preLoadRegionTree started a thread, waits up to 5 seconds for it, raising its
		// priority first. A finished thread makes join return at once; after a timeout the field
		// may still be filling, since that thread writes into it directly.
		if (regionTreePreLoaderThread != null) {
			try {
				regionTreePreLoaderThread.setPriority(Thread.MAX_PRIORITY);
				regionTreePreLoaderThread.join(5000);
			} catch (InterruptedException e1) {
				// An interrupted wait discards whatever the thread loaded, so the tree is read
				// again below.
				regionTree = null;
				e1.printStackTrace();
			}
		}
		// Internal file regiontree first, the asset ApiCache/regiontree if it is missing.
		if (regionTree == null) {
			regionTree = new ArrayList<Region>();
			JsonReader reader;
			try {
				try {
					reader = new JsonReader(new InputStreamReader(
							context.openFileInput(regionTreeFilename)));
				} catch (FileNotFoundException e) {
					AssetManager assetmanager = context.getAssets();
					reader = new JsonReader(new InputStreamReader(
							assetmanager.open("ApiCache/" + regionTreeFilename)));
				}
				Gson gson = new Gson();
				reader.beginArray();
				while (reader.hasNext()) {
					Region region = gson.fromJson(reader, Region.class);
					regionTree.add(region);
				}
				reader.endArray();
				reader.close();
			} catch (Exception e) {
				// On any failure the internal file is deleted and the method calls itself, so the
				// second pass reads the bundled asset. The recursive call's return value is not
				// used; it fills the field, which is returned below.
				e.printStackTrace();
				regionTree = null;
				context.deleteFile(regionTreeFilename);
				getRegionTree();
			}
		}
		return regionTree;
	}

	/**
	 * Fetches one Region per territory chosen by the region-tree mode, keeps those that arrived,
	 * and saves them only if at least one did. The local list shadows the field, so the in-memory
	 * tree is not replaced; the new file is read once regionTree is null again, for example after
	 * setRegionTree(null).
	 */
	public boolean updateAndSaveRegionTree() {
		boolean successfull = false;
		int regionTreeMode = AppProperties.getRegionTreeMode();
		ArrayList<Region> regionTree = new ArrayList<Region>();
		if (regionTreeMode == AppProperties.REGIONTREE_ALLREGIONS) {
			Region treeDE = recieveRegionTreeFromWeb(regionTreeDERequest + apiKey);
			Region treeAT = recieveRegionTreeFromWeb(regionTreeATRequest + apiKey);
			Region treeCH = recieveRegionTreeFromWeb(regionTreeCHRequest + apiKey);
			if (treeDE != null) {
				regionTree.add(treeDE);
			}
			if (treeAT != null) {
				regionTree.add(treeAT);
			}
			if (treeCH != null) {
				regionTree.add(treeCH);
			}
		} else if (regionTreeMode == AppProperties.REGIONTREE_GERMANY) {
			Region treeDE = recieveRegionTreeFromWeb(regionTreeDERequest + apiKey);
			if (treeDE != null) {
				regionTree.add(treeDE);
			}
		} else if (regionTreeMode == AppProperties.REGIONTREE_AUSTRIA) {
			Region treeAT = recieveRegionTreeFromWeb(regionTreeATRequest + apiKey);
			if (treeAT != null) {
				regionTree.add(treeAT);
			}
		} else if (regionTreeMode == AppProperties.REGIONTREE_SWITZERLAND){
			Region treeCH = recieveRegionTreeFromWeb(regionTreeCHRequest + apiKey);
			if (treeCH != null) {
				regionTree.add(treeCH);
			}
		} else {
			Log.e(TAG, "updateRegionTree failed.");
		}
		if (regionTree.size() > 0) {
			cacheRegionTreeToInternalStorage(regionTree,
					Context.MODE_PRIVATE);
			successfull = true;

			Log.d(TAG, "updated regiontree.");
		}
		return successfull;
	}

	/**
	 * Turns the last path segment of a topic URL into a category request. Example: a segment
	 * hiking[a=1][b=2] gives category hiking and category/hiking?key=K&a=1&b=2, then &lmf_d=<ms>
	 * if a stamp exists and &proj=<id> if projectId is set. The segment must contain '[';
	 * otherwise indexOf returns -1 and substring throws.
	 */
	public String buildRequestStringForThemenApp(String topicUrl) {
		String toTransform = new String(topicUrl);
		int start;
		int end;
		start = toTransform.lastIndexOf('/');
		end = toTransform.length();
		String nakedUrl = toTransform.substring(start + 1, end);
		String toReturn = new String();
		start = 0;
		end = nakedUrl.indexOf('[');
		String cat = nakedUrl.substring(start, end);
		toReturn = toReturn.concat(cat);
		toReturn = toReturn.concat("?key=" + apiKey);
		// The stamp file is keyed by the whole segment including brackets, the same suffix
		// getThemenAppFilenameSuffix returns and updateThemeOids saves under, so each filtered
		// variant keeps its own timestamp.
		String lastmodified = getLastModified("lastmodified-" + nakedUrl);
		String temp = new String(nakedUrl);
		// Each [..] group, in order, becomes one &-joined parameter; text between groups is
		// dropped.
		while (temp.contains("[") && temp.contains("]")) {
			start = temp.indexOf('[');
			end = temp.indexOf(']');
			toReturn = toReturn.concat("&" + temp.substring(start + 1, end));
			temp = temp.substring(end + 1, temp.length());
		}

		if (lastmodified != null) {
			toReturn = toReturn.concat("&lmf_d=" + lastmodified);
		}
		if (projectId != null) {
			toReturn = toReturn.concat("&proj=" + projectId);
		}
		return ("category/" + toReturn);
	}

	/**
	 * Streams oids-<categoryId> from internal storage, else from the asset, and collects every id
	 * in each object's regions array; duplicates collapse in the set.
	 */
	public HashSet<String> recieveRegionIdsOfTours(String categoryId)
			 {
		HashSet<String> regionIds = new HashSet<String>();
		try {

			JsonReader reader;
			try {
				reader = new JsonReader(new InputStreamReader(
						context.openFileInput("oids-" + categoryId)));
			} catch (FileNotFoundException e) {
				AssetManager assetmanager = context.getAssets();
				reader = new JsonReader(new InputStreamReader(
						assetmanager.open("ApiCache/oids-" + categoryId)));
			}

			reader.beginArray();
			while (reader.hasNext()) {
				boolean hasRegions = true;
				// Names are read until regions is found; if the object ends first, hasRegions is
				// false and nothing is collected from it.
				reader.beginObject();
				// skip all values up to the "regions" entry
				while (!reader.nextName().equals("regions")) {
					reader.skipValue();
					if (reader.peek() == JsonToken.END_OBJECT) {
						hasRegions = false;
						break;
					}
				}
				if (hasRegions) {
					reader.beginArray();
					while (reader.peek() != JsonToken.END_ARRAY) {
						String id = reader.nextString();
						regionIds.add(id);
					}
					reader.endArray();
					// Members after regions are skipped so endObject can close the object.
					while (reader.peek() != JsonToken.END_OBJECT) {
						reader.nextName();
						reader.skipValue();
					}
				}
				reader.endObject();
			}
			reader.endArray();
			reader.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			context.deleteFile("oids-" +categoryId);
		}
		return regionIds;
	}

	/**
	 * Returns the indexes of objects in the stored array whose regions list contains any of the
	 * given region ids. Example: regions {r2} over objects with regions [r1], [r2,r3] and [] gives
	 * [1]. After the first hit the rest of that regions array is skipped, so each index appears at
	 * most once. A null filename or regions returns null.
	 */
	public Vector<Integer> recieveTourPositionsInArrayForRegion(String filename, String[] regions) throws IOException{
		if (filename != null && regions != null) {
			boolean skip;
			boolean hit;
			String id;
			Vector<Integer> positions = new Vector<Integer>();
			JsonReader reader;
			try {
				reader = new JsonReader(new InputStreamReader(context.openFileInput(filename)));
			} catch (FileNotFoundException e) {
				AssetManager assetmanager = context.getAssets();
				reader = new JsonReader(new InputStreamReader(assetmanager.open("ApiCache/" + filename)));
			}
			reader.beginArray();
			int i = 0;
			while (reader.hasNext()) {
				skip = false;
				hit = false;
				reader.beginObject();
				while (!reader.nextName().equals("regions")) {
					reader.skipValue();
					if (reader.peek() == JsonToken.END_OBJECT) {
						skip = true;
						break;
					}
				}

				if (!skip) {
					reader.beginArray();
					while (reader.peek() != JsonToken.END_ARRAY) {
						if (!hit) {
							id = reader.nextString();
							for (int k = 0; k < regions.length; k++) {
								if (id.equals(regions[k])) {
									positions.add(i);
									hit = true;
									break;
								}
							}
						} else {
							reader.skipValue();
						}
					}
					reader.endArray();
					while (reader.peek() != JsonToken.END_OBJECT) {
						reader.nextName();
						reader.skipValue();
					}
				}
				reader.endObject();
				i++;
			}
			reader.endArray();
			reader.close();
			return positions;
		}
		return null;
	}
	
	/**
	 * Returns the text after the last '/', including any [..] filters; a URL without '/' comes
	 * back whole, since lastIndexOf gives -1.
	 */
	public String getThemenAppFilenameSuffix(String topicUrl){
		String toTransform = new String(topicUrl);
		int start;
		int end;
		start = toTransform.lastIndexOf('/');
		end = toTransform.length();
		String nakedUrl = toTransform.substring(start + 1, end);
		return nakedUrl;
	}
	
	/**
	 * Loads the list a theme update is merged into: internal oids-<suffix> first, then the bundled
	 * asset.
	 */
	private ArrayList<TourOrPoi> getCurrentDataOfTheme(String topicUrl){
		String filename = getThemenAppFilenameSuffix(topicUrl);
		JsonReader reader;
		try{
			reader = new JsonReader(new InputStreamReader(context.openFileInput("oids-"
					+ filename), "UTF-8"));
		} catch (Exception e){
			try{
			reader = new JsonReader(new InputStreamReader(context.getAssets()
					.open("ApiCache/oids-" + filename), "UTF-8"));
			} catch(Exception ex){
				// nothing stored yet: the update's elements make the whole list
				ex.printStackTrace();
				return new ArrayList<TourOrPoi>();
			}
		}
		ArrayList<TourOrPoi> currentData = new ArrayList<TourOrPoi>();
		TourOrPoi tour;
		Gson gson = new Gson();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				tour = gson.fromJson(reader, TourOrPoi.class);
				currentData.add(tour);
			}
			reader.endArray();
			reader.close();
		} catch (Exception e) {
			// an unreadable file stays as it is: no update is merged into it
			e.printStackTrace();
			currentData = null;
		}
		return currentData;
	}
	
	/**
	 * Same cache, asset and web chain as recieveMapIcon, keyed by the topic name cut from the URL,
	 * which must contain '['.
	 */
	public Drawable recieveThemenAppMapIcon(String topicUrl) {
		// topic name starts at a fixed offset of the topic url
		String topic = topicUrl.substring(12, topicUrl.indexOf('['));
		Bitmap bm;
		try {
			File in = resolveInDir(context.getCacheDir(), "icon-" + topic);
			bm = BitmapFactory.decodeStream(new FileInputStream(in));
		} catch (IOException e) {
			// File not in cache, load from apicache or web
			try {
				AssetManager assetmanager = context.getAssets();
				bm = BitmapFactory.decodeStream(assetmanager.open("ApiCache/icon-"
						+ topic));
			} catch (IOException ex) {
				bm = receiveBitmapIconFromWeb(String.format(
						themenAppIconUrl, topic, topic));
				if (bm != null) {
					try {
						File out = resolveInDir(context.getCacheDir(), "icon-"
								+ topic);
						FileOutputStream fos = new FileOutputStream(out);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
						
						byte[] bytes = baos.toByteArray();
						fos.write(bytes);
						
						fos.close();
					} catch (IOException e1) {
						Log.e(TAG, "recieveMapIcon(): Speicherfehler "
								+ e1.getMessage());
					}
				}
			}
		}
		Drawable drawable = null;
		if (bm != null) {
			// Same 1.2 times density scaling as the other map icons.
			float scale = context.getResources().getDisplayMetrics().density;
			int width = bm.getWidth();
			int height = bm.getHeight();
			float newWidth = width * 1.2f;
			float newHeight = height * 1.2f;
			newWidth = newWidth * scale + 0.5f;
			newHeight = newHeight * scale + 0.5f;
			float scaleWidth = newWidth / width;
			float scaleHeight = newHeight / height;
			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);
			// recreate the new Bitmap
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
					matrix, false);
			drawable = new BitmapDrawable(resizedBitmap);
			bm.recycle();
			((BitmapDrawable) drawable).setTargetDensity(context.getResources()
					.getDisplayMetrics());
		}
		return drawable;
	}

	/*
	 * reads the gson inside a file, returns the, parsed, inside a ArrayList<TourOrPoi>
	 */
	private ArrayList<TourOrPoi> receiveGsonsFromInternalStorage(
			String filename) throws Exception {
		// Expects a JSON array of TourOrPoi objects as written by cacheGsonsToInternalStorage;
		// every failure, a missing file included, is thrown to the caller.
		ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();
		JsonReader reader = new JsonReader(new InputStreamReader(
				context.openFileInput(filename), "UTF-8"));
		TourOrPoi tour;
		Gson gson = new Gson();
		reader.beginArray();
		while (reader.hasNext()) {
			tour = gson.fromJson(reader, TourOrPoi.class);
			elements.add(tour);
		}
		reader.endArray();
		reader.close();
		return elements;
	}

	/*
	 * reads the gson inside a file, returns the, parsed, inside a ArrayList<TourOrPoi>
	 */
	private ArrayList<TourOrPoi> receiveGsonsFromApiCache(
			String filename) throws IOException {
		// Asset counterpart with the same format, read from below ApiCache/.
		ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();
		JsonReader reader = new JsonReader(new InputStreamReader(
				context.getAssets().open("ApiCache/" + filename), "UTF-8"));
		TourOrPoi tour;
		Gson gson = new Gson();
				reader.beginArray();
				while (reader.hasNext()) {
					tour = gson.fromJson(reader, TourOrPoi.class);
					elements.add(tour);
				}
				reader.endArray();
				reader.close();
				return elements;
	}

	/**
	 * Any failure on the internal file, missing or unreadable, falls back to the asset; if that
	 * also fails the exception reaches the caller.
	 */
	private ArrayList<TourOrPoi> receiveCurrentDataOfCategory(String categoryId) throws Exception {
		ArrayList<TourOrPoi> toReturn = null;
		try {
			toReturn = receiveGsonsFromInternalStorage("oids-" + categoryId);
		} catch (Exception e) {
			toReturn = receiveGsonsFromApiCache("oids-"
					+ categoryId);
		}
		return toReturn;
	}
	
	/*
	 * get toptipps from internal storage, an empty list if not there
	 */
	public ArrayList<TourOrPoi> receiveTopTippsListElements(){
		ArrayList<TourOrPoi> listElements;
		try {
			// Reads the file written by updateAndSaveTopTippsOids; any failure gives an empty
			// list.
			listElements = receiveGsonsFromInternalStorage("oids-toptipps");
		} catch (Exception e) {
			listElements = new ArrayList<TourOrPoi>();
			e.printStackTrace();
		}
		return listElements;
	}
	
	/*
	 * get merkzettel elements from internal storage, an empty list if not there
	 */
	public ArrayList<TourOrPoi> recieveMerkzettelListElements(){
		ArrayList<TourOrPoi> listElements;
		try {
			// oids-merkzettel is the file addToMerkzettel and removeFromMerkzettel write through
			// cacheGsonsToInternalStorage; a failure gives an empty list, so the first add starts
			// a new list.
			listElements = receiveGsonsFromInternalStorage("oids-merkzettel");
		} catch (Exception e) {
			listElements = new ArrayList<TourOrPoi>();
		}
		return listElements;
	}
	
	/*
	 * returns DetailedTourOrPoi from filename to internal storage(cache)
	 */
	public DetailedTourOrPoi receiveDetailedGsonFromInternalStorage(String objectId) throws Exception{
		// Reads the single object written by cacheDetailedGsonToInternalStorage; a missing file
		// throws FileNotFoundException to the caller.
		String filename = "details-" + objectId;
		FileInputStream fis = context.openFileInput(filename);
		JsonReader reader = new JsonReader(new InputStreamReader(fis, "UTF-8"));
		DetailedTourOrPoi tour;
		Gson gson = new Gson();
		tour = gson.fromJson(reader, DetailedTourOrPoi.class);
		reader.close();
		fis.close();
		return tour;
	}

	/*
	 * build Java objects of the idListe from webserver, final list is all the gsons linked together
	 */
	public ArrayList<DetailedTourOrPoi> receiveDetailedTourOrPoisFromWeb(String idListe, int apptype) {
		// Expects an object whose first member, whatever its name, is the array of items; each
		// item is converted with transform(). Returns an empty list when the request fails, and
		// the items read so far when parsing stops with an I/O error.
		String request = "/oois/" + idListe + "?display=verbose&key=" + apiKey;
		InputStream inputstream = getFromWeb(request, apptype);
		ArrayList<DetailedTourOrPoi> elements = new ArrayList<DetailedTourOrPoi>();
		if (inputstream != null) {
			try {
				JsonReader reader = new JsonReader(new InputStreamReader(
						inputstream, "UTF-8"));
				DetailedWebTourOrPoi tourOrPoi;
				Gson gson = new Gson();
				reader.beginObject();
				reader.nextName();
				reader.beginArray();
				while (reader.hasNext()) {
					tourOrPoi = gson.fromJson(reader,
							DetailedWebTourOrPoi.class);
					elements.add(tourOrPoi.transform());
				}
				reader.endArray();
				reader.endObject();
				reader.close();
				inputstream.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				Log.v(TAG, "receiveDetailedTourORPoisFromWeb: no json format");
			}
		} else {
			Log.d(TAG, "receiveDetailedTourORPoisFromWeb: request failed");
		}
		return elements;
	}

	/*
	 * build Java objects of the idListe from webserver, final list is all the gsons linked together
	 */
	public ArrayList<TourOrPoi> getFullDataGsonsFromWeb(String idListe, int apptype) {
		// The three variants differ only in the display level requested: verbose, minimal or list.
		String request = "/oois/" + idListe + "?display=verbose&key=" + apiKey;
		return recieveTourOrPoisFromWeb(request, apptype);
	}
	
	/*
	 * build Java objects of the idListe from webserver, final list is all the gsons linked together
	 */
	public ArrayList<TourOrPoi> getMinimalDataGsonsFromWeb(String idListe, int apptype) {
		String request = "/oois/" + idListe + "?display=minimal&key=" + apiKey;
		return recieveTourOrPoisFromWeb(request, apptype);
	}

	/*
	 * build Java objects of the idListe from webserver, final list is all the gsons linked together
	 */
	public ArrayList<TourOrPoi> getListDataGsonsFromWeb(String idListe, int apptype) {
		String request = "/oois/" + idListe + "?display=list&key=" + apiKey;
		return recieveTourOrPoisFromWeb(request, apptype);
	}
	
	/**
	 * Same layout as receiveDetailedTourOrPoisFromWeb, decoding WebTourOrPoi items into TourOrPoi.
	 * The result is never null; an empty list stands for both a failed and an empty update.
	 */
	private ArrayList<TourOrPoi> recieveTourOrPoisFromWeb(String request, int apptype) {
		InputStream inputstream = getFromWeb(request, apptype);
		ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();
		if (inputstream != null) {
			try {
				JsonReader reader = new JsonReader(new InputStreamReader(
						inputstream, "UTF-8"));
				WebTourOrPoi tourOrPoi;
				Gson gson = new Gson();
				reader.beginObject();
				reader.nextName();
				reader.beginArray();
				while (reader.hasNext()) {
					tourOrPoi = gson.fromJson(reader, WebTourOrPoi.class);
					elements.add(tourOrPoi.transform());
				}
				reader.endArray();
				reader.endObject();
				reader.close();
				inputstream.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				Log.v(TAG, "recieveTourOrPoisFromWeb: no json format");
			}
		} else {
			Log.d(TAG, "recieveTourOrPoisFromWeb: Request failed");
		}
		return elements;
	}

	/*
	 * saves the arraylist of gsons to the internal storage to categoryID
	 */
	public void cacheGsonsToInternalStorage(String categoryId, int mode,
			ArrayList<TourOrPoi> array) {
		try {
			// Writes the list as one JSON array to oids-<categoryId> and then stamps
			// lastmodified-<categoryId>; if writing fails the stamp is not updated, so the next
			// update asks for the same changes again.
			FileOutputStream fos = context.openFileOutput("oids-" + categoryId,
					mode);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos,
					"UTF-8"));
			Gson gson = new Gson();
			Type listType = new TypeToken<ArrayList<TourOrPoi>>() {
			}.getType();
			gson.toJson(array, listType, writer);
			writer.close();
			fos.close();
			writeLastModifiedToInternalStorage(categoryId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * saves the gson to the internal storage to objectId
	 */
	public void cacheDetailedGsonToInternalStorage(String objectId, int mode,
			DetailedTourOrPoi tourOrPoi) {
		try {
			// One file per object, details-<objectId>, holding a single Gson-serialised object.
			FileOutputStream fos = context.openFileOutput("details-" + objectId,
					mode);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos,
					"UTF-8"));
			Gson gson = new Gson();
			gson.toJson(tourOrPoi, DetailedTourOrPoi.class, writer);
			writer.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * saves the arraylist of gsons to the internal storage to their own id
	 */
	public void cacheDetailedGsonsToInternalStorage(
			ArrayList<DetailedTourOrPoi> elements, int mode) {
		// Each element is saved under its own id, always with MODE_PRIVATE.
		Iterator<DetailedTourOrPoi> iterator = elements.iterator();
		while (iterator.hasNext()) {
			DetailedTourOrPoi tourOrPoi = iterator.next();
			cacheDetailedGsonToInternalStorage(tourOrPoi.getId(),
					Context.MODE_PRIVATE, tourOrPoi);
		}
	}
	
	/**
	 * Returns the open response stream, which the caller must read and close, or null on any
	 * failure. For the theme app the path loses its leading slash and gains the project id as
	 * proj, joined with & or ? depending on whether a query is already there. Example:
	 * oois/1,2?display=list&key=K becomes themenAppHostUrl + that + &proj=P. Otherwise the URL is
	 * hostUrl + projectId + request.
	 */
	private InputStream getFromWeb(String request, int apptype) {
		InputStream stream = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget;
		if (apptype == AppProperties.DETAILLIST_CASE_THEMEAPP) {
			if (request.startsWith("/")) {
				request = request.substring(1, request.length());
			}
			String httpRequest;
			if (projectId == null) {
				httpRequest  = themenAppHostUrl + request;
			} else if (request.contains("?")) {
				httpRequest = themenAppHostUrl + request + "&proj=" + projectId;
			} else {
				httpRequest = themenAppHostUrl + request + "?proj=" + projectId;
			}
			httpget = new HttpGet(httpRequest);
		} else {
			httpget = new HttpGet(hostUrl + projectId + request);
		}
		httpget.addHeader(headerType, header);
		httpget.addHeader(userAgentHeaderType, getUserAgentHeaderValue());
		HttpResponse response;
		try {
			response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				stream = entity.getContent();
			}
		} catch (UnknownHostException e) {
			Log.d(TAG, "getFromWeb: UnknownHostException catched");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stream;
	}
	
	public ArrayList<String> searchOnWeb(String searchString, String categoryId, int apptype) {
		ArrayList<String> ids = new ArrayList<String>();
		// Each result is an object whose first member's value is taken as the id; an I/O error
		// keeps the ids read so far.
		InputStream is = getFromWeb("/search/" + categoryId + "?q=" + searchString, apptype);
		if (is != null) {
			try {
				JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
				reader.beginObject();
				reader.nextName();
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					reader.nextName();
					String id = reader.nextString();
					ids.add(id);
					reader.endObject();
				}
				reader.endArray();
				reader.endObject();
				reader.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ids;
	}
	
	/**
	 * Always uses the theme-app URL form of getFromWeb. The first member of the response must hold
	 * an array of Region objects; each one read replaces the previous, so only the last is
	 * returned, and null when the array is empty or reading fails.
	 */
	private Region recieveRegionTreeFromWeb(String request){
		Region regionTree = null;
		InputStream is = getFromWeb(request, AppProperties.DETAILLIST_CASE_THEMEAPP);
		if (is != null) {
			try {
				Gson gson = new Gson();
				JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
				reader.beginObject();
				reader.nextName();
				reader.beginArray();
				while (reader.hasNext()) {
					regionTree = gson.fromJson(reader, Region.class);
				}
				reader.close();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return regionTree;
	}

	/*
	 * saves the ArrayList of {@link Region} to internal storage regionTreeFilename
	 */
	public void cacheRegionTreeToInternalStorage(
			ArrayList<Region> regionTree, int mode) {
		// Writes the list as one JSON array, the format getRegionTree and preLoadRegionTree read
		// back.
		try {
			FileOutputStream fos = context.openFileOutput(regionTreeFilename, mode);
			JsonWriter writer = new JsonWriter(new OutputStreamWriter(fos,  "UTF-8"));
			Gson gson = new Gson();
			Type listType = new TypeToken<ArrayList<Region>>() {}.getType();
			gson.toJson(regionTree, listType, writer);
			writer.close();
			fos.close();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/*
	 * Use this method at startup to preload the regionTree
	 */
	public void preLoadRegionTree() {
		// Starts a thread that fills the shared regionTree field from the internal file or the
		// asset; getRegionTree waits on this thread before its own null check. The field is set to
		// an empty list before loading, so a failed load leaves it empty rather than null.
		regionTreePreLoaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				regionTree = new ArrayList<Region>();
				JsonReader reader;
				try {
					reader = new JsonReader(new InputStreamReader(context.openFileInput(regionTreeFilename)));
				} catch (Exception e) {
					try {
						reader = new JsonReader(new InputStreamReader(context.getAssets().open("ApiCache/" + regionTreeFilename)));
					} catch (Exception ex) {
						// A failure to open either source deletes the internal file and ends the
						// thread with the list still empty.
						context.deleteFile(regionTreeFilename);
						ex.printStackTrace();
						return;
					}
				}
				try {
					Gson gson = new Gson();
					reader.beginArray();
					while (reader.hasNext()) {
						Region region = gson.fromJson(reader, Region.class);
						regionTree.add(region);
					}
					reader.endArray();
					reader.close();
				} catch (Exception e){
					context.deleteFile(regionTreeFilename);
					e.printStackTrace();
				}
			}
		});
		regionTreePreLoaderThread.start();
	}
	
	/*
	 * updates the oids-cat in internal storage
	 * return true if update is started
	 * otherwise could be another thread works on update at the moment
	 */
	public boolean updateCategoryOids(final String categoryId, final boolean touren) {
		// At most one category update runs at a time: while the previous thread is alive the call
		// returns false and starts nothing. The thread loads the stored list, requests changes
		// since its timestamp and merges them with the same rule as updateCategory.
		if (oidsCategoryUpdaterThread == null || !oidsCategoryUpdaterThread.isAlive()) {
			oidsCategoryUpdaterThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// If neither the internal file nor the asset can be read, the exception
						// ends the thread before any request is made.
						ArrayList<TourOrPoi> currentData = receiveCurrentDataOfCategory(categoryId);
						String request;
						String stampCategory = getLastModified("lastmodified-"+ categoryId);										
						if (touren) {
							request = "/category/" + categoryId + "/oois?lastModifiedAfter=" + stampCategory + "&display=verbose&key="	+ apiKey;
						} else {
							request = "/category/" + categoryId + "/oois?lastModifiedAfter=" + stampCategory + "&display=minimal&categoryHandling=condensed&key=" + apiKey;
						}
						ArrayList<TourOrPoi> updateElements = recieveTourOrPoisFromWeb(request, AppProperties.DETAILLIST_CASE_CATEGORY);
						ArrayList<TourOrPoi> newElements = new ArrayList<TourOrPoi>();
						if (updateElements != null && updateElements.size() > 0){
							for (int i = 0; i < currentData.size(); i++) {
								TourOrPoi current = currentData.get(i);
								int index = updateElements.indexOf(current);
								if (index != -1) {
									newElements.add(updateElements.get(index));
									updateElements.remove(index);
								} else {
									newElements.add(current);
								}
							}
							newElements.addAll(updateElements);
							Collections.sort(newElements, new TourOrPoiAlphabetComparator());
							cacheGsonsToInternalStorage(categoryId, Context.MODE_PRIVATE, newElements);
							newElements.clear();
							Log.d(TAG, "updateCategory(): all saved : update sucessful");
						} else {
							Log.d(TAG, "updateCategory(): nothing saved: no update necessary");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			oidsCategoryUpdaterThread.start();
			return true;
		} else {
			return false;
		}
	}
	
	/*
	 * updates the oids of a theme in internal storage
	 * return true if update is started, false if another thread works on update at the same time
	 */
	public boolean updateThemeOids(final String topicUrl){
		// One theme update at a time, as with updateCategoryOids. The thread builds the id request
		// for the topic, fetches the ids in groups of 20, loads the list-level items of each group
		// and merges them into the stored list.
		if (oidsThemeUpdaterThread == null || !oidsThemeUpdaterThread.isAlive()) {
			oidsThemeUpdaterThread = new Thread(new Runnable() {
				@Override
				public void run() {
					String idrequest = buildRequestStringForThemenApp(topicUrl);
					String[] requests = createObjectsRequestStringForThemenApp(idrequest);
					ArrayList<TourOrPoi> updateElements = new ArrayList<TourOrPoi>();
					if(requests != null) {
						ArrayList<TourOrPoi> tmp;
						for (int i = 0; i < requests.length; i++) {
							// Each batch string is a comma-separated id list; getFromWeb adds the
							// proj parameter.
							tmp = recieveTourOrPoisFromWeb("oois/"
									+ requests[i], AppProperties.DETAILLIST_CASE_THEMEAPP);
							if (tmp != null) {
								updateElements.addAll(tmp);
							}
						}
					
						ArrayList<TourOrPoi> newElements = new ArrayList<TourOrPoi>();
						if (updateElements != null && updateElements.size() > 0){
							// A null list means the stored file could not be parsed, and then
							// nothing is written; an empty list means nothing was stored yet, so
							// all fetched items become the new list.
							ArrayList<TourOrPoi> currentData = getCurrentDataOfTheme(topicUrl);
							if (currentData != null) {
			
								for (int i = 0; i < currentData.size(); i++) {
									TourOrPoi current = currentData.get(i);
									int index = updateElements.indexOf(current);
									if (index != -1) {
										newElements.add(updateElements.get(index));
										updateElements.remove(index);
									} else {
										newElements.add(current);
									}
								}
								currentData.clear();
								newElements.addAll(updateElements);
								Collections.sort(newElements, new TourOrPoiAlphabetComparator());
								// Saved under the whole URL suffix, brackets included, so
								// cacheGsonsToInternalStorage also writes the lastmodified- stamp
								// that buildRequestStringForThemenApp reads next time.
								cacheGsonsToInternalStorage(getThemenAppFilenameSuffix(topicUrl), Context.MODE_PRIVATE, newElements);
								newElements.clear();
								Log.d(TAG, "updateThemenappOids(): all saved : update sucessful");
							}
						} else {
							Log.d(TAG, "updateThemenappOids(): nothing saved: no update necessary");
						}
					}
				}
			});
			oidsThemeUpdaterThread.start();
			return true;
		} else {
			return false;
		}
	}
}
