/*
 * Lists the city's routes in a spinner and draws the chosen route's waypoints on a Google map.
 * onCreate starts two independent asynchronous jobs: the map fragment's getMapAsync, and
 * MapService.getRoutes, whose answer is parsed with Gson, stored in DataManager and used to fill
 * the spinner. Each spinner selection calls loadWaypoints, and a successful answer replaces
 * mPoints. showPoints is called both from onMapReady and from the waypoints callback, and it draws
 * only once mMap and mPoints are both set, so the two can arrive in either order.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.WaypointsCallback;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.POIs;
import es.lannerio.appvisadorcity.models.Point;
import es.lannerio.appvisadorcity.models.Routes;
import es.lannerio.appvisadorcity.services.MapService;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * The routes: the chosen one's waypoints are shown on the map with numbered icons, and a tapped
 * point's info window opens its detail.
 */
public class RoutesActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs; showPoints returns early while it is null.
     */
    private GoogleMap mMap;
    private Spinner mSpinner;
    /**
     * Waypoints of the most recently loaded route, replaced on each successful load and null
     * before the first one.
     */
    private List<Point> mPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes);
        setTitle(R.string.routes_title);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mSpinner = findViewById(R.id.spinner);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is an ArrayAdapter of Routes.Route, so the item at any position can
                // be cast to a route.
                loadWaypoints((Routes.Route) parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        // The spinner labels come from each route's toString, which the default ArrayAdapter
        // layout shows.
        MapService.getRoutes(this, response -> {
            Routes routes = new Gson().fromJson(response.toString(), Routes.class);
            DataManager.getInstance().setRoutes(routes);
            ArrayAdapter<Routes.Route> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, routes.getRoutes());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(adapter);
        });
    }

    private void loadWaypoints(Routes.Route route) {
        // On failure only a toast is shown, and mPoints and the markers already drawn are left as
        // they were.
        MapService.getWaypoints(this, route.getWaypointsUrl(), new WaypointsCallback() {
            @Override
            public void successCallback(JSONObject response) {
                // If the map is not ready yet, showPoints returns without drawing, and onMapReady
                // draws these points later.
                mPoints = new Gson().fromJson(response.toString(), POIs.class).getData();
                showPoints();
            }

            @Override
            public void failureCallback() {
                Toast.makeText(RoutesActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Waits for both the map and the waypoints. Point i gets the icon numbered i + 1.
     */
    private void showPoints() {
        if (mMap == null || mPoints == null) return;
        // Removes the previous route's markers before the new ones are added.
        mMap.clear();
        for (int i = 0; i < mPoints.size(); i++) {
            Point point = mPoints.get(i);
            // For example, the third waypoint (i = 2) gets the drawable that PCTUtils returns for
            // number 3.
            MarkerOptions marker = new MarkerOptions().position(point.getPosition()).title(point.getName())
                    .snippet(getString(R.string.more_info))
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), PCTUtils.getRouteDrawableResource(this, i + 1))));
            mMap.addMarker(marker);
        }
        // An empty route leaves the camera where it was, with the map already cleared.
        if (!mPoints.isEmpty()) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPoints.get(0).getPosition(), PCTUtils.ZOOM_CITY));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The marker is matched to its point by position, as on the POI map.
        mMap.setOnInfoWindowClickListener(marker -> {
            // A marker can only be tapped after showPoints has drawn it, and that happens only
            // when mPoints is set.
            for (Point point : mPoints) {
                // When two points share a position, the first one in the list is opened, because
                // the loop breaks on the first match.
                if (marker.getPosition().equals(point.getPosition())) {
                    RouteDetailActivity.start(this, new Gson().toJson(point));
                    break;
                }
            }
        });
        // Handles the case where the waypoints arrived before the map was ready.
        showPoints();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen and returns to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, RoutesActivity.class));
    }
}
