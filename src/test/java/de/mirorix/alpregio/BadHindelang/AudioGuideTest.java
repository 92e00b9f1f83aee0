/*
 * Robolectric tests of the audio guide. They open detail pages, answer the download questions, and
 * check toasts, notifications, stored files and the media player view while the app talks to the
 * stub API server. Helpers open activities, find shown dialogs by their message text, click
 * buttons and then idle the main looper so posted work runs, and drive the main menu to the
 * download progress dialog. Downloads run off the main thread, so results are polled with
 * waitUntil and a timeout rather than asserted right away.
 */
package de.mirorix.alpregio.BadHindelang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import de.mirorix.host.AppTestBase;
import de.mirorix.utils.MediaPlayerView;
import de.mirorix.utils.MyProgressDialog;

public class AudioGuideTest extends AppTestBase {
	/**
	 * Prefix of the audio URLs; stored() derives the file names from the full URL.
	 */
	private static final String MEDIA = "http://www.outdooractive.com/media/audio/";
	/**
	 * Message of the question that offers the additional audio download.
	 */
	private static final String ASK = "M\u00f6chten Sie die zus\u00e4tzlichen Audiokommentare jetzt herunterladen?";

	/** host setup: the SD card has free space; binding LocalService hands out its real binder */
	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** the file a download of the URL stores */
	private static File stored(String url) throws Exception {
		// The URL, form-encoded as UTF-8, becomes the file name under AlpRegio on external
		// storage, so each URL maps to exactly one file.
		return new File(new File(Environment.getExternalStorageDirectory(), "AlpRegio"), URLEncoder.encode(url, "utf-8"));
	}

	private static DetailsTabActivity open(String id, boolean tour) {
		Intent intent = new Intent(app(), DetailsTabActivity.class);
		intent.putExtra("headerText", id);
		intent.putExtra("touren", tour);
		intent.putExtra("objectId", id);
		// setup() takes the activity through create, start and resume, so the page starts loading
		// as it would on screen.
		intent.putExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
		return Robolectric.buildActivity(DetailsTabActivity.class, intent).setup().get();
	}

