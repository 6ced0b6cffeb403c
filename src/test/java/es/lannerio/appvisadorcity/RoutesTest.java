/*
 * Opens the routes screen from the home grid and checks each route's waypoint markers on its map.
 * A route's markers must carry its waypoint names in order with numbered icons, and the camera is
 * placed on the first waypoint. The spinner picks the route: the test waits for both routes to
 * load, opens a waypoint's detail from its info window, then selects the second route and checks
 * that its markers replace the first route's.
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import es.lannerio.appvisadorcity.models.Datum;
import es.lannerio.appvisadorcity.ui.activities.RouteDetailActivity;
import es.lannerio.appvisadorcity.ui.activities.RoutesActivity;

import org.junit.Test;

public class RoutesTest extends AppTestBase {

    /**
     * Indexed by waypoint position, so the first waypoint uses icon 1; assertWaypoints can
     * therefore check at most six names.
     */
    private static final int[] ICONS = {R.drawable.icon_location_map1, R.drawable.icon_location_map2, R.drawable.icon_location_map3,
            R.drawable.icon_location_map4, R.drawable.icon_location_map5, R.drawable.icon_location_map6};

    private void assertWaypoints(GoogleMap map, String... names) {
        // The wait ends only when both the marker count and the first title match, which rules out
        // the markers of the previously shown route.
        waitFor(() -> map.getMarkers().size() == names.length && map.getMarkers().get(0).getTitle().equals(names[0]), "the waypoints");
        for (int i = 0; i < names.length; i++) {
            Marker marker = map.getMarkers().get(i);
            assertEquals(names[i], marker.getTitle());
            assertEquals(ICONS[i], shadowOf((Bitmap) marker.getIcon().source).getCreatedFromResId());
        }
        // The camera must be centred on the route's first waypoint.
        assertEquals(map.getMarkers().get(0).getPosition(), map.getCameraTarget());
    }

    @Test
    public void chosenRouteShowsItsNumberedWaypoints() {
        GridView grid = startHome().findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Clicks the grid item whose url is "app:rutes", using its index as both position and
            // id.
            if (grid.getAdapter().getItem(i) instanceof Datum d && d.getUrl().equals("app:rutes")) grid.performItemClick(null, i, i);
        }
        RoutesActivity routes = next(RoutesActivity.class);
        GoogleMap map = ((SupportMapFragment) routes.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        Spinner spinner = routes.findViewById(R.id.spinner);
        // The spinner is filled asynchronously; two entries mean both routes have arrived.
        waitFor(() -> spinner.getCount() == 2, "the routes");
        assertWaypoints(map, "Ajuntament", "Biblioteca municipal", "Farmàcia del Centre", "Escola del Turó");

        // Marker index 2 is the third waypoint, whose detail title is checked next.
        map.performInfoWindowClick(map.getMarkers().get(2));
        RouteDetailActivity detail = next(RouteDetailActivity.class);
        assertEquals("Farmàcia del Centre", detail.getSupportActionBar().getTitle().toString());

        // Selecting index 1 switches to the second route, which has six waypoints, so every icon
        // in ICONS is used.
        spinner.setSelection(1);
        assertWaypoints(map, "Pavelló municipal", "Piscina municipal", "Institut municipal",
                "Centre d'atenció primària", "Ajuntament", "Biblioteca municipal");
    }
}
