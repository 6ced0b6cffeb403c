/*
 * Lets the user pick a location for the current complaint on a Google map. The map is set up only
 * with fine location permission, either right away or after the permission result. The camera
 * zooms to the last known location once both the location and the map are present. A long press
 * places a single red marker and starts GetAddressTask for that point. The save button ends the
 * screen, returning RESULT_OK when a marker exists or clearing the complaint's address and
 * coordinates when none does.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import es.lannerio.appvisadorcity.BuildConfig;
import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.utils.GetAddressTask;
import es.lannerio.appvisadorcity.utils.PCTUtils;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady; the camera helpers check for this before using it.
     */
    private GoogleMap mMap;

    /**
     * Null until the fused location client reports a location, and it may stay null.
     */
    private Location mLastLocation;

    /**
     * The only marker the user places; each long press removes the previous one before adding a
     * new one.
     */
    private Marker userMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Without fine location permission the map is not set up until the permission result
        // arrives. The request code must match the one checked in onRequestPermissionsResult.
        boolean hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            String[] requestedPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(this, requestedPermissions, PCTUtils.PERMISSIONS_REQUEST_MAP);
        } else {
            setupMap();
        }

        // With a marker, the result is RESULT_OK with an empty intent, and the complaint fields
        // are not touched here. Without a marker, the address and coordinates of the current
        // complaint are set to null. Both paths finish the activity.
        findViewById(R.id.btnSaveAddress).setOnClickListener(v -> {
            if (userMarker != null) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
            } else {
                DataManager.getInstance().getCurrentComplaint().setAddress(null);
                DataManager.getInstance().getCurrentComplaint().setLatitude(null);
                DataManager.getInstance().getCurrentComplaint().setLongitude(null);
            }
            finish();
        });

        findViewById(R.id.btnCenterCity).setOnClickListener(v -> centerInCity());

        // The last known location may arrive before or after onMapReady, so zoomInUserLocation is
        // called from both places. It acts only once both the location and the map are present,
        // and a null location is ignored. Without the permission yet, it is asked for once granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                mLastLocation = location;
                zoomInUserLocation();
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen. Every item, including Up, is reported as handled by returning
        // true.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is checked for length, because an interrupted request can return an empty
        // array. The request code must also be the map request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == PCTUtils.PERMISSIONS_REQUEST_MAP) {
            setupMap();
            LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(location -> {
                mLastLocation = location;
                zoomInUserLocation();
            });
        }
    }

    private void zoomInUserLocation() {
        if (mLastLocation != null && mMap != null) {
            LatLng userPosition = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            // Zooms to the user's position at PCTUtils.ZOOM_USER.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userPosition, PCTUtils.ZOOM_USER));
        }
    }

    private void centerInCity() {
        // The map may not be ready yet (e.g. location permission denied)
        if (mMap == null) return;
        // The city coordinates come from BuildConfig, and the zoom level is 17.
        LatLng city = new LatLng(BuildConfig.city_latitude, BuildConfig.city_longitude);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(city, 17));
    }

    /**
     * When Play services report an error, a resolution dialog is shown only if the error is
     * user-resolvable; otherwise nothing happens and mMap stays null. When they succeed, the map
     * fragment's view is made visible and the map is requested asynchronously, and the answer
     * arrives in onMapReady.
     */
    private void setupMap() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                Dialog dialog = googleApiAvailability.getErrorDialog(this, status, PCTUtils.PLAY_SERVICES_RESOLUTION_REQUEST);
                if (dialog != null) {
                    dialog.show();
                }
            }
        } else {
            SupportMapFragment map = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            if (map != null) {
                View mapView = map.getView();
                if (mapView != null) {
                    mapView.setVisibility(View.VISIBLE);
                }
                map.getMapAsync(this);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Permission is checked again here. Without it, there is no my-location layer and no
        // long-press listener, so no marker can be placed and saving clears the complaint's
        // location.
        boolean hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            mMap.setMyLocationEnabled(true);
            mMap.setOnMapLongClickListener(latLng -> {
                if (userMarker != null) {
                    userMarker.remove();
                }
                userMarker = mMap.addMarker(new MarkerOptions().position(latLng)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                // The address lookup runs for each new marker position.
                new GetAddressTask(this).execute(latLng);
            });
            // Covers the case where the location arrived before the map was ready.
            zoomInUserLocation();
        }
    }
}
