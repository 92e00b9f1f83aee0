/*
 * Checks the details page of a tour or point of interest against the API stub. Each test opens
 * DetailsTabActivity with the extras a category row click supplies. It then inspects the HTML last
 * loaded into its WebViews, the image cache on external storage, the image, profile and "Mehr"
 * tabs, and the intents or dialogs they produce. openLoaded() is the usual starting point: it
 * waits until the primary image has been written into the page, which happens after the facts
 * appear. moreButton() switches to the "Mehr" tab and waits for it to be built before searching
 * its buttons. Several tests stop or restart the stub server to force the cache or error paths.
 */
package de.mirorix.alpregio.BadHindelang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.marcreichelt.android.RealViewSwitcher;
import de.mirorix.host.AppTestBase;

public class DetailsTabActivityTest extends AppTestBase {

	/** starts the details page with the extras a click in a category list puts in */
	private static DetailsTabActivity open(String id, boolean tour, String title) {
		// The "touren" extra tells a tour from a point of interest; topicUrl is put explicitly as
		// null because a category list has no topic.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsTabActivity.class);
		intent.putExtra("headerText", title);
		intent.putExtra("touren", tour);
		intent.putExtra("objectId", id);
		intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
		intent.putExtra("topicUrl", (String) null);
		return Robolectric.buildActivity(DetailsTabActivity.class, intent).setup().get();
	}

