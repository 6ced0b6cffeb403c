/*
 * Covers the map screen where a complaint's place is picked. A long press looks up an address and
 * stores it, with the coordinates, in DataManager's current complaint. The town centre button
 * moves the camera to the build's city coordinates. Saving returns RESULT_OK only when a place was
 * picked. Presses and the centre button do nothing until the location permission is granted,
 * either up front or through onRequestPermissionsResult with code 101. A third test checks what
 * hasLocation requires and which complaint parameters are built.
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Complaint;
import es.lannerio.appvisadorcity.ui.activities.MapActivity;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MapPickTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private MapActivity open() {
        return phone.launch(MapActivity.class, new Intent(app, MapActivity.class));
    }

    private SupportMapFragment map(MapActivity activity) {
        return (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    private void longPress(MapActivity activity, String street) {
        // The long press picks the camera target, which is why the coordinates below match where
        // the camera was. The address arrives later, so the wait lasts until it starts with the
        // expected street.
        assertTrue(map(activity).getView().performLongClick());
        Complaint complaint = DataManager.getInstance().getCurrentComplaint();
        waitFor(() -> complaint.getAddress() != null && complaint.getAddress().startsWith(street), street);
    }

    @Test
    public void longPressPicksOnePlaceWithItsAddressAndTheTownCentreButtonMovesThere() {
        Complaint complaint = DataManager.getInstance().getCurrentComplaint();
        // Granting the permission and setting a last known GPS fix make the map open centred on
        // that fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.64);
        here.setLongitude(2.4018);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MapActivity activity = open();
        GoogleMap map = map(activity).getMap();
        assertEquals(new LatLng(41.64, 2.4018), map.getCameraTarget());

        longPress(activity, "Carrer Major, 15");
        // Coordinates are stored as strings built from the picked place.
        assertEquals("41.64", complaint.getLatitude());
        assertEquals("2.4018", complaint.getLongitude());
        assertEquals(1, map.getMarkers().size());

        click(activity, R.id.btnCenterCity);
        LatLng town = new LatLng(BuildConfig.city_latitude, BuildConfig.city_longitude);
        assertEquals(town, map.getCameraTarget());
        // The centre button also sets zoom 17.
        assertEquals(17, map.getCameraZoom(), 0);
        longPress(activity, "Plaça de la Vila, 47");
        // A second pick replaces the first marker rather than adding another.
        assertEquals(1, map.getMarkers().size());
        assertEquals(town, map.getMarkers().get(0).getPosition());
        assertEquals(BitmapDescriptorFactory.HUE_RED, map.getMarkers().get(0).getIcon().source);
        assertEquals(String.valueOf(BuildConfig.city_latitude), complaint.getLatitude());

        click(activity, R.id.btnSaveAddress);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The saved address carries more text after the street and number than the looked-up
        // prefix matched above.
        assertEquals("Plaça de la Vila, 47, 08520", complaint.getAddress());
    }

    @Test
    public void theMapWaitsForThePermissionAndSavingWithoutAPlaceClearsIt() {
        Complaint complaint = DataManager.getInstance().getCurrentComplaint();
        MapActivity activity = open();
        // Without the permission, opening the screen requests it with code 101.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Until the permission is granted, neither the long press nor the centre button places a
        // marker.
        map(activity).getView().performLongClick();
        click(activity, R.id.btnCenterCity);
        assertTrue(map(activity).getMap().getMarkers().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Simulates the user granting the request; the idle lets the map react before the next
        // click.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        phone.idle(100);
        click(activity, R.id.btnCenterCity);
        longPress(activity, "Plaça de la Vila");
        assertEquals(1, map(activity).getMap().getMarkers().size());

        // A new map screen has no pick yet, so saving cancels and clears the address and
        // coordinates stored by the first screen.
        MapActivity again = open();
        click(again, R.id.btnSaveAddress);
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertNull(complaint.getAddress());
        assertNull(complaint.getLatitude());
        assertNull(complaint.getLongitude());
    }

    @Test
    public void aLocationNeedsBothCoordinatesAndAnAddress() {
        DataManager data = DataManager.getInstance();
        Complaint complaint = data.getCurrentComplaint();
        // hasLocation needs latitude, longitude and a non-empty address; a longitude of "0" counts
        // as missing.
        assertFalse(data.hasLocation());
        complaint.setAddress("Carrer Nou, 5");
        complaint.setLongitude("2.4089");
        assertFalse(data.hasLocation());
        complaint.setLatitude("41.6425");
        assertTrue(data.hasLocation());
        complaint.setLongitude("0");
        assertFalse(data.hasLocation());
        complaint.setLongitude("2.4089");
        complaint.setAddress("");
        assertFalse(data.hasLocation());

        complaint.setDetails("Soroll de nit");
        complaint.setType("4");
        HashMap<String, String> params = data.getComplaintParameters();
        // Five parameters are always built, even when the address is empty, which is passed as an
        // empty string.
        assertEquals(5, params.size());
        assertEquals("41.6425", params.get("latitude"));
        assertEquals("2.4089", params.get("longitude"));
        assertEquals("", params.get("address"));
        assertEquals("Soroll de nit", params.get("description"));
        assertEquals("4", params.get("incidence_type"));
    }
}
