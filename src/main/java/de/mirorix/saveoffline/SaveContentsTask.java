/*
 * Downloads everything needed to view the user's chosen tours and points offline, and shows each
 * phase in a three-part progress dialog. doInBackground runs its phases in a fixed order: detail
 * records for checked entries, detail records for linked points, images, then map tiles. It then
 * zips the tile folder and marks the entries as saved offline. Before each phase it estimates the
 * size from a fixed per-item byte count and aborts with a message if the SD card has less free
 * space. Tiles needed by the first two phases are gathered in the shared queue set and fetched
 * only at the end, and onPostExecute or onCancelled then delete the temporary tile folder on a
 * separate thread.
 */
package de.mirorix.saveoffline;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.mirorix.alpregio.BadHindelang.DetailListTabActivity;
import de.mirorix.alpregio.BadHindelang.DetailsTabActivity;
import de.mirorix.alpregio.BadHindelang.OAApi;
import de.mirorix.alpregio.BadHindelang.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.ElevationProfile;
import de.mirorix.objects.Images;
import de.mirorix.objects.Pois;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.MyProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.osmdroid.tileprovider.util.StreamUtils;

/**
 * The task takes one list of entries and reports progress as Integer arrays whose first value is a
 * phase constant. It returns the user-facing message that onPostExecute shows as a toast.
 */
public class SaveContentsTask extends AsyncTask<ArrayList<TourOrPoi>, Integer, String> {
	/**
	 * Per-image estimate, used both for the free-space check before the image phase and for
	 * turning an image count into loaded bytes in onProgressUpdate.
	 */
	private static final long averageImageSizeInBytes = 102400;
	/**
	 * Per-record estimate for detail data; for five checked entries the space check asks for 5 *
	 * 40960 = 204800 free bytes.
	 */
	private static final long detailedTourOrPoiSizeInBytes = 40960;
	
	/**
	 * Used as the first value of every publishProgress call, and onProgressUpdate switches on it.
	 * RESET may carry a second value naming the phase that starts next.
	 */
	private final static int RESET = 0;
	private final static int LOADING_DETAILDATA = 1;
	private final static int LOADING_IMAGES = 2;
	private final static int LOADING_MAPTILES = 3;
	private final static int COMPRESSING_DATA = 4;
	
	/**
	 * Tiles to download, filled during both detail phases and drained in the tile phase. Entries
	 * equal under TileInfo's equality are stored once, so overlapping blocks around nearby points
	 * do not multiply downloads.
	 */
	private final HashSet<TileInfo> queue = new HashSet<TileInfo>();
	/**
	 * Inclusive zoom range, so each queued position contributes 8 zoom levels times a 3 by 3
	 * block, at most 72 tiles.
	 */
	private final int zoomMax = 17;
	private final int zoomMin = 10;
	/**
	 * Fills the first placeholder of baseUrl and cycles 0, 1, 2, 3, 0 between tile requests.
	 */
	private int counter = 0;
	private String baseUrl = "http://s%d.tiles.example/mobile/map/%d/%d/%d.png";
	private MyProgressDialog progressDialog;
	private OAApi api;
	private Activity activity;
	private int thisCase;
	private ArrayList<TourOrPoi> elementsToLoad;
	/**
	 * Streams of the tile currently being copied. They are fields so the finally block can close
	 * whichever of them was opened.
	 */
	private BufferedInputStream in;
	private BufferedOutputStream out;
	private File tempFolder;
	/**
	 * Item count of the current phase, reassigned before each phase. In the tile phase, progress
	 * is derived as this count minus the tiles still queued.
	 */
	private int expectedFileCount;

	
	public SaveContentsTask(Activity act, int apptype) {
		super();
		activity = act;
		api = OAApi.instance(activity);
		thisCase = apptype;
	}

