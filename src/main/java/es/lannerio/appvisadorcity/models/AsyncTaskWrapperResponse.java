package es.lannerio.appvisadorcity.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * The result of a geocoder look-up: the address and its position.
 */
public class AsyncTaskWrapperResponse {

    private String address;
    private LatLng location;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }
}
