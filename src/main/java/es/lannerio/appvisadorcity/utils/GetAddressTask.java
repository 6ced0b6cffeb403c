/*
 * Reverse-geocodes a position. doInBackground runs on a worker thread and asks Android's Geocoder
 * for one address. onPostExecute runs on the main thread and either stores that address or, when
 * there is none, asks MapService's backup geocoder. setAddress writes the address and the
 * coordinates into DataManager's current complaint and shows the address in a toast. Only the
 * first LatLng passed is used.
 */
package es.lannerio.appvisadorcity.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Complaint;
import es.lannerio.appvisadorcity.services.MapService;

import java.util.List;

import timber.log.Timber;

/**
 * Finds the address of a position (Android's Geocoder, else MapService's backup geocoder), stores
 * it with the position in the current complaint and shows it.
 */
public class GetAddressTask extends AsyncTask<LatLng, Void, String> {

    private final Context mContext;
    /**
     * Set in doInBackground, then read later in onPostExecute and in the backup geocoder's
     * callback.
     */
    private LatLng mLatLng;

    public GetAddressTask(Context context) {
        // The application context is kept, not the caller's context.
        mContext = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(LatLng... params) {
        mLatLng = params[0];
        try {
            // At most one result is asked for, and its first address line is used.
            List<Address> addresses = new Geocoder(mContext).getFromLocation(mLatLng.latitude, mLatLng.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            // Any exception is only logged and treated as no result, which leads to the backup
            // geocoder.
            Timber.e(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String address) {
        if (address != null) {
            setAddress(address);
        } else {
            MapService.getBackupGeolocation(mContext, mLatLng, response -> {
                // A null backup answer leaves the complaint unchanged and shows no toast.
                if (response != null) {
                    setAddress(response.getAddress());
                }
            });
        }
    }

    private void setAddress(String address) {
        Complaint complaint = DataManager.getInstance().getCurrentComplaint();
        complaint.setAddress(address);
        // The coordinates are stored as decimal strings, such as "41.64", and only when an address
        // was found.
        complaint.setLatitude(String.valueOf(mLatLng.latitude));
        complaint.setLongitude(String.valueOf(mLatLng.longitude));
        Toast.makeText(mContext, address, Toast.LENGTH_LONG).show();
    }
}