	/** the shown dialog whose message contains the text, null if none */
	private static AlertDialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text))
				return (AlertDialog) d;
		return null;
	}

	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling runs everything the click posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** main menu "Mehr" → "Download Audioinhalte" → Ja; returns the progress dialog */
	private static MyProgressDialog downloadFromMoreMenu(MainActivity main) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if ("Mehr".equals(menu.getItem(i).getTitle())) main.onOptionsItemSelected(menu.getItem(i));
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the Mehr dialog must be the audio download, or the click below would pick
		// another action.
		assertEquals("Download Audioinhalte", shadowOf(more).getItems()[2]);
		shadowOf(more).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		dialog(ASK).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// only until the download starts
		while (!(ShadowDialog.getLatestDialog() instanceof MyProgressDialog))
			shadowOf(Looper.getMainLooper()).runOneTask();
		return (MyProgressDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void missingCommentaryIsDownloadedAndThenPlayed() throws Exception {
		File audio = stored(MEDIA + "2001.wav");
		// Registers a 60 s duration for the path the download will store, so the player can
		// prepare from that file; the seek bar maximum checked below comes from it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		open("2001", false);
		// The first open finds no stored commentary and asks; the positive button starts the
		// download.
		assertTrue(waitUntil(() -> dialog("Der Audiokommentar ist aktuell nicht auf Ihrem Ger\u00e4t verf\u00fcgbar") != null, 15000));
		click(dialog("Der Audiokommentar"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitUntil(() -> "Download erfolgreich.".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(audio.length() > 0);

		// the next open prepares the player from the stored file
		DetailsTabActivity page = open("2001", false);
		MediaPlayerView player = (MediaPlayerView) page.findViewById(R.id.detailsMediaPlayer);
		assertTrue(waitUntil(() -> player.getSeekBar().getMax() == 60000, 15000));
		assertEquals(View.VISIBLE, player.getVisibility());
		TextView position = player.getProgressTextView();
		player.getPlayButton().performClick();
		assertEquals(R.drawable.btn_pause, shadowOf(player.getPlayButton().getBackground()).getCreatedFromResId());
		// the seek completes on the player's looper; the playing thread carries the position to the text
		player.getFwdButton().performClick();
		// Each forward press moves 15 s ahead, giving 0:15 and then 0:30; each back press moves 15
		// s back.
		assertTrue(waitUntil(() -> position.getText().toString().equals("0:15"), 5000));
		player.getFwdButton().performClick();
		assertTrue(waitUntil(() -> position.getText().toString().equals("0:30"), 5000));
		player.getBwdButton().performClick();
		assertTrue(waitUntil(() -> position.getText().toString().equals("0:15"), 5000));
		player.getBwdButton().performClick();
		// Idles so the seek to 0:00 is applied before the next back press, which must leave the
		// position at 0:00.
		shadowOf(Looper.getMainLooper()).idle();
		player.getBwdButton().performClick();
		assertTrue(waitUntil(() -> position.getText().toString().equals("0:00"), 5000));
		player.getPlayButton().performClick();
		// A second press on play pauses and brings back the play icon.
		assertEquals(R.drawable.btn_play, shadowOf(player.getPlayButton().getBackground()).getCreatedFromResId());
	}

	@Test
	public void tourPageNotifiesOnceNearItsMultimediaPoi() {
		open("1001", true);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// LocalService asks for fast GPS fixes once it watches the tour's POIs
		assertTrue(waitUntil(() -> {
			for (android.location.LocationRequest r : shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER))
				if (r.getIntervalMillis() == 1) return true;
			return false;
		}, 15000));
		shadowOf(lm).simulateLocation(fix(47.5075, 10.3712, 1000)); // 155 m from POI 2001
		// At 155 m no notification may appear within half a second.
		assertFalse(waitUntil(() -> notifications().size() > 0, 500));
		shadowOf(lm).simulateLocation(fix(47.5064, 10.3712, 2000)); // 33 m
		assertTrue(waitUntil(() -> notifications().size() > 0, 2000));
		// A third, closer fix must not add a second notification, hence the count of exactly 1
		// after idling.
		shadowOf(lm).simulateLocation(fix(47.5061, 10.3712, 3000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, notifications().size());

		// The notification's pending intent opens the POI page, whose web view must show the POI
		// text.
		Intent intent = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals("2001", intent.getStringExtra("objectId"));
		DetailsTabActivity poi = Robolectric.buildActivity(DetailsTabActivity.class, intent).setup().get();
		assertTrue(waitUntil(() -> shadowOf(poi.getDetailsWebView()).getLastLoadDataWithBaseURL() != null
				&& shadowOf(poi.getDetailsWebView()).getLastLoadDataWithBaseURL().data.contains("Gasthof Hirsch"), 15000));
	}

	private static Location fix(double lat, double lon, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10);
		l.setTime(time);
		// Elapsed realtime follows the time in nanoseconds, so the fixes are 1 s apart on both
		// clocks.
		l.setElapsedRealtimeNanos(time * 1000000);
		return l;
	}

	@Test
	public void moreMenuDownloadsTheAdditionalAudio() throws Exception {
		MyProgressDialog progress = downloadFromMoreMenu(startMain().get());
		assertTrue(waitUntil(() -> "Download erfolgreich.".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Both files of the additional audio are stored, and the dialog keeps the message and full
		// bar of the last file.
		assertTrue(stored(MEDIA + "intro.wav").length() > 0 && stored(MEDIA + "rundgang.wav").length() > 0);
		assertEquals("Datei 2 von 2 wird heruntergeladen ... ", progress.getDialogMessage().getText().toString());
		assertEquals(100, progress.getProgressBar().getProgress());
	}

	@Test
	public void pausedDownloadContinuesFromTheNotification() throws Exception {
		// a later start of a user who declined the question at start (no first-start notification)
		prefs().edit().putBoolean("virgin", false).putBoolean("DontAskAgain", true).commit();
		MainActivity main = startMain().get();
		// the audio host serves the first file and holds the second, so Pause comes while it loads
		apistub.ApiServer.stop();
		CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
		HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("apistub.ip")), 80), 5);
		host.createContext("/", ex -> {
			// A request for the second file counts down asked and blocks until release, which
			// keeps that download in flight.
			if (ex.getRequestURI().getPath().endsWith("rundgang.wav")) {
				asked.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
			ex.sendResponseHeaders(200, 4096);
			ex.getResponseBody().write(new byte[4096]);
			ex.close();
		});
		host.setExecutor(Executors.newCachedThreadPool());
		host.start();
		try {
			MyProgressDialog progress = downloadFromMoreMenu(main);
			// Once the second file has been requested, Pause is pressed while it is still loading.
			assertTrue(waitUntil(() -> asked.getCount() == 0, 10000));
			click(progress, AlertDialog.BUTTON_POSITIVE); // Pause
		} finally {
			// The finally block releases the blocked handler before stopping the host, and
			// restarts the stub even if an assertion failed.
			release.countDown();
			host.stop(0);
			apistub.ApiServer.start();
		}
		assertTrue(waitUntil(() -> "Download pausiert.".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The pause records 2 under DownloadPaused; the first file keeps the host's 4096 bytes and
		// the second is not kept.
		assertEquals(2, prefs().getInt("DownloadPaused", 0));
		assertEquals(4096, stored(MEDIA + "intro.wav").length());
		assertFalse(stored(MEDIA + "rundgang.wav").exists());
		Notification paused = null;
		// The paused-download notification is the one whose text contains fortsetzen; its saved
		// intent resumes the download.
		for (Notification n : notifications())
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("fortsetzen")) paused = n;
		Intent resume = shadowOf(paused.contentIntent).getSavedIntent();

		// Clearing the log lets the checks below prove that the resume requests only the second
		// file.
		apistub.ApiServer.requests().clear();
		main.onNewIntent(resume);
		assertTrue(waitUntil(() -> "Download erfolgreich.".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(1, apistub.ApiServer.requests().size());
		assertTrue(apistub.ApiServer.requests().get(0).contains("/media/audio/rundgang.wav"));
		// More than 4096 bytes shows that the file now came from the stub, not the held host;
		// success also removes DownloadPaused.
		assertTrue(stored(MEDIA + "rundgang.wav").length() > 4096);
		assertFalse(prefs().contains("DownloadPaused"));
	}

	@Test
	public void noStopsTheQuestionAtLaterStarts() {
		// Without DontAskAgain, the question comes at a later start.
		prefs().edit().putBoolean("virgin", false).commit();
		startMain();
		assertTrue(waitUntil(() -> dialog(ASK) != null, 10000));
		// The neutral button answers no and stops the question for later starts.
		click(dialog(ASK), AlertDialog.BUTTON_NEUTRAL);
		// the next start builds its menu without asking
		ListView menu = (ListView) startMain().get().findViewById(R.id.hauptliste);
		assertTrue(waitUntil(() -> menu.getAdapter().getCount() > 0, 10000));
		assertEquals(null, dialog(ASK));
	}

	@Test
	public void millisToMinuteString() {
		// Negative times show as 0:00, seconds are cut off rather than rounded, and minutes are
		// not split into hours, so 3661000 ms is 61:01.
		assertEquals("0:00", MediaPlayerView.millisToMinuteString(-500));
		assertEquals("0:09", MediaPlayerView.millisToMinuteString(9999));
		assertEquals("1:05", MediaPlayerView.millisToMinuteString(65000));
		assertEquals("61:01", MediaPlayerView.millisToMinuteString(3661000));
	}
}
