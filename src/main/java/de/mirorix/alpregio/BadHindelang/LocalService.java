/*
 * Bound service that posts a notification when the user comes within 50 metres of one of a given
 * list of points. A client binds, gets the instance through LocalBinder, registers a
 * ServiceCallback and then calls startProximityAlert, which subscribes to LocationManagement with
 * fast GPS updates. Each reached point is notified once and dropped. When none remain, the
 * callback is asked to unbind, and onDestroy leaves LocationManagement, which also ends accurate
 * tracking.
 */
package de.mirorix.alpregio.BadHindelang;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;

public class LocalService extends Service implements LocationManagement.OnNewLocationListener{
	
	private final LocalBinder localBinder = new LocalBinder();
	private final int NOTIFICATION_ICON = R.drawable.icon;
	private ArrayList<DetailedTourOrPoi> elements;
	
	private ServiceCallback callbackListener;
	
	private OAApi api;

	private Notification notification;
	
	private NotificationManager notificationManager;
	private Intent notificationIntent;
	
	public LocalService(){
	}
	
	public class LocalBinder extends Binder {
		LocalService getService() {
			return LocalService.this;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		api = OAApi.instance(getApplicationContext());
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		notification = new Notification();
		notification.icon = NOTIFICATION_ICON;
		notification.defaults = Notification.DEFAULT_ALL;
		notification.when = System.currentTimeMillis();
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
	}
	
	@Override
	public void onDestroy() {
		LocationManagement.instance().removeOnNewLocationListener(this);
		super.onDestroy();
	}
	
	
	@Override
	public IBinder onBind(Intent arg0) {
		return localBinder;
	}
	
	public void startProximityAlert(ArrayList<DetailedTourOrPoi> elements, int pCase, String topicUrl){
		// One intent is shared by all notifications: CASE and topicUrl are set here, while
		// objectId and headerText are overwritten for each reached point.
		notificationIntent = new Intent(this, DetailsTabActivity.class);
		notificationIntent.putExtra("CASE", pCase);
		notificationIntent.putExtra("topicUrl", topicUrl);
		
		if(elements != null && elements.size() > 0){
			Log.d("LocalService", elements.size() + " mediapois prepared");
			this.elements = elements;
		
			LocationManagement.instance().setOnNewLocationListener(this);
			LocationManagement.instance().enableAccurateTracking(this);
			if(!LocationManagement.instance().isGpsProviderEnabled()){
			}
		}else{
			// A null or empty list leaves nothing to watch, so the client is asked to unbind at
			// once.
			if(callbackListener != null){
				callbackListener.unbindMe();
			}
		}

	}

	@Override
	public void onNewAccurateLocation(Location location) {
		if (location.hasAccuracy()
				&& location.getAccuracy() <= 20.0f) {
			
			for(int i = 0; i < elements.size(); i++){
				TourOrPoi poi = elements.get(i);
				Location tmpLoc = new Location("");
				tmpLoc.setLatitude(poi.getLatitude());
				tmpLoc.setLongitude(poi.getLongitude());
				
				if(location.distanceTo(tmpLoc) <= 50){
					// Removing the point keeps later fixes from notifying it again; stepping i
					// back stops the loop from skipping the element that shifts into this index,
					// e.g. with [A,B,C] and A reached at i=0, the next pass checks B at index 0.
					elements.remove(poi);
					i--;
					
					notificationIntent.putExtra("objectId", poi.getId());
					notificationIntent.putExtra("headerText", poi.getTitle());
					// The hash of the point id serves as both request code and notification id, so
					// each point gets its own PendingIntent with its own extras, and a repeated id
					// replaces the earlier notification.
					int requestCode = poi.getId().hashCode();
					int notificationID = poi.getId().hashCode();
					
					notification.setLatestEventInfo(this, poi.getTitle(), "",
						PendingIntent.getActivity(this, requestCode, notificationIntent,0));
					notificationManager.notify(notificationID, notification);
				}
			}
			if(elements.size() == 0){
				if(callbackListener != null){
					callbackListener.unbindMe();
				}
			}
		}
	}
	
	@Override
	public void onNewUnaccurateLocation(Location location) {}
	
	public void registerCallback(ServiceCallback callback){
		callbackListener = callback;
	}
	
	public void unregisterCallback(){
		callbackListener = null;
	}
	
	public interface ServiceCallback{
		public void unbindMe();
	}
}
