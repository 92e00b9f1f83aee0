/*
 * Downloads map tiles for a latitude/longitude box at zoom levels 10 to 16 into a temporary folder
 * on external storage, zips that folder and then deletes it. onPreExecute shows a progress dialog
 * that can cancel the task. doInBackground checks free space against an estimate, queues the
 * tiles, downloads those not yet on disk and publishes progress codes, which onProgressUpdate
 * turns into dialog changes. onPostExecute or onCancelled closes the dialog and deletes the folder
 * on a new thread, locking on the same File object that the background work holds.
 */
package de.mirorix.saveoffline;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.mirorix.utils.MyProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.osmdroid.tileprovider.util.StreamUtils;

public class SaveMapTilesTask extends AsyncTask<Object, Integer, String> {
	/**
	 * Holds the tiles still to fetch; a tile whose download fails is added again at the tail.
	 */
	private final Queue<TileInfo> queue = new LinkedBlockingQueue<TileInfo>();

	private Context activity;
	private double north, west, east, south;
	private MyProgressDialog progressDialog;
	private final int zoomMax = 16;
	private final int zoomMin = 10;
	private BufferedInputStream in;
	private BufferedOutputStream out;
	private int counter = 0;
	/**
	 * baseUrl takes the server counter, zoom, x and y as its format arguments, in that order.
	 */
	private String destinationZip, baseUrl = "http://s%d.tiles.example/mobile/map/%d/%d/%d.png";
	/**
	 * The first value passed to publishProgress; LOADING_MAPTILES also carries the number of
	 * finished tiles.
	 */
	private static final int RESET = 0, LOADING_MAPTILES = 2, COMPRESSING_DATA = 3;
	private int expectedFileCount;
	private File tempFolder;