	@Override
	protected void onPreExecute()
	{
		progressDialog = new MyProgressDialog(activity, "", true);
		progressDialog.setButton("Abbrechen", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// cancel(false) does not interrupt the worker. The loops in doInBackground stop
				// only when they next check isCancelled(), and AsyncTask then calls onCancelled
				// instead of onPostExecute.
				cancel(false);
			}
		});
		progressDialog.getPartOneTextView().setText("Download des Inhalts");
		progressDialog.getPartTwoTextView().setText("Download der Bilder");
		progressDialog.getPartThreeTextView().setText("Download der Karte");
		progressDialog.show();
	}
	
	@Override
	protected String doInBackground(ArrayList<TourOrPoi>... params) {
		String result;
		// Without a mounted card nothing is downloaded, and only the failure message is returned.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String tempFolderPath = Environment.getExternalStorageDirectory() + File.separator +"OutdoorActiveSummer";
			tempFolder = new File(tempFolderPath);
			// The deletion threads started in onPostExecute and onCancelled lock this same File
			// object, so they cannot delete while this block is still writing or zipping the
			// folder.
			synchronized (tempFolder) {
		
				elementsToLoad = new ArrayList<TourOrPoi>();
				// Only entries checked in the list view are loaded; an empty selection returns
				// before any network or disk work.
				for(TourOrPoi p : params[0])
				{
					if(p.isCheckedInListView())
						elementsToLoad.add(p);
				}
				if(elementsToLoad.size() == 0)
					return "Sie haben keine Auswahl getroffen.";
				
				ArrayList<String> linkedPois = new ArrayList<String>();
				ArrayList<ImageToLoad> imagesToLoad = new ArrayList<ImageToLoad>();
				
				//Download and Cache Images
				File cacheDir = new File(Environment.getExternalStorageDirectory(),"AlpRegio");
				if (!cacheDir.exists())
					cacheDir.mkdirs();
				
				// Sizes requested from the server: the elevation profile as a square of the
				// template width, and gallery images at screen width and at screen height minus
				// the tab bar and header of the hosting activity.
				int elevationProfileWidth = activity.getResources().getDimensionPixelSize(R.dimen.profile_template_default_width);
				int imageWidth = activity.getResources().getDisplayMetrics().widthPixels;
				int imageHeight = activity.getResources().getDisplayMetrics().heightPixels;
				
				if(activity instanceof DetailListTabActivity) {
					DetailListTabActivity act = (DetailListTabActivity)activity;
					imageHeight = imageHeight - act.getTabhostDetailList().getTabWidget().getHeight() - act.getTabsHeader().getHeight();
				}
				if(activity instanceof DetailsTabActivity) {
					DetailsTabActivity act = (DetailsTabActivity)activity;
					imageHeight = imageHeight - act.getTabhostDetails().getTabWidget().getHeight() - act.getDetailsTabHeader().getHeight();
				}
				/* Check For Available Space on SDCard			 * */
				expectedFileCount = elementsToLoad.size();
				long bytesToLoad = expectedFileCount * detailedTourOrPoiSizeInBytes;
				if(Util.bytesAvailableOnSdCard() < bytesToLoad)
					return "Download fehlgeschlagen. Nicht genügend Speicherplatz auf der SD Karte.";
				
				progressDialog.setBytesToLoad(bytesToLoad);
				// Phase one fetches and caches each checked entry's detail record. A missing
				// record aborts the whole task with the connection message, so later phases and
				// the zip never run.
				for(int i=0;i < elementsToLoad.size() && !isCancelled();i++) {
					TourOrPoi t = elementsToLoad.get(i);
					ArrayList<DetailedTourOrPoi> wrapperList = api.receiveDetailedTourOrPoisFromWeb(t.getId(), thisCase);
					DetailedTourOrPoi detailedTourOrPoi = null;
					if(wrapperList.size() > 0)
						detailedTourOrPoi = wrapperList.get(0);
					if(detailedTourOrPoi == null)
						return "Download fehlgeschlagen. Bitte überprüfen Sie Ihre Internetverbindung";
					api.cacheDetailedGsonToInternalStorage(t.getId(), 0, detailedTourOrPoi);
					
					/* Calculate which Maptiles are needed			 */
					double lat = detailedTourOrPoi.getLatitude();
					double lon = detailedTourOrPoi.getLongitude();
					
					// Queues a 3 by 3 block centred on the tile containing the entry's position,
					// at each zoom level.
					for(int z=zoomMin;z<=zoomMax;z++) {
						TileInfo leftUpper = Util.getMapTileFromCoordinates(lat, lon, z);
						for(int tileX=leftUpper.x-1;tileX<=leftUpper.x+1;tileX++) {
							for(int tileY = leftUpper.y-1;tileY <= leftUpper.y+1;tileY++) {
								TileInfo tileInfo = new TileInfo(tileX,tileY,z);
								queue.add(tileInfo);
							}
						}
					}					
					
					/* Get Data for Tours		 					 */
					if(detailedTourOrPoi.getType().equals("tour")) {
						Pois pois = detailedTourOrPoi.getPois();
						if(pois != null) {
							ArrayList<Pois.Poi> poi = pois.getPoi();
							if(poi != null) {
								for(Pois.Poi p : poi) {
									// Linked ids are only collected here; their details are
									// fetched in the second phase.
									if(p.isLinkSuggested())
										linkedPois.add(p.getId());
								}
							}
						}
								
						/* Fetch Elevation Profile Image 				 */
						ElevationProfile ep = detailedTourOrPoi.getElevationProfile();
						if(ep != null)
						{
							String id = ep.getId();
							if(id != null)
								imagesToLoad.add(new ImageToLoad(id, elevationProfileWidth, elevationProfileWidth,false));
						}
						
						/* Get Geometry Data for Tours	 				 */
						String geometry = detailedTourOrPoi.getGeometry();
						if(geometry != null)
						{
							// The geometry is a space-separated list of "lon,lat" pairs, so index
							// 1 is latitude and index 0 is longitude.
							String[] points = geometry.split(" ");
							//Dismiss every nth point to reduce the amount of coordinates to 1000
							int dismissFactor = 1;
							// Thinning example: 2500 points give a factor of 2500 / 1000 = 2, so
							// indices 0, 2, ..., 2498 are used, which is 1250 points. With up to
							// 1000 points, every point is used.
							if(points.length > 1000)
								dismissFactor = points.length / 1000;
							for(int l=0;l * dismissFactor < points.length && !isCancelled();l++)
							{
								String[] bothValues = points[l * dismissFactor].split(",");
								lat = Double.valueOf(bothValues[1]);
								lon = Double.valueOf(bothValues[0]);
								
								for(int z=zoomMin;z<=zoomMax;z++) {
									TileInfo leftUpper = Util.getMapTileFromCoordinates(lat, lon, z);
									for(int tileX=leftUpper.x-1;tileX<=leftUpper.x+1;tileX++) {
										for(int tileY = leftUpper.y-1;tileY <= leftUpper.y+1;tileY++) {
											TileInfo tileInfo = new TileInfo(tileX,tileY,z);
											queue.add(tileInfo);	
										}
									}
								}
							}
						}
					}
					
					/* Fetch Main Image								 */
					String imageId = detailedTourOrPoi.getImageid();
					if(imageId != null)
						imagesToLoad.add(new ImageToLoad(imageId, 120, 120,false));
					
					/* Fetch Gallery Images							 */
					Images images = detailedTourOrPoi.getImages();
					if(images != null) {
						ArrayList<Images.Image> image = images.getImage();
						if(image != null && image.size() > 0) {
							for(Images.Image currentImage : image) {
								String id = currentImage.getId();
								if(id != null)
									imagesToLoad.add(new ImageToLoad(id, imageWidth, imageHeight,true));
							}
						}
					}
					// Progress counts finished entries. The third value is passed on unchanged as
					// the second argument of setLoadedBytes.
					publishProgress(LOADING_DETAILDATA, i+1, LOADING_IMAGES);
				}
					
	
				/* Check for Available Space on SDCard			 */
				expectedFileCount = linkedPois.size();
				bytesToLoad = expectedFileCount * detailedTourOrPoiSizeInBytes;
				if(Util.bytesAvailableOnSdCard() < bytesToLoad)
					return "Download fehlgeschlagen. Nicht genügend Speicherplatz auf der SD Karte.";
				
				progressDialog.setBytesToLoad(bytesToLoad);
				// RESET without a second value only clears the first progress bar and keeps the
				// current step highlighted.
				publishProgress(RESET);
				
				/* Download Linked Touren und Poi's DetailInfos	 */
				for(int i=0;i < linkedPois.size() && !isCancelled();i++) {
					ArrayList<DetailedTourOrPoi> wrapperList = api.receiveDetailedTourOrPoisFromWeb(linkedPois.get(i), thisCase);
					DetailedTourOrPoi detailedTourOrPoi = null;
					if(wrapperList.size() > 0)
						detailedTourOrPoi = wrapperList.get(0);
					if(detailedTourOrPoi == null)
						return "Download fehlgeschlagen. Bitte überprüfen Sie Ihre Internetverbindung";
					api.cacheDetailedGsonToInternalStorage(detailedTourOrPoi.getId(), 0, detailedTourOrPoi);
					/* Calculate which Maptiles are needed		 */
					double minlat = detailedTourOrPoi.getLatitude();
					double maxlat = detailedTourOrPoi.getLatitude();
					double minlon = detailedTourOrPoi.getLongitude();
					double maxlon = detailedTourOrPoi.getLongitude();
					
					for(int z=zoomMin;z<=zoomMax;z++) {
						TileInfo leftUpper = Util.getMapTileFromCoordinates(minlat, minlon, z);
						TileInfo rightLower = Util.getMapTileFromCoordinates(maxlat, maxlon, z);
						for(int tileX=leftUpper.x-1;tileX<=rightLower.x+1;tileX++) {
							for(int tileY = leftUpper.y-1;tileY <= rightLower.y+1;tileY++) {
								TileInfo tileInfo = new TileInfo(tileX,tileY,z);
								queue.add(tileInfo);
							}
						}
					}					
					
					publishProgress(LOADING_DETAILDATA,i+1,1);
				}
				
				/* Check for available space on SD Card		 */
				expectedFileCount = imagesToLoad.size();
				bytesToLoad = expectedFileCount * averageImageSizeInBytes;
				if(Util.bytesAvailableOnSdCard() < bytesToLoad)
					return "Download fehlgeschlagen. Nicht genügend Speicherplatz auf der SD Karte.";
				
				progressDialog.setBytesToLoad(bytesToLoad);
				
				// Moves the dialog's highlight from the content step to the image step before
				// images load.
				publishProgress(RESET, LOADING_IMAGES);
				//Download Images								 
				for(int i=0;i< imagesToLoad.size()&& !isCancelled();i++) {
					ImageToLoad currentImage = imagesToLoad.get(i);
					String key;
					if(currentImage.forGallery)
						key = "cachedForGallery-"+currentImage.id;
					else
						key = "cached-"+currentImage.id;
					
					// An image whose key file already exists in cacheDir is not requested again. A
					// null bitmap is skipped without a message and still counts as progress.
					if(!new File(cacheDir,key).exists()) {
						Bitmap bmp = api.receiveBitmapWithIdFromWeb_safe(currentImage.id, currentImage.width, currentImage.height,false);
						if(bmp!=null)
							api.cacheDrawableOrBitmap(bmp, currentImage.id, currentImage.forGallery);
					}
					publishProgress(LOADING_IMAGES, i+1, 1);
				}
				
				
				/* Calculations for Download			 */
				expectedFileCount = queue.size();
				// The tile phase uses its own per-tile byte count, the same one onProgressUpdate
				// uses for LOADING_MAPTILES.
				bytesToLoad = expectedFileCount * 35480L; //Average Size of Image
				
				if(Util.bytesAvailableOnSdCard() < bytesToLoad)
					return "Download fehlgeschlagen. Nicht genügend Speicherplatz auf der SD Karte.";
				
				progressDialog.setBytesToLoad(bytesToLoad);
				
				publishProgress(RESET,LOADING_MAPTILES);
				
				//Download Maptiles
				String tempBaseURL = tempFolderPath + File.separator + "%d" + File.separator + "%d" + File.separator + "%d" + baseUrl.substring(baseUrl.lastIndexOf('.')).replace(File.separator + File.separator, File.separator);
				String destinationZip = Environment.getExternalStorageDirectory() + File.separator + "osmdroid" + File.separator +"offline";
				SimpleDateFormat formatter = new SimpleDateFormat ("dd-MM-yyyy_HH-mm-ss");
				long currentTime = System.currentTimeMillis();
				Date date = new Date(currentTime);
				String resultDate = formatter.format(date);
				// The archive name gets a day-month-year_hour-minute-second stamp of the current
				// time, so each run writes a new zip beside earlier ones.
				destinationZip = destinationZip.concat("_"+resultDate+".zip");
				
				Iterator<TileInfo> iterator = queue.iterator();
				TileInfo pending;
				// Only downloaded tiles are removed. A failed tile stays in the queue and is tried
				// again on a later pass after the iterator restarts; a pass that loads no tile
				// ends the download as failed.
				int queuedAtPassStart = queue.size();
				while(queue.size() > 0 && !isCancelled() && iterator.hasNext())
				{
					pending = iterator.next();
					String destinationFilePath = String.format(tempBaseURL, pending.zoom, pending.x, pending.y);
					File destinationFile = new File(destinationFilePath);
					destinationFile.getParentFile().mkdirs();
					// A tile already on disk is not downloaded again.
					if(destinationFile.exists())
					{
						publishProgress(LOADING_MAPTILES, expectedFileCount - queue.size(), 1);
					}
					else
					{
						String tileUrl = String.format(baseUrl, counter, pending.zoom, pending.x, pending.y);
						counter = counter == 3 ? 0 : counter + 1;
						try {
							in = new BufferedInputStream(new URL(tileUrl).openStream(), StreamUtils.IO_BUFFER_SIZE);
							FileOutputStream sdcardOutputStream = new FileOutputStream(destinationFile);
							out = new BufferedOutputStream(sdcardOutputStream, StreamUtils.IO_BUFFER_SIZE);
							StreamUtils.copy(in, out);
							out.flush();
							//File is now downloaded
							iterator.remove();
						} catch (final Exception e){
							Log.e("SaveMapTilesTask","Error downloading: '"+pending+"' from URL: "+tileUrl+" : "+e);
							// a partly written tile would count as loaded on the next pass
							destinationFile.delete();
						}
						finally{
							StreamUtils.closeStream(in);
							StreamUtils.closeStream(out);
						}
						
						//Update Progress Indicator
						publishProgress(LOADING_MAPTILES, expectedFileCount - queue.size(), 1);
						
						if(!iterator.hasNext())
						{
							if(queue.size() == queuedAtPassStart)
								return "Download fehlgeschlagen.";
							queuedAtPassStart = queue.size();
							iterator = queue.iterator();
						}
					}
				}
				
				// The zip and the saved-offline flags are applied only when the task was not
				// cancelled. Every earlier return skips them too.
				if(!isCancelled()) {
					File zipFile = new File(destinationZip);
					zipFile.getParentFile().mkdirs();
					
					publishProgress(COMPRESSING_DATA);
					
					//Zip the Temp Folder to the destination Location
					FolderZipper.zipFolderToFile(zipFile, tempFolder);
					// Activate save offline mode!
					for(TourOrPoi toSave : elementsToLoad) {
						toSave.setSavedOffline(true);
						api.addToSaveOfflineSet(toSave.getId());
						if(!api.isInMerkzettel(toSave))
							api.addToMerkzettel(toSave);
					}
					result = "Download erfolgreich.";
				}
				else {
					result = "Download fehlgeschlagen";
				}
			}
		}
		else
		{
			result = "Download fehlgeschlagen. Es konnte keine SD Karte gefunden werden.";
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		switch(values[0]) {
		case COMPRESSING_DATA:
			progressDialog.getPartThreeTextView().setChecked(true);
			progressDialog.getPartThreeTextView().setTypeface(null, Typeface.NORMAL);
			progressDialog.getPercentTextView().setText("Komprimiere Dateien ... ");
			progressDialog.getBytesTextView().setVisibility(View.GONE);
			progressDialog.getProgressBarSmall().setVisibility(View.VISIBLE);
			break;
		case LOADING_DETAILDATA:
			int fileTotalCount = values[1];
			// Loaded bytes are estimated from the count: after 3 detail records, 3 * 40960 =
			// 122880 bytes. The int count is widened to long by the multiplication.
			long loadedBytes = fileTotalCount * detailedTourOrPoiSizeInBytes;
			progressDialog.setLoadedBytes(loadedBytes, values[2]);
			break;
		case LOADING_IMAGES:
			fileTotalCount = values[1];
			loadedBytes = fileTotalCount * averageImageSizeInBytes;
			progressDialog.setLoadedBytes(loadedBytes, values[2]);
			break;
		case LOADING_MAPTILES:
			fileTotalCount = values[1];
			loadedBytes = fileTotalCount * 35480L; //Average Size of Image
			progressDialog.setLoadedBytes(loadedBytes, values[2]);
			break;
		case RESET:
			progressDialog.resetProgressOne();
			// A RESET with a phase value ticks the finished step and bolds the next one:
			// LOADING_IMAGES finishes part one, and LOADING_MAPTILES finishes part two.
			if(values.length > 1) {
				if(values[1] == LOADING_IMAGES) {
					progressDialog.getPartOneTextView().setChecked(true);
					progressDialog.getPartOneTextView().setTypeface(null, Typeface.NORMAL);
					progressDialog.getPartTwoTextView().setTypeface(null, Typeface.BOLD);
					progressDialog.getProgressBar().setSecondaryProgress(0);
				}
				if(values[1] == LOADING_MAPTILES) {
					progressDialog.getPartTwoTextView().setChecked(true);
					progressDialog.getPartTwoTextView().setTypeface(null, Typeface.NORMAL);
					progressDialog.getPartThreeTextView().setTypeface(null, Typeface.BOLD);
				}
			}
			break;
		}
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		if(progressDialog.isShowing())
			progressDialog.dismiss();
		// Only the exact success string leaves saving mode and redraws the list; any other message
		// is just shown.
		if(result.equals("Download erfolgreich.")) {
			if(activity instanceof DetailListTabActivity) {
				DetailListTabActivity act = ((DetailListTabActivity)activity);
				act.disableSavingMode();
				act.getDetailList().invalidateViews();
			}
			if(activity instanceof DetailsTabActivity) {
			}
		}
		Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
		
		// Deletion runs off the UI thread and waits for the lock held by doInBackground. Without
		// an SD card there is no temp folder to delete.
		if (tempFolder != null)
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (tempFolder) {
					FolderDeleter.deleteFolder(tempFolder);
				}						
			}
		}).start();
	}
	@Override
	protected void onCancelled() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Cleanup after cancellation also runs off the UI thread under the tempFolder lock, and
		// failures are only printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (tempFolder) {
						FolderDeleter.deleteFolder(tempFolder);
					}												
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * One image to fetch: its id, the requested size, and whether it is for the gallery. The
	 * gallery flag selects the "cachedForGallery-" or "cached-" key prefix and is passed on to the
	 * cache call.
	 */
	private class ImageToLoad
	{
		private String id;
		private int width, height;
		private boolean forGallery;
		
		private ImageToLoad(String id, int width, int height, boolean forGallery)
		{
			this.id = id;
			this.width = width;
			this.height = height;
			this.forGallery = forGallery;
		}
	}
}
