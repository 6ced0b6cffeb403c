/*
 * Form for creating a citizen alert from a title, a description, an optional place chosen on a map
 * and an optional photo, sent through CitizenAlertService.send. The map screen is launched through
 * mStartForResult, and on RESULT_OK the address and coordinates are read back from DataManager's
 * current complaint into fields that createCitizenAlert sends later. Photos go through a
 * permission check, a chooser dialog and the startActivityForResult path handled in
 * onActivityResult, which sets mSelectedImageUri and the preview. Sending shows a non-cancelable
 * progress dialog that uploadReceiver dismisses; the receiver is registered in onResume and
 * unregistered in onStop, and its onCompleted judges success from the server's JSON.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import es.lannerio.appvisadorcity.CitizenAlertPostCallback;
import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.PCTCitizenAlert;
import es.lannerio.appvisadorcity.models.PCTCitizenAlertError;
import es.lannerio.appvisadorcity.services.CitizenAlertService;
import es.lannerio.appvisadorcity.services.upload.AbstractUploadServiceReceiver;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SecurityCitizenAlertNewActivity extends AppCompatActivity {

    /**
     * Request codes 300, 101 and 102 keep the permission result and the two image results apart in
     * their callbacks.
     */
    private static final int PERMISSIONS_REQUEST = 300;
    private static final String TAG = "SecurityCitizenAlertNewActivity";
    private static final int REQUEST_IMAGE_CAPTURE = 101;
    private static final int IMAGE_PICKER_SELECT = 102;
    /**
     * JPEG quality passed to Bitmap.compress in getImageUri; 100 is the top of its 0 to 100 range.
     */
    private static final int QUALITY = 100;

    private CheckBox mConditionsCheckBox = null;
    private EditText mEditTextCitizenAlertTitle = null;
    private EditText mEditTextCitizenAlertDescription = null;
    private ImageView mSelectedImage = null;
    /**
     * URI handed to the send call. Camera or gallery results set it, removePicture clears it, and
     * it stays null when no image is chosen or the media store insert fails.
     */
    private Uri mSelectedImageUri = null;
    /**
     * Holds the last intent built by dispatchPictureIntent; it is set back to null when no camera
     * app resolves, and that skips the launch.
     */
    private Intent mIntentCamera = null;
    /**
     * Set only once a send starts, so the upload receiver checks it for null before dismissing it.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * These stay null until the map screen returns RESULT_OK and are passed to send unchanged, so
     * an alert can be sent without any place.
     */
    private String address = null;
    private String longitude = null;
    private String latitude = null;

    private EditText mEditTextAddress = null;

    /**
     * Registered in a field initializer so that registration happens before the activity starts,
     * as the result API requires. The place is read from DataManager's current complaint, not from
     * the result intent.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    address = DataManager.getInstance().getCurrentComplaint().getAddress();
                    longitude = DataManager.getInstance().getCurrentComplaint().getLongitude();
                    latitude = DataManager.getInstance().getCurrentComplaint().getLatitude();
                    // Only the address is shown to the user; the coordinates are kept for the
                    // send.
                    mEditTextAddress.setText(address);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_citizen_alert_new);
        setTitle(R.string.security_title_citizen_alert);

        // Opens the conditions page in WebActivity, passing the page through the url and title
        // extras.
        findViewById(R.id.btnConditions).setOnClickListener(v -> {
            final Intent intent = new Intent(SecurityCitizenAlertNewActivity.this, WebActivity.class);
            intent.putExtra("url", "https://www.town.example/altres-continguts/proteccio-de-dades/");
            intent.putExtra("title", getString(R.string.title_activity_conditions));
            startActivity(intent);
        });

        mConditionsCheckBox = findViewById(R.id.checkBox);
        mEditTextCitizenAlertTitle = findViewById(R.id.editTextCitizenAlertTitle);
        mEditTextCitizenAlertDescription = findViewById(R.id.editTextCitizenAlertDescription);

        Button btnCreate = findViewById(R.id.btnCreate);
        btnCreate.setOnClickListener(view -> createCitizenAlert());

        if (!PCTUtils.isLight(R.color.colorMain)) {
            btnCreate.setTextColor(getResources().getColor(android.R.color.white));
        }

        final ImageButton imgBtnPicture = findViewById(R.id.imgBtnPicture);
        // SRC_IN tints only the drawn pixels of the picture icon with the main colour.
        imgBtnPicture.setColorFilter(getResources().getColor(R.color.colorMain), PorterDuff.Mode.SRC_IN);
        imgBtnPicture.setOnClickListener(view -> checkPicturePermissions());

        mSelectedImage = findViewById(R.id.imgPicture);

        Button btnCitizenAlertMap = findViewById(R.id.btnCitizenAlertMap);

        if (!PCTUtils.isLight(R.color.colorMain)) {
            btnCitizenAlertMap.setTextColor(getResources().getColor(android.R.color.black));
        }

        btnCitizenAlertMap.setOnClickListener(v -> mStartForResult.launch(new Intent(SecurityCitizenAlertNewActivity.this, MapActivity.class)));

        mEditTextAddress = findViewById(R.id.editTextTextPostalAddress);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Upload events reach this screen only between onResume and onStop.
        uploadReceiver.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        uploadReceiver.unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Camera path: without an output URI, the capture intent returns a small thumbnail bitmap
        // under the data extra. That bitmap is saved to the media store to get a URI that can be
        // sent.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                final Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("data")) {
                    final Bitmap imageBitmap = (Bitmap) extras.get("data");
                    if (imageBitmap != null) {
                        mSelectedImageUri = getImageUri(this, imageBitmap);
                    }
                    // The preview is set even when the bitmap is null, which blanks it, while
                    // mSelectedImageUri keeps its earlier value in that case.
                    mSelectedImage.setImageBitmap(imageBitmap);
                }
            }
        } else if (requestCode == IMAGE_PICKER_SELECT && resultCode == Activity.RESULT_OK) {
            if (intent == null) {
                Toast.makeText(this, R.string.alert_mediastore_error, Toast.LENGTH_SHORT).show();
                return;
            }
            mSelectedImageUri = intent.getData();
            final ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                try {
                    final Bitmap bitmap = MediaStore.Images.Media.getBitmap(contentResolver, mSelectedImageUri);
                    mSelectedImage.setImageBitmap(bitmap);
                } catch (IOException e) {
                    Timber.e(e);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSIONS_REQUEST) {
            // The result arrays are empty when the request is interrupted
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                showPictureAlert();
            }
        }
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, SecurityCitizenAlertNewActivity.class);
        context.startActivity(starter);
    }

    /**
     * Validation stops at the first problem: an empty trimmed title is reported before an
     * unchecked conditions box. For example, a title of three spaces trims to empty and gives the
     * title error. Description, place and image are optional.
     */
    public void createCitizenAlert() {
        final String title = mEditTextCitizenAlertTitle.getText().toString().trim();
        final String description = mEditTextCitizenAlertDescription.getText().toString().trim();

        String error = null;
        if (TextUtils.isEmpty(title)) {
            error = getString(R.string.citizen_alert_title_error);
        } else if (!mConditionsCheckBox.isChecked()) {
            error = getResources().getString(R.string.accept_conditions);
        }

        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        } else {
            // The dialog is indeterminate and cannot be cancelled, so it stays until dismissed; it
            // is also handed to send.
            mProgressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.sending), true, false);
            CitizenAlertService.send(this, mProgressDialog, title, description, address, longitude, latitude, mSelectedImageUri, new CitizenAlertPostCallback() {
                @Override
                public void completedCallback(PCTCitizenAlert alert) {
                    showSuccessAlert();
                }

                @Override
                public void errorCallback(PCTCitizenAlertError e) {
                    // A null error shows nothing, and this callback does not dismiss the progress
                    // dialog.
                    if (e != null) {
                        Toast.makeText(SecurityCitizenAlertNewActivity.this, R.string.citizen_alert_error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * The dialog cannot be cancelled and its only button finishes the activity, so success always
     * closes the form.
     */
    private void showSuccessAlert() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.citizen_alert_success_title);
        builder.setMessage(R.string.citizen_alert_success_message);
        builder.setNegativeButton(R.string.citizen_alert_success_cta, (dialog, id) -> finish());
        builder.setCancelable(false);
        builder.create().show();
    }

    private void checkPicturePermissions() {
        // The chooser opens at once only when both permissions are already held; otherwise
        // onRequestPermissionsResult opens it after the user grants them.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            showPictureAlert();
        } else {
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST);
        }
    }

    private void showPictureAlert() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pick_picture_type)
                .setItems(R.array.photos, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            takePicture();
                            break;
                        case 1:
                            choosePicture();
                            break;
                        case 2:
                            removePicture();
                            break;
                    }
                });
        builder.create().show();
    }

    /**
     * Dispatch photo intent, according received request code.
     */
    private void dispatchPictureIntent(int requestCode) {
        // The capture intent is launched only if some app can handle it.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            mIntentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Make sure there's an activity to handle the intent
            if (mIntentCamera.resolveActivity(getPackageManager()) == null) {
                mIntentCamera = null;
            }
        } else if (requestCode == IMAGE_PICKER_SELECT) {
            // The pick intent is launched without a resolve check, unlike the capture intent.
            mIntentCamera = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        if (mIntentCamera != null) {
            startActivityForResult(mIntentCamera, requestCode);
        }
    }

    private void takePicture() {
        dispatchPictureIntent(REQUEST_IMAGE_CAPTURE);
    }

    private void choosePicture() {
        dispatchPictureIntent(IMAGE_PICKER_SELECT);
    }

    /**
     * Clears both the URI that would be sent and the preview.
     */
    private void removePicture() {
        mSelectedImageUri = null;
        mSelectedImage.setImageBitmap(null);
    }

    /**
     * Inserts the bitmap into the media store under the title Title and returns the path it gives
     * back as a URI, or null when no path is returned.
     */
    private Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, QUALITY, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        if (path != null) {
            return Uri.parse(path);
        } else {
            return null;
        }
    }

    /**
     * Upload service listener that dismisses the progress dialog on both error and completion and
     * logs progress only.
     */
    private final AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {
        @Override
        public void onProgress(final String uploadId, final int progress) {
            Timber.i("%s The progress of the upload with ID %s is: %d", TAG, uploadId, progress);
        }

        @Override
        public void onError(final String uploadId, final Exception exception) {
            // mProgressDialog is null in a screen made anew (e.g. rotated) while the upload ran.
            if (mProgressDialog != null) mProgressDialog.dismiss();
            // Errors are only logged; the user gets no toast from this path.
            Timber.e(exception);
        }

        @Override
        public void onCompleted(final String serverResponse) {
            if (mProgressDialog != null) mProgressDialog.dismiss();
            // Example: a response of {} or one with "message": null counts as success, while
            // {"message":"x"} shows the error toast.
            try {
                final JSONObject json = new JSONObject(serverResponse);
                // Success means "message" is absent or null. Any message, or an unparsable
                // response, shows the error toast.
                if (json.isNull("message")) {
                    showSuccessAlert();
                } else {
                    Toast.makeText(SecurityCitizenAlertNewActivity.this, R.string.citizen_alert_error, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Timber.e(e);
                Toast.makeText(SecurityCitizenAlertNewActivity.this, R.string.citizen_alert_error, Toast.LENGTH_LONG).show();
            }
        }
    };
}
