/*
 * Drives the city map from the home grid and checks its markers against the points of interest
 * held by DataManager. The first test covers the markers shown per category, narrowing them
 * through the filter screen, opening a point's detail and navigation, and a long press that adds
 * one more marker. The second test covers the location permission: a denial leaves the map bare, a
 * later grant fills it, and categories set to null give an empty map. openMap stores the
 * ContainerActivity in container, and assertMarkers reads it to resolve icons, so openMap must run
 * before any assertMarkers call.
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Datum;
import es.lannerio.appvisadorcity.models.Point;
import es.lannerio.appvisadorcity.ui.activities.ContainerActivity;
import es.lannerio.appvisadorcity.ui.activities.MapFilterActivity;
import es.lannerio.appvisadorcity.ui.activities.RouteDetailActivity;
import es.lannerio.appvisadorcity.ui.fragments.POIsFragment;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PoisTest extends AppTestBase {

    /**
     * Used both to grant the permission on the shadow application and as the permissions argument
     * handed back to onRequestPermissionsResult.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Set by openMap; assertMarkers passes it to Point.getImage as the Context, so it must be set
     * before markers are checked.
     */
    private ContainerActivity container;

    /**
     * Scans the home grid adapter for the Datum whose url is "app:mapa" and clicks it, then
     * returns the map of the ContainerActivity that opens.
     */
    private GoogleMap openMap() {
        GridView grid = startHome().findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Clicks every matching position, passing the index as both position and id; a grid
            // with no such item gets no click at all.
            if (grid.getAdapter().getItem(i) instanceof Datum d && d.getUrl().equals("app:mapa")) grid.performItemClick(null, i, i);
        }
        container = next(ContainerActivity.class);
        return map(container);
    }

    /**
     * Expects the POIsFragment to be the first fragment of the container and the map fragment to
     * sit in its child manager under R.id.map.
     */
    private static GoogleMap map(ContainerActivity container) {
        POIsFragment pois = (POIsFragment) container.getSupportFragmentManager().getFragments().get(0);
        return ((SupportMapFragment) pois.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Walks the POIs in DataManager order and takes one marker per point whose category is listed,
     * so marker order must follow data order; for categories 1, 3 and 4 a category 2 point is
     * skipped and does not use up a marker index.
     */
    private void assertMarkers(GoogleMap map, String... categories) {
        // Markers arrive asynchronously; without this wait the loop would index into an empty
        // list.
        waitFor(() -> !map.getMarkers().isEmpty(), "the markers");
        int count = 0;
        for (Point point : DataManager.getInstance().getPois().getData()) {
            if (Arrays.asList(categories).contains(point.getCategory())) {
                Marker marker = map.getMarkers().get(count++);
                assertEquals(point.getName(), marker.getTitle());
                assertEquals(point.getPosition(), marker.getPosition());
                int icon = point.getImage(container);
                // The icon != 0 part stops a point with no image from passing just because both
                // sides are 0.
                assertTrue(icon != 0 && icon == shadowOf((Bitmap) marker.getIcon().source).getCreatedFromResId());
            }
        }
        // Catches extra markers: count covers only the points that matched, so any marker beyond
        // them fails here.
        assertEquals(count, map.getMarkers().size());
    }

    @Test
    public void mapShowsPoisByCategoryFiltersAndOpensDetail() {
        // Granted before the map opens, so the map is set up at once instead of waiting for a
        // permission answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        GoogleMap map = openMap();
        assertMarkers(map, "1", "2", "3", "4");
        assertEquals(new LatLng(BuildConfig.city_latitude, BuildConfig.city_longitude), map.getCameraTarget());

        shadowOf(container).clickMenuItem(R.id.action_filter);
        MapFilterActivity filter = next(MapFilterActivity.class);
        // With no filter applied yet, the filter screen receives all four categories under
        // FILTER_KEY.
        assertEquals(Arrays.asList("1", "2", "3", "4"), filter.getIntent().getStringArrayListExtra(POIsFragment.FILTER_KEY));
        // The filter list is read as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) filter.findViewById(android.R.id.content)).getChildAt(0);
        // Position 1 (id 2) is clicked once, and position 3 twice. Per the check below, only
        // category 2 drops out, so clicking the same row twice leaves its category in.
        list.performItemClick(null, 1, 2);
        list.performItemClick(null, 3, 4);
        list.performItemClick(null, 3, 4);
        filter.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(filter.isFinishing());
        // The filter's result code and intent are handed to the container by hand, as if the
        // filter had returned to it.
        shadowOf(container).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // Gives the map time to redraw with the narrowed categories before the markers are
        // counted.
        phone.idle(200);
        assertMarkers(map, "1", "3", "4");

        // After filtering, the first marker is expected to be the point titled "Ajuntament".
        map.performInfoWindowClick(map.getMarkers().get(0));
        RouteDetailActivity detail = next(RouteDetailActivity.class);
        assertEquals("Ajuntament", detail.getSupportActionBar().getTitle().toString());
        String text = ((TextView) detail.findViewById(R.id.txtDescription)).getText().toString();
        assertTrue(text, text.contains("Plaça de la Vila, 1") && text.contains("938 000 001"));
        click(detail, R.id.btnNavigation);
        Intent navigation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The navigation URI carries the latitude and longitude of the point just opened.
        assertEquals("google.navigation:q=41.6412,2.4039", navigation.getDataString());

        // performLongClick must report the press as handled, and it adds one marker to the six
        // filtered ones, giving 7.
        assertTrue(container.findViewById(R.id.map).performLongClick());
        assertEquals(7, map.getMarkers().size());
        // The added marker's icon source is 0f, unlike the bitmap icons of the POI markers.
        assertEquals(0f, map.getMarkers().get(6).getIcon().source);
        // The address of the pressed point arrives later as a toast, so the test waits for it.
        waitFor(() -> "Plaça de la Vila, 47, 08520".equals(lastToast()), "the pressed point's address");
    }

    @Test
    public void mapIsSetUpWhenThePermissionIsGranted() throws Exception {
        // No permission is granted here, so opening the map triggers a request with code 101.
        GoogleMap map = openMap();
        assertEquals(101, shadowOf(container).getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED, and a denial must leave the map with no markers.
        container.onRequestPermissionsResult(101, LOCATION, new int[]{-1});
        phone.idle(200);
        assertTrue(map.getMarkers().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // 0 is PERMISSION_GRANTED; together with the real grant above, this makes the map load all
        // four categories.
        container.onRequestPermissionsResult(101, LOCATION, new int[]{0});
        assertMarkers(map, "1", "2", "3", "4");

        // opened before the categories have come: a map without markers
        Field categories = DataManager.class.getDeclaredField("categories");
        // Sets DataManager's private categories field to null on the shared singleton, so the next
        // map opens as if the categories had not arrived yet.
        categories.setAccessible(true);
        categories.set(DataManager.getInstance(), null);
        ContainerActivity.startPois(container);
        ContainerActivity again = next(ContainerActivity.class);
        // Gives the new container time to set up its map before checking that it stays empty.
        phone.idle(200);
        assertTrue(map(again).getMarkers().isEmpty());
    }
}
