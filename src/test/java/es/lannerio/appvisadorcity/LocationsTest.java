/*
 * Covers a user's saved locations. A location is added by filling the form, letting the street and
 * number be geocoded onto a map marker and saving it with its alarm switch. It then appears in the
 * list and can be opened and edited. A ProfileActivity launched with the GO extra must go to that
 * list only on its first resume. The add screen rejects a missing alias or missing coordinates and
 * warns once on back. Helpers read the map from its fragment and read or set form fields.
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Location;
import es.lannerio.appvisadorcity.ui.activities.ProfileActivity;
import es.lannerio.appvisadorcity.ui.activities.ProfileLocationsAddActivity;
import es.lannerio.appvisadorcity.ui.activities.ProfileLocationsListActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LocationsTest extends AppTestBase {

    @Test
    public void addsAGeocodedLocationAndEditsItFromTheList() {
        startHome(); // its citizen-alert button turns the locations on
        // Saved locations are read back from the current user held by DataManager, so a registered
        // user is needed.
        registerUser();
        ProfileActivity profile = phone.launch(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
        // With no saved locations, the profile button offers to add one.
        assertEquals(profile.getString(R.string.add_location), text(profile, R.id.btnLocations));
        click(profile, R.id.btnLocations);
        ProfileLocationsAddActivity add = next(ProfileLocationsAddActivity.class);
        type(add, R.id.editTextAlias, "Casa");
        type(add, R.id.editTextStreet, "Carrer Nou");
        type(add, R.id.editTextNumber, "50");
        type(add, R.id.editTextFloor, "2");
        // Typing alone places no marker; the geocode follows these focus changes, which come only
        // after all four fields are filled.
        add.findViewById(R.id.editTextStreet).requestFocus();
        add.findViewById(R.id.editTextNumber).requestFocus(); // the street, then the number, lose focus
        add.findViewById(R.id.editTextAlias).requestFocus();
        GoogleMap map = map(add);
        // Waits for the single marker at the geocoded latitude, then idles 500 ms to show that no
        // further marker is added later.
        waitFor(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().latitude == 41.64215, "the geocoded marker");
        phone.idle(500);
        assertEquals(1, map.getMarkers().size());
        assertEquals(2.40875, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        ((Checkable) add.findViewById(R.id.switch2)).setChecked(true);
        click(add, R.id.btnSaveUserLocation);
        waitFor(add::isFinishing, "the saved location");
        List<Location> saved = DataManager.getInstance().getCurrentUser().getLocations();
        assertEquals(1, saved.size());
        // Coordinates are stored as strings, and the alarm switch is stored as "1" when on and "0"
        // when off.
        assertEquals("41.64215", saved.get(0).getLat());
        assertEquals("1", saved.get(0).getCheckAlarm());

        ProfileLocationsListActivity.start(profile);
        ProfileLocationsListActivity list = next(ProfileLocationsListActivity.class);
        ListView listView = list.findViewById(R.id.listView);
        assertEquals(1, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        // The row title is built as street, space, number, comma, floor; the alias is shown in the
        // txtCreated view.
        assertEquals("Carrer Nou 50, 2", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Casa", ((TextView) row.findViewById(R.id.txtCreated)).getText().toString());
        // Tapping a row reopens the add screen filled in with that location for editing.
        listView.performItemClick(row, 0, 0);
        ProfileLocationsAddActivity edit = next(ProfileLocationsAddActivity.class);
        assertEquals("Casa", text(edit, R.id.editTextAlias));
        assertEquals("Carrer Nou", text(edit, R.id.editTextStreet));
        assertEquals("50", text(edit, R.id.editTextNumber));
        assertEquals("2", text(edit, R.id.editTextFloor));
        assertTrue(((Checkable) edit.findViewById(R.id.switch2)).isChecked());
        // The edit screen places its marker at the saved coordinates.
        assertEquals(new LatLng(41.64215, 2.40875), map(edit).getMarkers().get(0).getPosition());
        type(edit, R.id.editTextAlias, "Pis");
        ((Checkable) edit.findViewById(R.id.switch2)).setChecked(false);
        click(edit, R.id.btnSaveUserLocation);
        waitFor(edit::isFinishing, "the updated location");
        saved = DataManager.getInstance().getCurrentUser().getLocations();
        // Editing replaces the location rather than adding a second one.
        assertEquals(1, saved.size());
        assertEquals("Pis", saved.get(0).getName());
        assertEquals("0", saved.get(0).getCheckAlarm());

        // the profile opened to go to the list goes there once: back from the list, it stays
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // setup creates, starts and resumes the profile; on that first resume the GO extra makes
        // it open the list.
        ActivityController<ProfileActivity> going = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra(ProfileActivity.GO, true)).setup();
        next(ProfileLocationsListActivity.class);
        // Returning from the list runs restart and resume again; no new start shows GO was acted
        // on once.
        going.pause().stop().restart().resume();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void addScreenChecksAndWarnsOnceOnBackWithNoLocations() {
        registerUser();
        ProfileLocationsListActivity list = phone.launch(ProfileLocationsListActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileLocationsListActivity.class));
        // A freshly registered user has no locations.
        assertEquals(0, ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount());
        click(list, R.id.btnAddLocation);
        ProfileLocationsAddActivity add = next(ProfileLocationsAddActivity.class);
        // An empty alias is rejected first; once an alias is typed, saving still fails because no
        // coordinates were geocoded, and no marker exists.
        click(add, R.id.btnSaveUserLocation);
        assertEquals(add.getString(R.string.alias_error), lastToast());
        type(add, R.id.editTextAlias, "Casa");
        click(add, R.id.btnSaveUserLocation);
        assertEquals(add.getString(R.string.latlong_error), lastToast());
        assertEquals(0, map(add).getMarkers().size());

        add.onBackPressed();
        // Lets the snackbar appear before its text is read.
        phone.idle(200);
        assertEquals(add.getString(R.string.user_location_warning), text(add, com.google.android.material.R.id.snackbar_text));
        assertFalse(add.isFinishing());
        // With the warning already shown, a second back closes the screen.
        add.onBackPressed();
        assertTrue(add.isFinishing());
    }

    private static GoogleMap map(AppCompatActivity activity) {
        // Reads the map from the fragment held in the map container.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
