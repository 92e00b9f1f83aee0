/*
 * Shows how much space the app uses in four folders, two on external storage and two inside the
 * app, and lets the user empty them. onCreate starts one CalculateFileSizeTask per folder, and the
 * mode it passes picks which label that task writes. The delete button runs DeleteFileTask over
 * all four folders. That task clears two download preferences, deletes folder contents except
 * files whose names contain "oids" or "lastmodified", then starts fresh size tasks. The external
 * folder fields stay null when no storage was mounted at startup.
 */
package de.mirorix.alpregio.BadHindelang;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.mirorix.saveoffline.FolderDeleter;
import de.mirorix.utils.MyProgressDialog;

import java.io.File;

public class OfflineSettingsActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Set in onCreate and read by both task classes; the two SD fields stay null when no card was
	 * mounted.
	 */
	private File cacheDir;
	private File cacheDirSD;
	private File mapCacheDirSD;
	private File internalDir;

	/**
	 * Each template takes one formatted size string in place of %s.
	 */
	private final static String infoStringContentPhone = "Inhalte belegen %s Speicherplatz.";
	private final static String infoStringImagesPhone = "Bilder belegen %s Speicherplatz.";
	private final static String infoStringMapsSD = "Offline-Karten belegen %s Speicherplatz.";
	private final static String infoStringImagesSD = "Bilder und Medieninhalte belegen %s Speicherplatz.";

	private OAApi api;
	
	private TextView mapsSD;
	private TextView imagesSD;
	private TextView contentPhone;
	private TextView imagesPhone;
	private Button deleteButton;
	
	
	private static final int MENU_HOME = Menu.FIRST;
	
	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		setContentView(R.layout.offlinesettings);
		
		api = OAApi.instance(this);
		
		// find TextViews
		mapsSD = (TextView) this.findViewById(R.id.offlineSettingsSDMaps);
		imagesSD = (TextView) this.findViewById(R.id.offlineSettingsSDImages);
		contentPhone = (TextView) this.findViewById(R.id.offlineSettingsPhoneContent);
		imagesPhone = (TextView) this.findViewById(R.id.offlineSettingsPhoneImages);
		
		// find Button
		deleteButton = (Button) this.findViewById(R.id.offlineSettingsButton01);
		deleteButton.setOnClickListener(this);
		
		// if there is an SD-Card - set future paths and calculate folder sizes		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mapCacheDirSD = new File(Environment.getExternalStorageDirectory(), "osmdroid");
			// Each folder gets its own task instance, since an AsyncTask runs only once and this
			// one keeps its running total in fields.
			new CalculateFileSizeTask().execute(CalculateFileSizeTask.MODE_MAPS_SD, mapCacheDirSD);
			
			cacheDirSD = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
			new CalculateFileSizeTask().execute(CalculateFileSizeTask.MODE_IMAGES_SD, cacheDirSD);
		} else {
			mapsSD.setText("Keine SD-Karte gefunden.");
			imagesSD.setText("");
		}
	
		// calculate phone content folder sizes
		cacheDir = getCacheDir();
		new CalculateFileSizeTask().execute(CalculateFileSizeTask.MODE_IMAGES_PHONE, cacheDir);
				
		internalDir = getFilesDir(); 
		new CalculateFileSizeTask().execute(CalculateFileSizeTask.MODE_CONTENT_PHONE, internalDir);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, MENU_HOME, Menu.NONE, "Startseite").setIcon(R.drawable.ic_menu_home);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnValue = true;

		if (item.getItemId() == MENU_HOME) {
			Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainIntent);
			finish();
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
	
	@Override
	public void onClick(View v) {
		if (v == deleteButton) {
			new DeleteFileTask().execute(cacheDirSD, mapCacheDirSD, cacheDir, internalDir);
			// deleteSaveOfflineSet runs on the UI thread right after the task is queued, not after
			// the files are gone.
			api.deleteSaveOfflineSet();
		}
	}
	
	
	
	
	private class DeleteFileTask extends AsyncTask<File, Object, Void> {

		ProgressDialog myDialog;

		@Override
		protected void onPreExecute() {

			// Indeterminate, cancelable dialog; cancelling only dismisses it, and the deletion
			// continues in the background.
			myDialog = ProgressDialog.show(OfflineSettingsActivity.this, "",
					" Wird gelöscht ... ", true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// shut up dialog
							dialog.dismiss();
						}
					});
		}

		@Override
		protected Void doInBackground(File... params) {
			
			// remove the download related preferences
			SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", 0);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.remove("DontAskAgain");
			prefEditor.remove("DownloadPaused");
			prefEditor.commit();
			
			// delete folder contents, except files matching "oids" and "lastmodified"
			for (int i=0; i<params.length;i++) {
				File toDelete = params[i];
				// Uses the same name patterns as the size calculation, so the files that are kept
				// are also the ones left out of the displayed sizes.
				FolderDeleter.deleteFolderContentExceptPattern(toDelete, "oids", "lastmodified");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// shut up dialog
			if (myDialog != null && myDialog.isShowing()) {
				myDialog.dismiss();
			}
			
			// finally, calculate new file sizes (without an SD card its label stays)
			if (mapCacheDirSD != null) {
				new CalculateFileSizeTask().execute(CalculateFileSizeTask.MODE_MAPS_SD, mapCacheDirSD);
				new CalculateFileSizeTask().execute(CalculateFileSizeTask.MODE_IMAGES_SD, cacheDirSD);
			}
			// The two phone folders are always measured again, whatever the storage state.
			new CalculateFileSizeTask().execute(CalculateFileSizeTask.MODE_CONTENT_PHONE, internalDir);
			new CalculateFileSizeTask().execute(CalculateFileSizeTask.MODE_IMAGES_PHONE, cacheDir);				
		}
	}
	
	
	

	private class CalculateFileSizeTask extends AsyncTask<Object, Long, Long> {

		/**
		 * The mode picks which label a task writes; any other value, such as the initial 0,
		 * updates nothing.
		 */
		private static final int MODE_MAPS_SD = 1;
		private static final int MODE_IMAGES_SD = 2;
		private static final int MODE_CONTENT_PHONE = 3;
		private static final int MODE_IMAGES_PHONE = 4;

		private File file;
		private int MODE = 0;
		private int fileCount = 0;
		private int folderCount = 0;
		/**
		 * A running total shared across the recursive calls, which is why one task instance
		 * measures exactly one folder tree.
		 */
		private long foldersize = 0;

		@Override
		protected Long doInBackground(Object... params) {

			// params must be an Integer mode followed by a File; a null or missing folder leaves
			// the total at 0, and that 0 is shown as the size.
			MODE = (Integer) params[0];
			file = (File) params[1];

			if (file != null && file.exists())
				getSizeExceptPattern(file, "oids", "lastmodified");

			return foldersize;
		}

		@Override
		protected void onProgressUpdate(Long... update) {

			// Runs on the UI thread for each published total, so the label grows while the scan
			// goes on.
			long currentSizeBytes = update[0];
			String currentSize = MyProgressDialog.bytesToString(currentSizeBytes);

			switch (MODE) {

			case MODE_MAPS_SD:
				mapsSD.setText(String.format(infoStringMapsSD, currentSize));
				break;

			case MODE_IMAGES_SD:
				imagesSD.setText(String.format(infoStringImagesSD, currentSize));
				break;

			case MODE_CONTENT_PHONE:
				contentPhone.setText(String.format(infoStringContentPhone, currentSize));
				break;
				
			case MODE_IMAGES_PHONE:
				imagesPhone.setText(String.format(infoStringImagesPhone, currentSize));
				break;
				
			default:
				break;
			}
		}

		@Override
		protected void onPostExecute(Long result) {

			// Writes the final total with the same template, replacing the last progress value.
			String currentSize = MyProgressDialog.bytesToString(result);

			switch (MODE) {

			case MODE_MAPS_SD:
				mapsSD.setText(String.format(infoStringMapsSD, currentSize));
				break;

			case MODE_IMAGES_SD:
				imagesSD.setText(String.format(infoStringImagesSD, currentSize));
				break;

			case MODE_CONTENT_PHONE:
				contentPhone.setText(String.format(infoStringContentPhone, currentSize));
				break;
				
			case MODE_IMAGES_PHONE:
				imagesPhone.setText(String.format(infoStringImagesPhone, currentSize));
				break;
				
			default:
				break;
			}
		}

		/**
		 * Walks the folder depth-first: each file adds its length unless its name contains any
		 * pattern, and each subfolder is descended into. Example: a.jpg of 100 bytes, oids of 50
		 * bytes and sub/b.jpg of 200 bytes give progress values 100 then 300 (or 200 then 300,
		 * since listFiles has no fixed order) and a result of 300.
		 */
		public long getSizeExceptPattern(File folder, String... pattern) {

			File[] filelist = folder.listFiles();
			// null when the folder cannot be listed; it adds nothing
			if (filelist == null) {
				return foldersize;
			}
			for (int i = 0; i < filelist.length; i++) {

				if (!filelist[i].isDirectory()) {
					fileCount++;
					File file = filelist[i];
					boolean skip = false;
					for (int j = 0; j < pattern.length; j++) {
						// A substring test on the name, so a file named my_oids.dat is skipped
						// too.
						if (file.getName().contains(pattern[j])) {
							skip = true;
							break;
						}
					}

					if (!skip) {
						foldersize += file.length();
						// Publishes after every counted file, so the UI sees each intermediate
						// total.
						publishProgress(foldersize);
					}
				}

				else {
					folderCount++;
					// The return value is not needed, because the recursive call adds into the
					// shared field itself.
					getSizeExceptPattern(filelist[i], pattern);
				}
			}
			return foldersize;
		}
	}
}