	private static String html(WebView view) {
		// Returns an empty string until the first loadDataWithBaseURL call, so callers can poll
		// with contains().
		return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	private static File cache(String name) {
		// Images are cached in an "AlpRegio" directory on external storage, the same directory the
		// page's base URL points to.
		return new File(new File(Environment.getExternalStorageDirectory(), "AlpRegio"), name);
	}

	/** opens a page and waits until its primary image is loaded into the page */
	private static DetailsTabActivity openLoaded(String id, boolean tour, String title, String imageId) {
		DetailsTabActivity a = open(id, tour, title);
		// The page is loaded once without the image and again when the image is cached; a src
		// naming the cached file marks that second load.
		assertTrue(waitUntil(() -> html(a.getDetailsWebView()).contains("src=\"cached-" + imageId + "\""), 15000));
		return a;
	}

	/** opens the "Mehr" tab and returns its button with the given text, null when there is none */
	private static Button moreButton(DetailsTabActivity a, String text) {
		// Selecting the tab starts building its buttons; the layout's tag turns true when they are
		// in place, so it is polled before the children are read.
		a.getTabhostDetails().setCurrentTabByTag("mehr");
		LinearLayout more = (LinearLayout) a.findViewById(R.id.detailsMehrTab);
		assertTrue(waitUntil(() -> (Boolean) more.getTag(), 10000));
		for (int i = 0; i < more.getChildCount(); i++) {
			// Every child is cast to Button; the first one with matching text is returned.
			if (((Button) more.getChildAt(i)).getText().equals(text)) return (Button) more.getChildAt(i);
		}
		return null;
	}

	private static Location fix(double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	@Test
	public void tourPageShowsItsFactsAndThenItsLoadedPrimaryImage() {
		// A fix 0.01° north of the tour start (47.505, 10.37, the navigation target used further
		// down) gives the expected "1.1 km", since 0.01° of latitude is about 1.11 km.
		LocationManagement.CURRENT_LOCATION = fix(47.515, 10.37);
		DetailsTabActivity a = openLoaded("1001", true, "Rundtour über den Hirschberg", "i1001a");
		String page = html(a.getDetailsWebView());
		for (String s : new String[] { "<h1>Rundtour über den Hirschberg</h1>", "1.1 km",
				"eine abwechslungsreiche Tour im Bergland.", "<td>mittel</td>", "<td>9.8 km</td>", "4 Stunden ",
				"720 m / 720 m", "exposition_star_SS.gif", "exposition_star_WW.gif", "<td>2</td>",
				"Rundtour<br/>", "Über die B 308", "Wanderparkplatz", "Mit dem Bus", "führt über Wiesen",
				"Vom Ausgangspunkt", "Früh aufbrechen", "Feste Schuhe", "Nur bei trockenem", "Tel. 08324 0000",
				"<p>Gästeinformation Bad Hindelang</p>", ">Gästeinformation Bad Hindelang</a>", "Stand: 14.05.2012" }) {
			assertTrue(s, page.contains(s));
		}
		// condition 3, technique 2, experience 5, landscape 5 of six stars each
		assertEquals(15, page.split("star_dark.png").length - 1);
		// Four ratings of six stars each make 24 stars; 3+2+5+5 = 15 are dark, leaving 24 − 15 = 9
		// gray.
		assertEquals(9, page.split("star_gray.png").length - 1);
		// Only the tour's own exposition directions get stars, so a direction it lacks must not
		// appear.
		assertFalse(page.contains("exposition_star_NN.gif"));
		// The base URL ends in the cache directory, so relative image names such as
		// "cached-i1001a" resolve to the files written there.
		assertTrue(shadowOf(a.getDetailsWebView()).getLastLoadDataWithBaseURL().baseUrl.endsWith("AlpRegio/"));
		assertTrue(cache("cached-i1001a").exists());
		assertEquals("Rundtour über den Hirschberg", a.getDetailsTabHeader().getText().toString());
	}

	@Test
	public void poiPageShowsAddressPhoneFaxEmailHomepageAndTextButNoProfileTab() {
		DetailsTabActivity a = openLoaded("2004", false, "Heimatmuseum Hindelang", "i2004a");
		String page = html(a.getDetailsWebView());
		// A point of interest shows its contact data as links: a tel: link with the digits only, a
		// mailto link and the homepage.
		for (String s : new String[] { "<h1>Heimatmuseum Hindelang</h1>", "Keine Angabe", "Kirchplatz 3<br/>87541 Bad Hindelang",
				"tel:083244567",
				"&#x260E 08324/4567", "Fax: 08324/4568", "mailto:museum@hindelang.example",
				"href=\"http://www.museum-hindelang.example\"", "<p>Museum zur Geschichte des Ortes und der Alpwirtschaft.</p>", ">Gästeinformation Bad Hindelang</a>" }) {
			assertTrue(s, page.contains(s));
		}
		// Tab index 3 is the profile tab; a point of interest has no elevation profile, so that
		// tab is hidden.
		assertEquals(View.GONE, a.getTabWidget().getChildTabViewAt(3).getVisibility());
	}

	@Test
	public void secondOpenReadsTheCachedDetailsAndImage() {
		openLoaded("1001", true, "Rundtour über den Hirschberg", "i1001a");
		// Details are cached in private files as "details-" plus the id; the file is written after
		// the page shows, hence the wait.
		File details = RuntimeEnvironment.getApplication().getFileStreamPath("details-1001");
		assertTrue(waitUntil(details::exists, 5000));
		// with the web out of reach the page comes from the cache alone
		apistub.ApiServer.stop();
		DetailsTabActivity a = open("1001", true, "Rundtour über den Hirschberg");
		assertTrue(waitUntil(() -> html(a.getDetailsWebView()).contains("<h1>Rundtour über den Hirschberg</h1>"), 10000));
		assertTrue(html(a.getDetailsWebView()).contains("src=\"cached-i1001a\""));
	}

	@Test
	public void imagesTabShowsOneScreenPerImageAndASwipeLoadsTheNext() {
		DetailsTabActivity a = openLoaded("1001", true, "Rundtour über den Hirschberg", "i1001a");
		a.getTabhostDetails().setCurrentTabByTag("bilder");
		RealViewSwitcher flipper = (RealViewSwitcher) a.findViewById(R.id.imageFlipper);
		// There is one screen per image, each captioned with its credit line and its position out
		// of the total.
		assertEquals(2, flipper.getChildCount());
		assertEquals("Blick vom Weg (Foto: Gästeinformation Bad Hindelang) (1/2)",
				((TextView) flipper.getChildAt(0).findViewById(R.id.imageViewDescription)).getText().toString());
		assertEquals("Unterwegs (Foto: Gästeinformation Bad Hindelang) (2/2)",
				((TextView) flipper.getChildAt(1).findViewById(R.id.imageViewDescription)).getText().toString());
		// A screen's tag turns true once its image is loaded; only the first screen loads on
		// opening, and the second stays false until it is shown.
		assertTrue(waitUntil(() -> (Boolean) flipper.getChildAt(0).getTag(), 10000));
		assertFalse((Boolean) flipper.getChildAt(1).getTag());
		// a swipe ends on the next screen
		flipper.setCurrentScreen(1);
		assertTrue(waitUntil(() -> (Boolean) flipper.getChildAt(1).getTag(), 10000));
		assertNotNull(((ImageView) flipper.getChildAt(1).findViewById(R.id.imageViewImageFlipper)).getDrawable());
		assertTrue(cache("cachedForGallery-i1001b").exists());
	}

	@Test
	public void profileTabShowsThePlaceholderThenTheLoadedElevationProfile() {
		DetailsTabActivity a = openLoaded("1001", true, "Rundtour über den Hirschberg", "i1001a");
		WebView profile = (WebView) a.findViewById(R.id.elevationProfileWebView);
		// without the image only the placeholder shows, at its width
		apistub.ApiServer.stop();
		a.getTabhostDetails().setCurrentTabByTag("profile");
		assertTrue(waitUntil(() -> (Boolean) profile.getTag(), 10000));
		assertTrue(html(profile).contains("<img src=\"tourdefault.png\" width=\"300\""));
		apistub.ApiServer.start();
		DetailsTabActivity b = open("1001", true, "Rundtour über den Hirschberg");
		// The profile is built from the loaded object data, so the tab is switched only once that
		// data exists.
		assertTrue(waitUntil(() -> b.getCurrentObjectData() != null, 10000));
		b.getTabhostDetails().setCurrentTabByTag("profile");
		WebView profileB = (WebView) b.findViewById(R.id.elevationProfileWebView);
		// This time the fetched profile is cached and shown at the same width, followed by the
		// tour facts.
		assertTrue(waitUntil(() -> html(profileB).contains("<img src=\"cached-p1001\" width=\"300\""), 10000));
		assertTrue(html(profileB).contains("<td>9.8 km</td>"));
		assertEquals(View.VISIBLE, b.getTabWidget().getChildTabViewAt(3).getVisibility());
	}

	@Test
	public void moreTabPlansATripOnlyWithAFixAndStartsNavigation() {
		DetailsTabActivity a = openLoaded("1001", true, "Rundtour über den Hirschberg", "i1001a");
		// No fix is set here, so there is no start point and the trip-planning button is left out.
		assertNull(moreButton(a, "Anfahrt planen"));
		moreButton(a, "Anfahrt mit Google-Navigation").performClick();
		// Navigation targets the tour start, written as latitude, longitude.
		assertEquals("google.navigation:q=47.505,10.37", shadowOf((Activity) a).getNextStartedActivity().getDataString());

		// With a fix the page offers a route from the fix to the start; a new page is opened
		// because the buttons are built per page.
		LocationManagement.CURRENT_LOCATION = fix(47.515, 10.37);
		DetailsTabActivity b = openLoaded("1001", true, "Rundtour über den Hirschberg", "i1001a");
		moreButton(b, "Anfahrt planen").performClick();
		Intent chooser = shadowOf((Activity) b).getNextStartedActivity();
		// The maps intent is wrapped in a chooser, so the route URI is read from the chooser's
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("http://maps.google.com/maps?&saddr=47.515,10.37&daddr=47.505,10.37",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}

	@Test
	public void moreTabMerkzettelButtonAddsToAndRemovesFromTheList() {
		DetailsTabActivity a = openLoaded("2004", false, "Heimatmuseum Hindelang", "i2004a");
		Button merk = moreButton(a, "Zum Merkzettel hinzufügen");
		// The click stores the object in the Merkzettel and switches the button to its remove
		// label.
		merk.performClick();
		OAApi api = OAApi.instance(a);
		assertEquals(1, api.recieveMerkzettelListElements().size());
		assertEquals("2004", api.recieveMerkzettelListElements().get(0).getId());
		assertEquals("Vom Merkzettel entfernen", merk.getText().toString());
		// a new page knows it is on the Merkzettel and removes it from the stored list
		DetailsTabActivity b = openLoaded("2004", false, "Heimatmuseum Hindelang", "i2004a");
		moreButton(b, "Vom Merkzettel entfernen").performClick();
		assertTrue(api.recieveMerkzettelListElements().isEmpty());
		// After the removal, the button offers adding again.
		assertNotNull(moreButton(b, "Zum Merkzettel hinzufügen"));
	}

	@Test
	public void moreTabDialsMailsAndAddsTheContact() {
		DetailsTabActivity a = openLoaded("2004", false, "Heimatmuseum Hindelang", "i2004a");
		moreButton(a, "Anrufen").performClick();
		Intent dial = shadowOf((Activity) a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial URI holds the number without the slash shown on the page ("08324/4567" becomes
		// "083244567"); trim() drops surrounding whitespace.
		assertEquals("083244567", dial.getData().getSchemeSpecificPart().trim());

		moreButton(a, "E-mail schreiben").performClick();
		// The mail intent is wrapped in a chooser as well.
		Intent mail = shadowOf((Activity) a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("museum@hindelang.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		moreButton(a, "Zum Adressbuch hinzufügen").performClick();
		// The contact is written as a batch of ContentProviderOperations; their string form is
		// searched for the name, phone, fax, email and postal rows.
		List<ContentProviderOperation> ops = shadowOf(a.getContentResolver())
				.getContentProviderOperations(ContactsContract.AUTHORITY);
		String all = ops.toString();
		for (String s : new String[] { "name, raw_contact_id", "data1=Heimatmuseum Hindelang}", "data1=083244567, data2=3",
				"data1=083244568, data2=4", "data1=museum@hindelang.example, data2=2",
				"data4=Kirchplatz 3, data7=Bad Hindelang, data9=87541" }) {
			assertTrue(s, all.contains(s));
		}
		assertEquals("Kontakt gespeichert.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownObjectIdShowsTheConnectionErrorDialog() {
		// Runs once as a tour and once as a point of interest; both must end in the error dialog
		// for an id the server does not know.
		for (boolean tour : new boolean[] { true, false }) {
			DetailsTabActivity a = open("9999", tour, "Unbekannt");
			assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Verbindungsfehler", shadowOf(dialog).getTitle().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Confirming the dialog closes the page; the reset makes the next pass wait for its
			// own dialog.
			assertTrue(waitUntil(a::isFinishing, 2000));
			ShadowAlertDialog.reset();
		}
	}
}