	public SaveMapTilesTask(Context activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		this.progressDialog = new MyProgressDialog(this.activity, "Karte wird heruntergeladen ... ", false);
		this.progressDialog.setButton("Abbrechen", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// cancel(false) does not interrupt the thread, so the tile being fetched finishes
				// and the loop stops at its next isCancelled check.
				SaveMapTilesTask.this.cancel(false);
			}
		});
		this.progressDialog.show();
	}

	@Override
	protected String doInBackground(Object... params) {
		String result;
		// Without mounted storage tempFolder stays null.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String cacheFolderName = "OutdoorActiveSummer";
			String tempFolderName = Environment.getExternalStorageDirectory() + File.separator + cacheFolderName;

			this.destinationZip = Environment.getExternalStorageDirectory() + File.separator + "osmdroid" + File.separator + "offline";
			this.tempFolder = new File(tempFolderName);

			// The deletion thread started by onCancelled can run while this block is still
			// working, and the shared lock makes it wait until downloading and zipping are done.
			synchronized (this.tempFolder) {
				// params must be four Doubles in the order north, west, east, south.
				north = (Double) params[0];
				west = (Double) params[1];
				east = (Double) params[2];
				south = (Double) params[3];

				SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
				long currentTime = System.currentTimeMillis();
				Date date = new Date(currentTime);
				String formattedDate = formatter.format(date);

				// The timestamp suffix gives each run its own archive name, to the second.
				this.destinationZip = this.destinationZip.concat("_" + formattedDate + ".zip");

				this.expectedFileCount = this.getExpectedFileCount();
				// estimated size of one tile in bytes
				long bytesToLoad = this.expectedFileCount * 35480L;
				// Example: 200 tiles need 200 × 35480 = 7,096,000 free bytes, or the download
				// never starts.
				if (Util.bytesAvailableOnSdCard() < bytesToLoad) {
					result = "Download fehlgeschlagen. Nicht genügend Speicherplatz auf der SD Karte.";
				} else {

					this.progressDialog.setBytesToLoad(bytesToLoad);

					this.publishProgress(RESET);

					// Builds a path template such as OutdoorActiveSummer/12/2170/1415.png. The
					// extension is taken from baseUrl, and the format arguments are zoom, x, y in
					// that order.
					String tempBaseURL = tempFolderName + File.separator + "%d" + File.separator + "%d" + File.separator + "%d" + this.baseUrl.substring(this.baseUrl.lastIndexOf('.')).replace(
							File.separator + File.separator, File.separator);

					TileInfo mapTileNorthWest;
					// Both tile ranges are inclusive; the northwest corner gives the smallest x
					// and y, because tile y grows southward.
					for (int i = zoomMin; i <= zoomMax; i++) {

						mapTileNorthWest = Util.getMapTileFromCoordinates(north, west, i);
						TileInfo mapTileSouthEast = Util.getMapTileFromCoordinates(south, east, i);
						for (int x = mapTileNorthWest.x; x <= mapTileSouthEast.x; x++) {
							for (int y = mapTileNorthWest.y; y <= mapTileSouthEast.y; y++) {
								this.queue.add(new TileInfo(x, y, i));

							}
						}
					}

					String expectedTempFileName, finalURL;
					int failedInARow = 0;
					// The loop ends when the queue is empty, when the task is cancelled, or
					// through the failure return below.
					while (this.queue.size() > 0 && !this.isCancelled()) {
						TileInfo toLoad = this.queue.poll();

						expectedTempFileName = String.format(tempBaseURL, toLoad.zoom, toLoad.x, toLoad.y);
						File destinationFile = new File(expectedTempFileName);
						destinationFile.getParentFile().mkdirs();
						// A tile already on disk counts as done and is not fetched again.
						if (destinationFile.exists()) {
							this.publishProgress(LOADING_MAPTILES, this.expectedFileCount - this.queue.size());
							continue;
						}
						// The counter is used before it is advanced, so the requests go to s0, s1,
						// s2, s3, s0, and so on.
						finalURL = String.format(this.baseUrl, this.counter, toLoad.zoom, toLoad.x, toLoad.y);
						// rotate through the tile server subdomains s0..s3
						this.counter = this.counter == 3 ? 0 : this.counter + 1;
						try {

							this.in = new BufferedInputStream(new URL(finalURL).openStream(), StreamUtils.IO_BUFFER_SIZE);

							FileOutputStream fStream = new FileOutputStream(destinationFile);
							this.out = new BufferedOutputStream(fStream, StreamUtils.IO_BUFFER_SIZE);

							StreamUtils.copy(this.in, this.out);
							this.out.flush();
							failedInARow = 0;
						} catch (Exception e) {
							Log.e("SaveMapTilesTask", "Error downloading: '" + toLoad + "' from URL: " + finalURL + " : " + e);
							// A failed tile goes to the back of the queue and is retried, without the
							// part written so far. Once every queued tile failed in a row, the
							// download has failed.
							destinationFile.delete();
							this.queue.add(toLoad);
							// Example: with three tiles left and all failing, each failed tile is
							// put back, so the size stays three, and the third failure in a row
							// returns. Any success resets the run to zero.
							if (++failedInARow == this.queue.size()) {
								return "Download fehlgeschlagen.";
							}
						} finally {
							StreamUtils.closeStream(this.in);
							StreamUtils.closeStream(this.out);
						}
						this.publishProgress(LOADING_MAPTILES, this.expectedFileCount - this.queue.size());
					}

					// After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so
					// this result string is not shown.
					if (this.isCancelled() == false) {
						this.publishProgress(COMPRESSING_DATA);
						FolderZipper.zipFolderToFile(new File(this.destinationZip), this.tempFolder);
					}
					result = "Download erfolgreich.";
				}
			}
		} else {
			result = "Download fehlgeschlagen. Es konnte keine SD Karte gefunden werden.";
		}
		return result;

	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		int doneFileCount;
		switch (progress[0]) {
		case RESET:
			this.progressDialog.resetProgressOne();
			break;

		case LOADING_MAPTILES:
			doneFileCount = progress[1];
			// The count is turned back into bytes with the same per-tile estimate as
			// setBytesToLoad, so the bar reaches its total when all expected tiles are done.
			this.progressDialog.setLoadedBytes(doneFileCount * 35480L, 1);
			break;

		case COMPRESSING_DATA:
			this.progressDialog.getPercentTextView().setText("Komprimiere Dateien ... ");
			this.progressDialog.getBytesTextView().setVisibility(View.GONE);
			this.progressDialog.getProgressBarSmall().setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
		Toast.makeText(this.activity, result, Toast.LENGTH_LONG).show();
		// Without an SD card there is no temp folder to delete.
		if (this.tempFolder != null)
		new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (SaveMapTilesTask.this.tempFolder) {
					FolderDeleter.deleteFolder(SaveMapTilesTask.this.tempFolder);
				}
			}
		}).start();

	}

	@Override
	protected void onCancelled() {
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					synchronized (SaveMapTilesTask.this.tempFolder) {
						FolderDeleter.deleteFolder(SaveMapTilesTask.this.tempFolder);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Counts tiles per zoom as inclusive width × height, the same ranges the queue loop uses; for
	 * example, x from 2170 to 2172 and y from 1415 to 1416 give 3 × 2 = 6.
	 */
	private int getExpectedFileCount() {
		int fileCnt = 0;
		int i, x, y;
		TileInfo mapTileNorthWest, mapTileSouthEast;
		for (i = this.zoomMin; i <= this.zoomMax; i++) {
			mapTileNorthWest = Util.getMapTileFromCoordinates(this.north, this.west, i);
			mapTileSouthEast = Util.getMapTileFromCoordinates(this.south, this.east, i);
			x = (mapTileSouthEast.x - mapTileNorthWest.x) + 1;
			y = (mapTileSouthEast.y - mapTileNorthWest.y) + 1;
			fileCnt += x * y;
		}

		return fileCnt;
	}
}
