/*
 * Saves content for offline use from a category list or a details page. A test starts the save
 * through the menu or the "Mehr" tab, confirms the "Hinweis" dialog and waits for the closing
 * toast. It then checks what the save left behind: details files in the app's files folder, cached
 * images and a tile zip on the SD card, Merkzettel and offline-set entries, or the failure toasts
 * when tiles cannot be written or no card is mounted.
 */
package de.mirorix.saveoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import de.mirorix.alpregio.BadHindelang.AppProperties;
import de.mirorix.alpregio.BadHindelang.DetailListTabActivity;
import de.mirorix.alpregio.BadHindelang.DetailsTabActivity;
import de.mirorix.alpregio.BadHindelang.LocalService;
import de.mirorix.alpregio.BadHindelang.OAApi;
import de.mirorix.alpregio.BadHindelang.R;
import de.mirorix.host.AppTestBase;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.MyProgressDialog;

public class SaveContentsTaskTest extends AppTestBase {
	/**
	 * The toast text that the tests take as the sign that a save has finished.
	 */
	private static final String DONE = "Download erfolgreich.";

	/** host setup: the mounted SD card has 2 GB free; binding LocalService hands out its real binder */
	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	private static File sd(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/** the category list of "Alm" (POIs 2002, 2003) as the menu opens it */
	private static DetailListTabActivity openAlmList() {
		Intent intent = new Intent(ctx(), DetailListTabActivity.class);
		intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
		// positions locates "Alm" in OAApi's tree; the list is ready once its ListView shows two
		// rows.
		intent.putExtra("positions", OAApi.instance(ctx()).getPositionInTree("Alm", false));
		intent.putExtra("touren", false);
		intent.putExtra("headerText", "Alm");
		DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class, intent).setup().get();
		assertTrue(waitUntil(() -> list.getDetailList().getChildCount() == 2, 15000));
		return list;
	}

	/** the details page as a list click opens it, on its "Mehr" tab */
	private static DetailsTabActivity openMore(String id, boolean tour) {
		Intent intent = new Intent(ctx(), DetailsTabActivity.class);
		intent.putExtra("headerText", id);
		intent.putExtra("touren", tour);
		intent.putExtra("objectId", id);
		intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
		DetailsTabActivity a = Robolectric.buildActivity(DetailsTabActivity.class, intent).setup().get();
		// The page has loaded once loadDataWithBaseURL has been called; only then does the test
		// switch to the "mehr" tab.
		assertTrue(waitUntil(() -> shadowOf(a.getDetailsWebView()).getLastLoadDataWithBaseURL() != null, 15000));
		a.getTabhostDetails().setCurrentTabByTag("mehr");
		return a;
	}

	private static void clickMoreButton(DetailsTabActivity a, String text) {
		LinearLayout more = (LinearLayout) a.findViewById(R.id.detailsMehrTab);
		// The buttons may appear only later, so the test waits up to 10 s for one with this text;
		// every child is cast to Button.
		assertTrue(waitUntil(() -> {
			for (int i = 0; i < more.getChildCount(); i++)
				if (((Button) more.getChildAt(i)).getText().equals(text)) return true;
			return false;
		}, 10000));
		// Clicks every button with this text, not just the first.
		for (int i = 0; i < more.getChildCount(); i++)
			if (((Button) more.getChildAt(i)).getText().equals(text)) more.getChildAt(i).performClick();
	}

