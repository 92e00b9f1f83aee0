/*
 * Downloads one or more files over HTTP, one after another, into an "AlpRegio" folder on external
 * storage, with a progress dialog showing bytes and file count. params[0] is a type tag and the
 * rest are URLs, so the loop runs over indices 1 to params.length - 1. An additional-media
 * download starts at a position saved in shared preferences and can be paused. Pausing stores the
 * current position and posts a notification that carries it. Any failure or cancel deletes the
 * most recent destination file.
 */
package de.mirorix.saveoffline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import de.mirorix.alpregio.BadHindelang.DetailsTabActivity;
import de.mirorix.alpregio.BadHindelang.MainActivity;
import de.mirorix.alpregio.BadHindelang.R;
import de.mirorix.utils.MyProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class DownloadFileTask extends AsyncTask<String, Object, String> {
	// Progress update types
	private final static int RESET_PROGRESSBAR = 0;
	private final static int PUBLISH_TO_USER = 1;
	
	// String constants
	public final static String TYPE_AUDIO_DOWNLOAD = "audio";
	public final static String TYPE_VIDEO_DOWNLOAD = "video";
	public final static String TYPE_ADDITIONAL_MEDIA_DOWNLOAD = "additionalMediaDownload";
	
	/**
	 * This is also used to reach shared preferences and the notification service, and to find a
	 * DetailsTabActivity for audio playback.
	 */
	private Context activity;
	private MyProgressDialog progressDialog;
	private File destinationFile;
	private boolean additionalMediaDownload;
	/**
	 * This is the index into params of the file being fetched. It is left unchanged when a cancel
	 * stops a file partway, so a resume starts that same file again.
	 */
	private int currentFilePosition;
	/**
	 * This holds params[0]. It stays null when storage is not mounted, but onPostExecute only
	 * reads it after a successful download.
	 */
	private String thisType;
	private boolean paused = false;
	
	public DownloadFileTask(Context activity, boolean additionalMediaDownload) {
		this.activity = activity;
		this.additionalMediaDownload = additionalMediaDownload;
	}
	
	protected void onPreExecute() {
		progressDialog = new MyProgressDialog(activity,
												"Datei wird heruntergeladen ... ", false);
		if(additionalMediaDownload)
			progressDialog.setButton("Pause", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					paused = true;
					// cancel(false) does not interrupt the worker thread; the copy loop sees
					// isCancelled() at its next chunk and stops.
					cancel(false);
				}});
		progressDialog.setButton2("Abbrechen", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancel(false);
			}});
		progressDialog.show();
	}

	@Override
	protected String doInBackground(String... params) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
			// the folder may not exist yet, e.g. when nothing was cached before
			cacheDir.mkdirs();
			
			if (additionalMediaDownload) {
				SharedPreferences settings = activity.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
				// A paused download resumes at its stored index; if none is stored it starts at 1,
				// the first URL.
				currentFilePosition = settings.getInt("DownloadPaused", 1);
			} else
				currentFilePosition = 1;
			
			thisType = params[0];
			
			while(currentFilePosition < params.length && !isCancelled()) {
				// With params {"audio", u1, u2, u3}, this publishes position 1, 2 and then 3, with
				// length 4.
				publishProgress(RESET_PROGRESSBAR, currentFilePosition, params.length);
				String urlToFile = params[currentFilePosition];
				
				HttpURLConnection urlConnection = null;
				try {
					String encodedFileName = URLEncoder.encode(urlToFile, "utf-8");
					// URLEncoder turns a space into "+", and the replace rewrites that to "%20",
					// so "a b.mp3" becomes "a%20b.mp3". A literal "+" is encoded as "%2B" and is
					// not touched.
					destinationFile = new File(cacheDir + File.separator + encodedFileName.replace("+", "%20"));
					destinationFile.createNewFile();
	
					URL url = new URL(urlToFile.replace(" ", "%20"));
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					// no request body: with output on, the platform's client sends a POST
					urlConnection.setDoOutput(false);
					urlConnection.setUseCaches(false);
					urlConnection.connect();
	
					// getContentLength returns -1 when the length is unknown. The space check
					// below then always passes.
					long bytesToLoad = urlConnection.getContentLength();
					progressDialog.setBytesToLoad(urlConnection.getContentLength());
					if (Util.bytesAvailableOnSdCard() < bytesToLoad) {
						urlConnection.disconnect();
						return "Download fehlgeschlagen. "
								+ "Nicht genügend Speicherplatz auf der SD Karte.";
					} else {
						BufferedInputStream is = new BufferedInputStream(urlConnection.getInputStream());
						FileOutputStream fout = new FileOutputStream(destinationFile);
						BufferedOutputStream bout = new BufferedOutputStream(fout, 1024);
						long byteSoFar = 0L;
						byte[] buffer = new byte[1024];
						int byteCount = 0;
						// read returns -1 only at end of stream. Checking isCancelled here lets a
						// pause or cancel stop a large file within one 1 KB chunk.
						while ((byteCount = is.read(buffer, 0, 1024)) >= 0 && !isCancelled()) {
							bout.write(buffer, 0, byteCount);
							byteSoFar += byteCount;
							publishProgress(PUBLISH_TO_USER, byteSoFar);
						}
						bout.close();
						is.close();
						urlConnection.disconnect();
					}
				} catch (Exception e) {
					if (urlConnection != null)
						urlConnection.disconnect();
					e.printStackTrace();
					return "Download fehlgeschlagen.";
				}
				// Breaking before the increment keeps currentFilePosition on the interrupted file,
				// which is the value onCancelled saves.
				if (isCancelled())
					break;
				currentFilePosition++;
			}

			return ("Download erfolgreich.");
		} else {
			return "Download fehlgeschlagen. Es konnte keine SD Karte gefunden werden.";
		}
	}
	
	protected void onProgressUpdate(Object... progress) {
		switch ((Integer) progress[0]) {
		case RESET_PROGRESSBAR:
			progressDialog.resetProgressOne();
			Integer filePosition = (Integer) progress[1];
			// One is subtracted for the type tag. With length 4 the text reads "Datei 1 von 3";
			// with a single URL the default message is left as it is.
			Integer allFiles = (Integer) progress[2] - 1;
			if(allFiles > 1)
				progressDialog.getDialogMessage().setText("Datei " + filePosition.
						toString() + " von " + allFiles.toString() + 
						" wird heruntergeladen ... ");
			break;
		case PUBLISH_TO_USER:
			progressDialog.setLoadedBytes((Long) progress[1], 1);
			break;
		}
	}
	
	protected void onPostExecute(String feedback) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		// destinationFile here is the last file written, and that is the one handed to the media
		// player.
		if (feedback.equals("Download erfolgreich.")) {
			if(additionalMediaDownload) {
				SharedPreferences settings = activity.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor settingsEditor = settings.edit();
				settingsEditor.putBoolean("DontAskAgain", true);
				// Removing the saved position means the next additional download starts again from
				// index 1.
				if(settings.contains("DownloadPaused"))
					settingsEditor.remove("DownloadPaused");
				settingsEditor.commit();
			}
			if (thisType.equals(TYPE_AUDIO_DOWNLOAD) && activity instanceof DetailsTabActivity) {
				try {
					((DetailsTabActivity) activity).prepareMediaPlayer(destinationFile.getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else
		//Download fehlgeschlagen, Datei löschen
			if(destinationFile != null)
				destinationFile.delete();
		Toast.makeText(activity, feedback, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * AsyncTask calls this instead of onPostExecute after cancel, so the result string from
	 * doInBackground is discarded.
	 */
	protected void onCancelled() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The file deleted here is the most recently created destination file, which may be only
		// partly written.
		if(destinationFile != null)
			destinationFile.delete();
		
		String feedback;
		if (additionalMediaDownload && paused) {
			feedback = "Download pausiert.";
			SharedPreferences settings = activity.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor settingsEditor = settings.edit();
			settingsEditor.putInt("DownloadPaused", currentFilePosition);
			settingsEditor.commit();
			
			NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification();
			notification.icon = R.drawable.icon;
			notification.defaults = Notification.DEFAULT_ALL;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra("DownloadPaused", currentFilePosition);
			notification.setLatestEventInfo(activity, "Zusätzliche Audioinhalte", "Download unterbrochen - Jetzt fortsetzen ... ",
					PendingIntent.getActivity(activity, 0, intent, 0));
			// Integer.hashCode equals the value itself, so the notification ID is the paused
			// position. This means pauses at different files produce separate notifications.
			int notificationID = new Integer(currentFilePosition).hashCode();
			mNotificationManager.notify(notificationID, notification);
				
		} else
			feedback = "Download abgebrochen.";
		
		Toast.makeText(activity, feedback, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * This has the same effect as the dialog's Pause button, for callers outside the dialog. The
	 * paused flag only changes onCancelled when additionalMediaDownload is set.
	 */
	public void pause() {
		paused = true;
		cancel(false);
	}

}
