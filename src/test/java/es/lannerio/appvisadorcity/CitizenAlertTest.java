/*
 * Drives the citizen-alert screens end to end: a registered user joins the alert scheme through
 * apply(), reads the list and one alert's detail, then fills the new-alert form, picks a place on
 * the map and sends. The second test shows the order that matters: sends made before apply() are
 * refused with the alert error toast, and only a send after it reaches the success dialog. fill()
 * and success() share the form and dialog checks, and newest() reopens the list and takes its
 * first adapter item as the alert just sent.
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.PCTCitizenAlert;
import es.lannerio.appvisadorcity.services.CitizenAlertService;
import es.lannerio.appvisadorcity.ui.activities.MapActivity;
import es.lannerio.appvisadorcity.ui.activities.SecurityCitizenAlertDetailActivity;
import es.lannerio.appvisadorcity.ui.activities.SecurityCitizenAlertListActivity;
import es.lannerio.appvisadorcity.ui.activities.SecurityCitizenAlertNewActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CitizenAlertTest extends AppTestBase {

    /**
     * Context for every intent, permission grant and string lookup in this class.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void citizenReadsAlertsAndSendsOneAtAPlaceOnTheMap() {
        // The user must be logged in before apply(), which reads the current user's id from
        // DataManager.
        registerUser();
        apply();
        // The permission is granted before any screen starts, so the map reached later already
        // holds it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity list = phone.launch(SecurityCitizenAlertListActivity.class, new Intent(app, SecurityCitizenAlertListActivity.class));
        ListView alerts = list.findViewById(R.id.listViewCitizenAlert);
        // The adapter is set only once the alerts have arrived, so waiting for it non-null waits
        // for the load.
        waitFor(() -> alerts.getAdapter() != null, "the alerts");
        // Clicks the last row; the assertions below expect it to be the alert titled Cotxe
        // sospitós, which has no image.
        alerts.performItemClick(null, alerts.getCount() - 1, 0);
        Activity detail = next(SecurityCitizenAlertDetailActivity.class);
        assertEquals("Cotxe sospitós", text(detail, R.id.txtTitle));
        assertEquals("Carrer Major, 20, 08520", text(detail, R.id.txtAddress));
        // With no image the detail hides the view entirely (GONE, not INVISIBLE).
        assertEquals(View.GONE, detail.findViewById(R.id.imgDetail).getVisibility());

        click(list, R.id.btnAddAlert);
        Activity form = next(SecurityCitizenAlertNewActivity.class);
        click(form, R.id.btnCreate);
        // Sending the empty form is refused for its title first.
        assertEquals(form.getString(R.string.citizen_alert_title_error), lastToast());
        String title = fill(form);
        ((CheckBox) form.findViewById(R.id.checkBox)).setChecked(false);
        // Title and description are now filled, so the remaining refusal is for the unticked
        // conditions box.
        click(form, R.id.btnCreate);
        assertEquals(form.getString(R.string.accept_conditions), lastToast());
        ((CheckBox) form.findViewById(R.id.checkBox)).setChecked(true);

        click(form, R.id.btnCitizenAlertMap);
        MapActivity map = next(MapActivity.class);
        // Lets the map screen settle before its buttons are used.
        phone.idle(100);
        click(map, R.id.btnCenterCity);
        // A long press on the map view picks the point; the address is looked up asynchronously
        // into the shared current complaint, hence the wait below.
        map.getSupportFragmentManager().findFragmentById(R.id.map).getView().performLongClick();
        waitFor(() -> DataManager.getInstance().getCurrentComplaint().getAddress() != null, "the address");
        click(map, R.id.btnSaveAddress);
        // Robolectric does not pass results between activities itself, so the map's result is
        // handed to the form, with the map's own starting intent as the request.
        shadowOf(form).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        String address = DataManager.getInstance().getCurrentComplaint().getAddress();
        // The form must show the same address the map stored in DataManager.
        assertEquals(address, text(form, R.id.editTextTextPostalAddress));

        click(form, R.id.btnCreate);
        // The negative button of the success dialog closes the form, as isFinishing() confirms.
        success().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        phone.idle(100);
        assertTrue(form.isFinishing());
        // Relies on the list putting the most recent alert first.
        PCTCitizenAlert sent = newest();
        assertEquals(title, sent.getTitle());
        assertEquals(address, sent.getAddress());
    }

    @Test
    public void photoGoesThroughTheUploadAndOnlyCitizensMaySend() throws Exception {
        registerUser();
        File photo = new File(app.getCacheDir(), "foto.jpg");
        // Only the file's presence and path matter here; three bytes are enough.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The provider answers every query under the media authority with one row holding the
        // photo's path, so the picked URI resolves to a real file.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
                MatrixCursor cursor = new MatrixCursor(columns);
                cursor.addRow(new Object[]{photo.getPath()});
                return cursor;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues v) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity form = phone.launch(SecurityCitizenAlertNewActivity.class, new Intent(app, SecurityCitizenAlertNewActivity.class));
        String title = fill(form);
        click(form, R.id.btnCreate);
        // Without the membership from apply(), the send is refused.
        refused(form);

        click(form, R.id.imgBtnPicture);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        click(form, R.id.btnCreate);
        // A photo does not lift the refusal: the user still has not joined.
        refused(form);

        apply();
        // performClick() is used rather than click(), which idles, so the upload is still running
        // when the screen is made again.
        form.findViewById(R.id.btnCreate).performClick();
        // the screen made anew (as on a rotation) while the upload runs takes its answer too
        phone.launch(SecurityCitizenAlertNewActivity.class, new Intent(app, SecurityCitizenAlertNewActivity.class));
        // The success dialog must appear even though the screen that sent has been replaced.
        success();
        PCTCitizenAlert sent = newest();
        assertEquals(title, sent.getTitle());
        // The stored image name ends in .png although the picked file was named .jpg.
        assertTrue(sent.getImage().endsWith(".png"));
    }

    /**
     * Joins the current user to the alert scheme; done is set on any answer, error or not, so a
     * failed join only shows up later as a refused send.
     */
    private void apply() {
        AtomicBoolean done = new AtomicBoolean();
        CitizenAlertService.apply(app, DataManager.getInstance().getCurrentUser().getUserId(), error -> done.set(true));
        waitFor(done::get, "the membership");
    }

    /**
     * The random UUID makes each title unique, so the test can tell its own alert from ones sent
     * earlier.
     */
    private String fill(Activity form) {
        String title = "Fanal trencat " + UUID.randomUUID();
        ((TextView) form.findViewById(R.id.editTextCitizenAlertTitle)).setText(title);
        ((TextView) form.findViewById(R.id.editTextCitizenAlertDescription)).setText("No fa llum");
        ((CheckBox) form.findViewById(R.id.checkBox)).setChecked(true);
        return title;
    }

    /**
     * Waits for the alert error toast, then clears the toasts so the next refusal has to come from
     * a new toast.
     */
    private void refused(Activity form) {
        waitFor(() -> form.getString(R.string.citizen_alert_error).equals(lastToast()), "the refusal");
        ShadowToast.reset();
    }

    /**
     * Waits until the latest dialog is an AlertDialog that is showing, then checks its message;
     * the caller chooses which button to press.
     */
    private AlertDialog success() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), "the success dialog");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.citizen_alert_success_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /**
     * Opens a fresh list screen so it loads again and includes the alert just sent.
     */
    private PCTCitizenAlert newest() {
        ListView alerts = phone.launch(SecurityCitizenAlertListActivity.class, new Intent(app, SecurityCitizenAlertListActivity.class)).findViewById(R.id.listViewCitizenAlert);
        waitFor(() -> alerts.getAdapter() != null, "the alerts");
        return (PCTCitizenAlert) alerts.getAdapter().getItem(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
