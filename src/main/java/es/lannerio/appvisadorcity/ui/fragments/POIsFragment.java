/*
 * Shows points of interest as markers on a map, filtered by category. The filter starts as every
 * category id from DataManager and can be replaced through the filter screen. The map loads only
 * after the location permission is held and Play services are available. setupMap requests it
 * asynchronously, and onMapReady installs the listeners, centres on the city and places the
 * markers. Markers are rebuilt from DataManager's points on every call to placeMarkers.
 */
package es.lannerio.appvisadorcity.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import es.lannerio.appvisadorcity.BuildConfig;
import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.managers.POIsManager;
import es.lannerio.appvisadorcity.models.Datum;
import es.lannerio.appvisadorcity.models.Point;
import es.lannerio.appvisadorcity.ui.activities.MapFilterActivity;
import es.lannerio.appvisadorcity.ui.activities.RouteDetailActivity;
import es.lannerio.appvisadorcity.utils.GetAddressTask;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.util.ArrayList;
import java.util.List;

public class POIsFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Intent extra key that carries the list of selected category ids to and from
     * MapFilterActivity.
     */
    public static final String FILTER_KEY = "filter";
    private static final int REQUEST_CODE = 201;

    /**
     * Components
     */
    private GoogleMap mMap;
    /**
     * Category ids whose points are shown; null when DataManager had no categories at creation, in
     * which case placeMarkers draws nothing.
     */
    private ArrayList<String> filter;
    /**
     * The single marker dropped by a long press; it is replaced on each new long press.
     */
    private Marker userMarker;

    public static POIsFragment newInstance() {
        return new POIsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Starts with every category selected, so all points show until the user narrows the
        // filter.
        if (DataManager.getInstance().getCategories() != null)
            filter = DataManager.getInstance().getCategories().getCategoriesIds();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_pois, container, false);

        if (getContext() != null && getActivity() != null) {
            boolean hasPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                // The request code has to match the value checked in onRequestPermissionsResult,
                // or the map never loads after the permission is granted.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PCTUtils.PERMISSIONS_REQUEST_MAP);
            } else {
                // With the permission already granted the map is set up right away; otherwise
                // setup waits for onRequestPermissionsResult.
                setupMap();

            }
        }

        rootView.findViewById(R.id.btnCenterCity).setOnClickListener(v -> centerInCity());
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(getActivity() != null) {
            if (DataManager.getInstance().getSelectedData() != null) {
                Datum datum = DataManager.getInstance().getSelectedData();
                getActivity().setTitle(datum.getTitle());
            } else {
                getActivity().setTitle(R.string.title_map);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Every time the screen stops, POIsManager.getPOIs is called with the application context.
        if(getContext() != null) POIsManager.getPOIs(getContext().getApplicationContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_filter, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            Intent intent = new Intent(getContext(), MapFilterActivity.class);
            intent.putStringArrayListExtra(FILTER_KEY, filter);
            // The current filter is passed in so the filter screen opens with the present
            // selection.
            startActivityForResult(intent, REQUEST_CODE);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked; any RESULT_OK result that carries the filter extra replaces
        // the filter and redraws the markers.
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null
                && data.getExtras().containsKey(FILTER_KEY)) {
            filter = data.getExtras().getStringArrayList(FILTER_KEY);
            placeMarkers();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Setup continues only when the first permission was granted and the request code matches
        // the one used in onCreateView; a denial leaves the map unloaded.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == PCTUtils.PERMISSIONS_REQUEST_MAP)
            setupMap();
    }

    /**
     * Play services must report success before the map is requested. A resolvable error shows the
     * platform's error dialog, and an unresolvable one does nothing, so the map stays hidden. On
     * success the child map fragment is made visible and loaded asynchronously, ending in
     * onMapReady.
     */
    private void setupMap() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        if(getActivity() != null) {
            int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    Dialog dialog = googleAPI.getErrorDialog(getActivity(), result, PCTUtils.PLAY_SERVICES_RESOLUTION_REQUEST);
                    if (dialog != null) dialog.show();
                }
            } else {
                SupportMapFragment map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
                if (map != null) {
                    View mapView = map.getView();
                    if (mapView != null) mapView.setVisibility(View.VISIBLE);
                    map.getMapAsync(this);
                }
            }
        }
    }

    private void centerInCity() {
        if (mMap != null) {
            // ZOOM_CITY shows the area around the city coordinates from BuildConfig.
            LatLng city = new LatLng(BuildConfig.city_latitude, BuildConfig.city_longitude);
            // Does nothing until onMapReady has stored the map.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(city, PCTUtils.ZOOM_CITY));
        }
    }

    private void placeMarkers() {
        // The map may not be ready yet (e.g. location permission denied), nor the categories and
        // points loaded
        if (mMap == null || filter == null || DataManager.getInstance().getPois() == null) return;
        // clear removes every marker, including the long-press marker, before the filtered points
        // are redrawn.
        mMap.clear();
        List<Point> points = DataManager.getInstance().getPois().getData();
        for (Point point : points) {
            // A point is drawn only when its category is equal to one of the filter entries; with
            // an empty filter, no markers appear.
            if (filter.contains(point.getCategory())) {
                int image = point.getImage(getContext());
                if(getContext() != null) {

                    // The point's icon is a drawable resource id that is decoded into a bitmap for
                    // the marker.
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getContext().getResources(), image));
                    MarkerOptions marker = new MarkerOptions().position(point.getPosition()).title(point.getName()).snippet(getString(R.string.more_info)).icon(icon);
                    mMap.addMarker(marker);
                }
            }
        }
    }

    /**
     * Stores the map, then enables the location layer, the listeners, centring and the markers,
     * but only when the fine-location permission is held. Without it the map stays blank and
     * unresponsive apart from the city button.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        boolean hasPermission = false;
        if(getContext() != null) {
            hasPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (hasPermission) mMap.setMyLocationEnabled(true);
        }
        if (hasPermission) {
            mMap.setOnInfoWindowClickListener(marker -> {
                // The tapped marker is matched back to its point by exact position equality, so
                // when two points share a position the first one in the list is opened.
                List<Point> points = DataManager.getInstance().getPois().getData();
                Point selectedPoint = null;
                for (Point point : points) {
                    if (marker.getPosition().equals(point.getPosition())) {
                        selectedPoint = point;
                        break;
                    }
                }
                if (selectedPoint != null && getActivity() != null && !getActivity().isFinishing()) {
                    // The point is serialized with Gson and handed to RouteDetailActivity as a
                    // JSON string; nothing opens while the activity is finishing.
                    String jsonPoint = new Gson().toJson(selectedPoint);
                    RouteDetailActivity.start(getActivity(), jsonPoint);
                }
            });
            mMap.setOnMapLongClickListener(latLng -> {
                // Only one user marker exists at a time: the previous one is removed before the
                // new red marker is added.
                if (userMarker != null) userMarker.remove();
                userMarker = mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                // Address lookup for the pressed position runs in GetAddressTask.
                new GetAddressTask(getContext()).execute(latLng);
            });
            centerInCity();
            placeMarkers();
        }
    }
}
