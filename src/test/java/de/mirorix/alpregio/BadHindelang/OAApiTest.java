/*
 * Tests OAApi against the ApiServer stub: chunked id requests, updates of id lists cached as JSON
 * files in internal storage, mapping of web JSON into TourOrPoi and DetailedTourOrPoi, and region
 * lookups in a cached list. Tests that change the stub's data restart it in finally so later tests
 * get the shipped data again. titles reads a cached file back with Gson and returns an empty list
 * while the file is missing or unreadable, so tests can poll it while an update writes it.
 */
package de.mirorix.alpregio.BadHindelang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import apistub.ApiServer;
import de.mirorix.host.AppTestBase;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;

/** The rules of OAApi and the model that the lists, details and filters rest on. */
public class OAApiTest extends AppTestBase {

	private static OAApi api() {
		return OAApi.instance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void objectRequestsCarryAtMost20Ids() throws Exception {
		// The stub's data file comes from the apistub.data system property; the value read here is
		// put back at the end.
		String dataset = System.getProperty("apistub.data", "stubs/data/dataset.json");
		JsonObject data = JsonParser.parseReader(new FileReader(dataset)).getAsJsonObject();
		JsonArray objects = data.getAsJsonArray("objects");
		// Adds 43 deep copies of the first object with ids 3000 to 3042, so the copies fall in
		// that object's category next to the shipped ones.
		for (int k = 0; k < 43; k++) { // 45 tours in "Bergtour"
			JsonObject copy = objects.get(0).getAsJsonObject().deepCopy();
			copy.addProperty("id", String.valueOf(3000 + k));
			objects.add(copy);
		}
		File big = File.createTempFile("dataset", ".json");
		big.deleteOnExit();
		Files.writeString(big.toPath(), data.toString());
		// The stub is stopped before the property changes and started after, so the restarted stub
		// serves the enlarged file.
		ApiServer.stop();
		System.setProperty("apistub.data", big.getPath());
		try {
			ApiServer.start();
			// Ids are joined by commas into chunks of at most 20: 45 ids make 20, 20 and 5, so
			// three strings.
			String[] chunks = api().createObjectsRequestString(0, 0, true);
			assertEquals(3, chunks.length);
			HashSet<String> ids = new HashSet<String>();
			for (int j = 0; j < 3; j++) {
				List<String> chunk = Arrays.asList(chunks[j].split(","));
				assertEquals(j < 2 ? 20 : 5, chunk.size());
				ids.addAll(chunk);
			}
			// 45 distinct ids show none is repeated or lost; 3042 is the last copy, 3000 plus 42.
			assertEquals(45, ids.size());
			assertTrue(ids.contains("1001") && ids.contains("1002") && ids.contains("3042"));
		} finally {
			ApiServer.stop();
			System.setProperty("apistub.data", dataset);
			ApiServer.start();
		}
	}

	@Test
	public void anUpdateReplacesCachedObjectsByIdAndAddsNewOnes() throws Exception {
		OAApi api = api();
		// Stores the web data of 1001 as the cached list of category 201, which titles reads back
		// from oids-201.
		api.cacheGsonsToInternalStorage("201", Context.MODE_PRIVATE, api.getFullDataGsonsFromWeb("1001", 1));
		Thread.sleep(5); // the changes below are newer than the cache's time stamp
		// 1001 gets a new title and 1002 is marked changed; 1002 is not in the cache, so the
		// update must add it.
		ApiServer.touch("1001", "Almrunde");
		ApiServer.touch("1002");
		try {
			assertTrue(api.updateCategoryOids("201", true));
			assertTrue(waitUntil(() -> titles("oids-201").size() == 2, 10000));
			// The replaced 1001 keeps its place ahead of the added 1002.
			assertEquals(List.of("Almrunde", "Gipfeltour auf den Iseler"), titles("oids-201"));
		} finally {
			ApiServer.stop(); // back to the data set as shipped
			ApiServer.start();
		}
	}

	@Test
	public void aThemeUpdateCachesANewListAndLeavesAnUnreadableOneAlone() throws Exception {
		OAApi api = api();
		// A theme's cache file is oids- followed by the part of the topic after its scheme.
		String topic = "themenapp://bergsommer[lang=de]", file = "oids-bergsommer[lang=de]";
		// neither stored nor shipped: the update's objects make the list
		assertTrue(api.updateThemeOids(topic));
		((Thread) ReflectionHelpers.getField(api, "oidsThemeUpdaterThread")).join(10000);
		assertEquals(List.of("Mountainbike-Runde Oberjoch", "Rundtour \u00fcber den Hirschberg", "Wanderung zum Engeratsgundsee"),
				titles(file));

		// Replaces the stored list with truncated JSON that Gson cannot parse.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write("[{\"id\":".getBytes("UTF-8"));
		}
		Thread.sleep(5); // a change after the list's time stamp
		ApiServer.touch("1003");
		// A default handler collects exceptions that would otherwise end the update thread unseen;
		// the previous handler is put back in finally.
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			assertTrue(api.updateThemeOids(topic));
			Thread update = (Thread) ReflectionHelpers.getField(api, "oidsThemeUpdaterThread");
			update.join(10000);
			// The thread has ended without a crash and the file is still unparseable, which titles
			// shows as an empty list.
			assertFalse(update.isAlive());
			assertTrue(crashes.isEmpty());
			assertTrue(titles(file).isEmpty());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
			ApiServer.stop(); // back to the data set as shipped
			ApiServer.start();
		}
	}

	@Test
	public void webToursAndPoisTransformIntoListObjects() {
		ArrayList<TourOrPoi> list = api().getFullDataGsonsFromWeb("1001,2001", 1);
		TourOrPoi tour = list.get(0), poi = list.get(1);
		assertEquals("tour", tour.getType());
		assertEquals(47.505, tour.getLatitude(), 1e-9);
		assertEquals(10.37, tour.getLongitude(), 1e-9);
		assertEquals(240, tour.getTime());
		assertEquals(720, tour.getAscent());
		assertEquals(2, tour.getDifficulty());
		assertEquals("201", tour.getCategoryid());
		assertEquals("http://res.oastatic.com/icons/201.png", tour.getIconMapUrl());
		assertEquals("i1001a", tour.getImageid());
		assertEquals(List.of("-1762293082529569188", "r-by", "r-allgaeu"), tour.getRegions());

		assertEquals("poi", poi.getType());
		assertEquals(47.5061, poi.getLatitude(), 1e-9);
		assertEquals(10.3712, poi.getLongitude(), 1e-9);
		assertEquals("http://www.outdooractive.com/media/audio/2001.wav", poi.getAudio());
		assertTrue(poi.isLinkSuggested());
	}

	@Test
	public void detailedToursAndPoisTransformWithTheirOwnFields() {
		ArrayList<DetailedTourOrPoi> list = api().receiveDetailedTourOrPoisFromWeb("1001,2001", 1);
		DetailedTourOrPoi tour = list.get(0), poi = list.get(1);
		assertEquals(47.505, tour.getLatitude(), 1e-9);
		assertEquals(5, tour.getLandscape());
		assertTrue(tour.getShortText().startsWith("Rundtour"));
		assertEquals("2002", tour.getPois().getPoi().get(1).getId());
		assertTrue(tour.getPois().getPoi().get(0).isLinkSuggested());
		assertEquals("p1001", tour.getElevationProfile().getId());
		assertTrue(tour.getGeometry().startsWith("10.3700,47.5050"));
		assertNull(tour.getPhone());

		assertEquals(47.5061, poi.getLatitude(), 1e-9);
		assertEquals(10.3712, poi.getLongitude(), 1e-9);
		assertEquals("08324/1234", poi.getPhone());
		assertEquals("Marktstra\u00dfe", poi.getAddress().getStreet());
		assertEquals("i2001b", poi.getImages().getImage().get(1).getId());
		assertEquals("http://www.outdooractive.com/media/audio/2001.wav", poi.getAudio());
	}

	@Test
	public void regionFilterFindsTheRegionsOfTheCachedList() throws Exception {
		OAApi api = api();
		// Three objects from the web; inserting noRegions at index 1 leaves 1001 at 0, 1006 at 2
		// and 2006 at 3.
		ArrayList<TourOrPoi> list = api.getFullDataGsonsFromWeb("1001,1006,2006", 1);
		TourOrPoi noRegions = new TourOrPoi();
		noRegions.setId("9");
		noRegions.setTitle("Ohne Region");
		list.add(1, noRegions);
		api.cacheGsonsToInternalStorage("201", Context.MODE_PRIVATE, list);
		// Results are positions in the cached file, ascending: r-obb matches 1006 and 2006, adding
		// r-allgaeu brings in 1001, and the object with no regions matches neither filter without
		// causing an error.
		assertEquals(List.of(2, 3), api.recieveTourPositionsInArrayForRegion("oids-201", new String[] { "r-obb" }));
		assertEquals(List.of(0, 2, 3),
				api.recieveTourPositionsInArrayForRegion("oids-201", new String[] { "r-allgaeu", "r-obb" }));
	}

	private static List<String> titles(String file) {
		List<String> titles = new ArrayList<String>();
		try (InputStreamReader in = new InputStreamReader(RuntimeEnvironment.getApplication().openFileInput(file),
				"UTF-8")) {
			// A missing file or a parse error reaches the catch before any title is added, so the
			// list stays empty rather than partial.
			for (TourOrPoi t : new Gson().fromJson(in, TourOrPoi[].class))
				titles.add(t.getTitle());
		} catch (Exception e) {
			// not written yet
		}
		return titles;
	}
}
