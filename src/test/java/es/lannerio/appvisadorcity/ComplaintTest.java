/*
 * Tests the complaint form shown inside ContainerActivity: reaching it from Home's grid, filling
 * type, description, place and photo, the checks that refuse an incomplete form, the upload of a
 * gallery picture and a server refusal. The form's activity is built through an ActivityController
 * so that back() can take it through pause, stop and restart before delivering a child screen's
 * result, in the order a phone uses. Child screens' results are handed back by hand, and the tests
 * read what the form stored through complaint(), DataManager's current complaint.
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Complaint;
import es.lannerio.appvisadorcity.models.User;
import es.lannerio.appvisadorcity.ui.activities.ComplaintDetailActivity;
import es.lannerio.appvisadorcity.ui.activities.ContainerActivity;
import es.lannerio.appvisadorcity.ui.activities.DescriptionActivity;
import es.lannerio.appvisadorcity.ui.activities.MapActivity;
import es.lannerio.appvisadorcity.ui.fragments.ComplaintFragment;
import es.lannerio.appvisadorcity.ui.fragments.NotificationFragment;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ComplaintTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the form's activity, set by openForm(); fragment() and back() need it set
     * first.
     */
    private ActivityController<ContainerActivity> container;

    /** From Home's mailbox button, through the automatic login, to the form; the phone has a camera. */
    private ContainerActivity openForm() {
        // Registering logs the user in, so the mailbox item opens the form directly.
        registerUser();
        ((GridView) startHome().findViewById(R.id.gridView)).performItemClick(null, 3, 3);
        // The started intent is built into a controller instead of going through phone.next(), so
        // the test drives this activity's lifecycle itself.
        container = Robolectric.buildActivity(ContainerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The container shows the form only once its fragment has been placed in the container
        // slot.
        waitFor(() -> fragment() instanceof ComplaintFragment, "the complaint form");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Registering an activity for ACTION_IMAGE_CAPTURE makes the camera intent resolve; the
        // package and class names only need to be distinct.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        return container.get();
    }

    private Fragment fragment() {
        // Returns whatever fragment fills the container slot, which changes from the form to the
        // notices after a send.
        return container.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static Complaint complaint() {
        return DataManager.getInstance().getCurrentComplaint();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The form's screen comes back to the front with the answer of the screen it started, as on a phone. */
    private void back(Intent request, int resultCode, Intent data) {
        // Pausing and stopping first puts the form in the state it has when a child screen covered
        // it, so the result arrives as it would on a return.
        container.pause().stop().restart();
        shadowOf(container.get()).receiveResult(request, resultCode, data);
        // Resume comes after the result, matching the order in which onActivityResult precedes
        // onResume.
        container.resume();
    }

    private void back(Activity screen) {
        // Replays the finished screen's own starting intent, result code and data.
        back(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Clicks the given item of the picture menu: in these tests 0 is the camera, 1 the gallery and
     * 2 removes the photo; action is null for item 2 because nothing is started.
     */
    private Intent photo(ContainerActivity screen, int choice, String action) {
        click(screen, R.id.btnPhotoComplaint);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        Intent started = action == null ? null : shadowOf(app).getNextStartedActivity();
        // Checks that the expected action was started, or that nothing was when action is null.
        assertEquals(action, started == null ? null : started.getAction());
        return started;
    }

    /** A picture of the phone's gallery (its media store), chosen. */
    private Uri pickFromGallery(ContainerActivity screen) {
        Intent pick = photo(screen, 1, Intent.ACTION_PICK);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A 64 by 48 bitmap is inserted into the media store, so the returned URI names a real
        // row.
        Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(app.getContentResolver(), picture, "Foto", null));
        back(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The form stores the URI's path, not the whole URI, as the complaint's image.
        assertEquals(uri.getPath(), complaint().getImage());
        return uri;
    }

    @Test
    public void complaintWithDescriptionAndPlaceIsSentThenTheNoticesOpen() {
        ContainerActivity screen = openForm();
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);

        click(screen, R.id.btnCommentComplaint);
        DescriptionActivity description = next(DescriptionActivity.class);
        ((TextView) description.findViewById(R.id.editDescription)).setText("Forat a la vorera");
        // Saving finishes the description screen with its result; back() passes it to the form,
        // which shows it in txtComment.
        click(description, R.id.btnSave);
        back(description);
        assertEquals("Forat a la vorera", text(screen, R.id.txtComment));

        click(screen, R.id.btnMap);
        MapActivity map = next(MapActivity.class);
        // Centering on the city before the long press puts the point at the city's coordinates,
        // which is why the latitude later equals BuildConfig.city_latitude.
        click(map, R.id.btnCenterCity);
        map.getSupportFragmentManager().findFragmentById(R.id.map).getView().performLongClick();
        waitFor(() -> complaint().getAddress() != null, "the address");
        click(map, R.id.btnSaveAddress);
        back(map);
        assertEquals("Plaça de la Vila, 47, 08520", text(screen, R.id.editText2));

        Intent camera = photo(screen, 0, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera answer carries a thumbnail bitmap in the data extra, as ACTION_IMAGE_CAPTURE
        // does when no output URI is given.
        back(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        ImageView preview = screen.findViewById(R.id.imgPhoto);
        assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());
        assertNotNull(complaint().getImage());
        photo(screen, 2, null);
        // After item 2, the preview's drawable holds no bitmap.
        assertNull(((BitmapDrawable) preview.getDrawable()).getBitmap());

        click(screen, R.id.btnSend);
        ComplaintDetailActivity detail = next(ComplaintDetailActivity.class);
        assertTrue(text(detail, R.id.txtDetails).endsWith("Adreça: Plaça de la Vila, 47, 08520\n\nForat a la vorera"));
        assertEquals("2", complaint().getType());
        assertEquals(String.valueOf(BuildConfig.city_latitude), complaint().getLatitude());
        // The photo was removed, so the complaint goes out with an empty image string.
        assertEquals("", complaint().getImage());

        click(detail, R.id.btnOk);
        // Confirming the detail returns to the form, which switches the container to the notices
        // and clears the complaint's address and details.
        back(detail);
        waitFor(() -> fragment() instanceof NotificationFragment, "the notices");
        assertNull(complaint().getAddress());
        assertNull(complaint().getDetails());
    }

    @Test
    public void formChecksThenAPhotoFromTheGalleryIsUploaded() throws Exception {
        ContainerActivity screen = openForm();
        click(screen, R.id.btnSend);
        // Checks come in order: address first, then description, then location.
        assertEquals(screen.getString(R.string.no_address), lastToast());
        ((TextView) screen.findViewById(R.id.editText2)).setText("Carrer Nou, 5");
        click(screen, R.id.btnSend);
        assertEquals(screen.getString(R.string.no_description), lastToast());
        click(screen, R.id.btnCommentComplaint);
        // The description screen's result is faked with the extra key the form reads, without
        // running that screen.
        back(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("cat.llinarsdelvalles.app:COMPLAINT_DESCRIPTION", "Contenidors plens"));
        click(screen, R.id.btnSend);
        assertEquals(screen.getString(R.string.no_location), lastToast());
        click(screen, R.id.btnMap);
        MapActivity map = next(MapActivity.class);
        // Saving the map without a long press picks no point, so the next send is still refused
        // for location.
        click(map, R.id.btnSaveAddress);
        back(map);
        // Clears the earlier location toast, so the assertion below proves a new one was shown.
        ShadowToast.reset();
        click(screen, R.id.btnSend);
        assertEquals(screen.getString(R.string.no_location), lastToast());

        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(3);
        Uri picture = pickFromGallery(screen);
        // With a gallery picture chosen, the same send now passes the checks and opens the detail.
        click(screen, R.id.btnSend);
        ComplaintDetailActivity detail = next(ComplaintDetailActivity.class);
        assertTrue(text(detail, R.id.txtDetails).endsWith("Adreça: Carrer Nou, 5\n\nContenidors plens"));
        assertEquals("4", complaint().getType());
        // The uploaded picture is stored under an /img/incidence- URL; its bytes read back must
        // equal the media store picture's.
        assertTrue(complaint().getImage().contains("/img/incidence-"));
        try (InputStream sent = app.getContentResolver().openInputStream(picture);
             InputStream stored = new URL(complaint().getImage()).openStream()) {
            assertArrayEquals(sent.readAllBytes(), stored.readAllBytes());
        }
    }

    @Test
    public void theServerRefusingTheComplaintShowsTheError() throws Exception {
        ContainerActivity screen = openForm();
        // Swaps in a user with id 0 after the form is open, so the send goes out under that id and
        // is refused.
        DataManager.getInstance().setCurrentUser(new Gson().fromJson("{\"user_id\":\"0\",\"email\":\"ningu@example.org\"}", User.class));
        ((TextView) screen.findViewById(R.id.editText2)).setText("Carrer Nou, 5");
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(4);
        // Details are set straight on the current complaint, skipping the description screen.
        complaint().setDetails("Més bancs a la plaça");
        String error = screen.getString(R.string.incidence_error);

        click(screen, R.id.btnSend);
        // Without a photo, the plain send path is refused first; the upload path is tried next.
        waitFor(() -> error.equals(lastToast()), "the error of the plain complaint");
        pickFromGallery(screen);
        // Clears the first error toast, so the wait below needs a toast from the upload.
        ShadowToast.reset();
        click(screen, R.id.btnSend);
        waitFor(() -> error.equals(lastToast()), "the error of the upload");
        // Drains every started intent: none may name a component, so neither refusal opened the
        // detail screen.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }
}
