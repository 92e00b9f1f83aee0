/*
 * Screen with a single button that dials a fixed number directly; on creation it also builds a
 * text form of the stored position when the last fix is precise enough.
 */
package de.mirorix.alpregio.BadHindelang;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

//Klasse, welche im Falle eines Notrufs aufgerufen wird und dort auch die Nummer sowie evtl.
//die dann aktuelle Position vom Fons beinhaltet
public class EmergencyCallActivity extends Activity
        implements View.OnClickListener, LocationManagement.OnNewLocationListener {
	
    private String emergencyNumber;
    private String currentLocation;
    private Button callButton;

   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergencycall);
        getResources();

        // Layout einbinden und Button Methoden zuweisen				
        callButton = (Button)findViewById(R.id.emergencyCallButton01);
        callButton.setOnClickListener(this);
		
        // The coordinate string is built only when a stored fix exists and reports an accuracy
        // radius of 20 metres or less, otherwise currentLocation stays null. Latitude and
        // longitude are each formatted by OpenStreetMap and joined as "lat N, lon O".
        if (LocationManagement.CURRENT_LOCATION != null) {
			if (LocationManagement.CURRENT_LOCATION.hasAccuracy()
					&& LocationManagement.CURRENT_LOCATION.getAccuracy() <= 20.0f) {
		        // Telefon  ist lokalisiert
		        currentLocation = OpenStreetMap.getCoordinateDegreesString(LocationManagement.CURRENT_LOCATION.getLatitude()) + " N, " + OpenStreetMap.getCoordinateDegreesString(LocationManagement.CURRENT_LOCATION.getLongitude()) + " O";
		   }
        }		     
     
    }

    @Override
    public void onClick(View view) {
        if (view == callButton) {
        	// ACTION_CALL places the call without showing the dialer first, which on Android needs
        	// the CALL_PHONE permission.
        	Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:01000000000"));
        	startActivity(call);
        } 
       
    }

	@Override
	public void onNewAccurateLocation(Location location) {
	}

	@Override
	public void onNewUnaccurateLocation(Location location) {
		
	}
}