	private static MenuItem menuItem(android.app.Activity a, String title) {
		RoboMenu menu = new RoboMenu(a);
		// Calling both callbacks fills the menu with the items and titles the activity would show;
		// a missing title fails the test.
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle())) return menu.getItem(i);
		throw new AssertionError("no menu item " + title);
	}

	private static void clickOk() {
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hinweis", shadowOf(hint).getTitle());
		// Idling runs the work the click posted to the main thread.
		hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static boolean toastIs(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	private static List<String> zipEntries() throws Exception {
		// Exactly one offline_*.zip is expected in the osmdroid folder; the ZipFile is closed
		// after its entry names are copied.
		File[] zips = sd("osmdroid").listFiles((d, n) -> n.startsWith("offline_") && n.endsWith(".zip"));
		assertEquals(1, zips.length);
		List<String> names = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(zips[0])) {
			zip.stream().forEach(e -> names.add(e.getName()));
		}
		return names;
	}

	@Test
	public void listSavingModeSavesTheTickedObjectsForOfflineUse() throws Exception {
		DetailListTabActivity list = openAlmList();
		ListView rows = list.getDetailList();
		// The menu item switches the list into saving mode, where each row shows its check box
		// layout as the row's second child.
		list.onOptionsItemSelected(menuItem(list, "Offline speichern"));
		for (int i = 0; i < 2; i++) {
			ViewGroup checkLayout = (ViewGroup) ((ViewGroup) rows.getChildAt(i)).getChildAt(1);
			assertEquals(View.VISIBLE, checkLayout.getVisibility());
			((CheckBox) checkLayout.getChildAt(0)).performClick();
		}
		Button save = (Button) ((ViewGroup) list.findViewById(R.id.detailListButton)).getChildAt(1);
		assertEquals("Speichern", save.getText());
		save.performClick();
		clickOk();
		// The dialog shown after the confirmation is the progress dialog; it is kept so its three
		// parts can still be checked after it closes.
		MyProgressDialog progress = (MyProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertTrue(waitUntil(() -> toastIs(DONE), 25000));
		// the dialog went through content, images and map
		assertTrue(progress.getPartOneTextView().isChecked() && progress.getPartTwoTextView().isChecked()
				&& progress.getPartThreeTextView().isChecked() && !progress.isShowing());

		OAApi api = OAApi.instance(list);
		for (TourOrPoi p : list.getCurrentListElements()) {
			// Each saved object leaves a details-<id> file, an AlpRegio/cached-<imageid> image on
			// the card and a Merkzettel entry.
			assertTrue(new File(list.getFilesDir(), "details-" + p.getId()).exists());
			assertTrue(sd("AlpRegio/cached-" + p.getImageid()).exists());
			assertTrue(api.isInMerkzettel(p));
		}
		List<String> tiles = zipEntries();
		// zoom 10 to 17, 3x3 tiles around each of the two POIs
		assertTrue(tiles.size() > 8 * 9 && tiles.contains("OutdoorActiveSummer/" + Util.getMapTileFromCoordinates(47.512, 10.385, 17) + ".png"));
		// Runs the UI updates posted after the save before the rows are checked for their offline
		// mark.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (int i = 0; i < 2; i++) {
			assertEquals(View.VISIBLE, rows.getChildAt(i).findViewById(R.id.listRowOffline).getVisibility());
		}

		// with the server down the saved details still open
		apistub.ApiServer.stop();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// Robolectric records a started activity without launching it, so the details page is
		// built from the recorded intent.
		DetailsTabActivity details = Robolectric.buildActivity(DetailsTabActivity.class,
				shadowOf((android.app.Activity) list).getNextStartedActivity()).setup().get();
		String title = list.getCurrentListElements().get(0).getTitle();
		assertTrue(waitUntil(() -> {
			ShadowWebView.LoadDataWithBaseURL page = shadowOf(details.getDetailsWebView()).getLastLoadDataWithBaseURL();
			return page != null && page.data.contains(title) && page.data.contains("Offline gespeichert");
		}, 10000));
	}

	@Test
	public void detailsPageSavesATourWithItsLinkedPois() throws Exception {
		DetailsTabActivity page = openMore("1001", true);
		// opening the tour page caches its multimedia POIs; start without them
		assertTrue(waitUntil(() -> new File(page.getFilesDir(), "details-2001").delete(), 10000));
		new File(page.getFilesDir(), "details-2002").delete();
		clickMoreButton(page, "Offline speichern");
		clickOk();
		assertTrue(waitUntil(() -> toastIs(DONE), 25000));
		// After the save, the files of the tour and of both linked POIs are all there again.
		for (String id : new String[] { "1001", "2001", "2002" })
			assertTrue(id, new File(page.getFilesDir(), "details-" + id).exists());
		assertTrue(sd("AlpRegio/cached-i1001a").exists());
		OAApi api = OAApi.instance(page);
		assertTrue(api.getSaveOfflineSet().contains("1001"));
		// The saved tour is first in the Merkzettel list.
		assertTrue(api.recieveMerkzettelListElements().get(0).getId().equals("1001"));
		// tiles along the tour
		assertTrue(zipEntries().contains("OutdoorActiveSummer/" + Util.getMapTileFromCoordinates(47.4975, 10.38, 17) + ".png"));
	}

	@Test
	public void tilesThatKeepFailingEndTheSaveAsFailed() throws Exception {
		DetailsTabActivity page = openMore("2003", false);
		// a file where the folder of zoom 17 goes: no tile of that zoom can be written
		sd("OutdoorActiveSummer").mkdirs();
		assertTrue(sd("OutdoorActiveSummer/17").createNewFile());
		clickMoreButton(page, "Offline speichern");
		clickOk();
		assertTrue(waitUntil(() -> toastIs("Download fehlgeschlagen."), 20000));
		// A failed save leaves POI 2003 out of the offline set.
		assertFalse(OAApi.instance(page).getSaveOfflineSet().contains("2003"));
	}

	@Test
	public void withoutSdCardTheTaskReportsIt() {
		DetailsTabActivity page = openMore("2003", false);
		// The card is removed after the page has loaded, so only the save finds it missing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected here; the previous handler is put back
		// in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			clickMoreButton(page, "Offline speichern");
			clickOk();
			assertTrue(waitUntil(() -> toastIs("Download fehlgeschlagen. Es konnte keine SD Karte gefunden werden."), 10000));
			assertTrue(OAApi.instance(page).getSaveOfflineSet().isEmpty());
			// and the app goes on (an uncaught exception in any thread ends it on a phone)
			assertFalse(waitUntil(() -> !crashes.isEmpty(), 2000));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
