/*
 * Builds a complaint and sends it to the server. The draft is DataManager's current complaint:
 * other activities write its description and address, the camera or gallery result sets its image
 * path, and onResume copies it back into the form. sendComplaint checks address, description and,
 * for types that demand it, a location. It then passes the draft's parameters and the chosen image
 * Uri to ComplaintService. Upload progress and result arrive through uploadReceiver, registered in
 * onResume and unregistered in onStop. After a successful send the detail activity opens with
 * RETURN_FROM_DETAIL; its result clears the draft and the form, and an OK result switches to the
 * notification list on the next resume.
 */
package es.lannerio.appvisadorcity.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Complaint;
import es.lannerio.appvisadorcity.models.Datum;
import es.lannerio.appvisadorcity.models.Type;
import es.lannerio.appvisadorcity.services.ComplaintService;
import es.lannerio.appvisadorcity.services.upload.AbstractUploadServiceReceiver;
import es.lannerio.appvisadorcity.ui.activities.ComplaintDetailActivity;
import es.lannerio.appvisadorcity.ui.activities.DescriptionActivity;
import es.lannerio.appvisadorcity.ui.activities.MapActivity;
import es.lannerio.appvisadorcity.ui.activities.ProfileActivity;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Complaint Fragment used to manage Complaints.
 */
public class ComplaintFragment extends Fragment {
    /**
     * Prefix written into the upload progress log line.
     */
    private static final String TAG = "ComplaintFragment";

    // Constants
    private static final int QUALITY = 100;
    /**
     * Request codes that let onActivityResult tell apart the camera, gallery, description, map and
     * detail results.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 101;
    private static final int IMAGE_PICKER_SELECT = 102;
    private static final int DESCRIPTION_SELECT = 103;
    private static final int MAP_SELECT = 104;
    private static final int RETURN_FROM_DETAIL = 105;

    // Permissions requests constants
    private static final int PERMISSIONS_REQUEST_CAMERA = 200;
    /**
     * Codes passed with the storage and camera permission requests.
     */
    private static final int PERMISSIONS_REQUEST_WRITE = 201;

    // Views
    private TextView mDescriptionTextView = null;
    private TextView mPhotoTextView = null;
    private TextView mCommentTextView = null;
    private ImageView mPhotoImageView = null;
    private EditText mAddressText = null;
    private ProgressDialog mProgressDialog = null;

    // Image
    private Uri mSelectedImage = null;

    // Others
    private Boolean mGoToNotifications = false;
    /**
     * Its selected position indexes the list of types in sendComplaint.
     */
    private Spinner mTypeSpinner = null;
    /**
     * Last picture intent built, camera or gallery, or null when no app can take a photo.
     */
    private Intent mIntentCamera = null;

    public ComplaintFragment() {
        // Required empty public constructor
    }

    public static ComplaintFragment newInstance() {
        return new ComplaintFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_complaint, container, false);

        // Relative Layouts
        RelativeLayout rlDescription = view.findViewById(R.id.btnCommentComplaint);
        rlDescription.setOnClickListener(mDescriptionDetailListener);

        //Text views
        mDescriptionTextView = view.findViewById(R.id.txtDescription);
        mPhotoTextView = view.findViewById(R.id.txtPhoto);
        RelativeLayout btnMap = view.findViewById(R.id.btnMap);
        mTypeSpinner = view.findViewById(R.id.spinner);
        if (getActivity() != null) {
            // The entries come from listComplaintTypes, while sendComplaint reads
            // getTypes().getData() at the selected position, so both lists must keep the same
            // order.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, DataManager.getInstance().getTypes().listComplaintTypes());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mTypeSpinner.setAdapter(adapter);
        }

        // Standard views
        mAddressText = view.findViewById(R.id.editText2);
        mPhotoImageView = view.findViewById(R.id.imgPhoto);
        mCommentTextView = view.findViewById(R.id.txtComment);
        ImageButton btnDelete = view.findViewById(R.id.deleteText);
        TextView txtComplaintHeader = view.findViewById(R.id.txtComplaintHeader);

        // Style
        mDescriptionTextView.setGravity(Gravity.CENTER_VERTICAL);
        txtComplaintHeader.setText(getString(R.string.complaint_text_header1));

        // Add listeners
        view.findViewById(R.id.btnPhotoComplaint).setOnClickListener(v -> showPictureAlert());
        btnMap.setOnClickListener(mShowMapActivity);
        btnDelete.setOnClickListener(mDeleteEditText);
        // Switches this screen to the notification list.
        view.findViewById(R.id.button).setOnClickListener(v -> {
            if (getActivity() != null) {
                PCTUtils.loadFragment(getActivity(), NotificationFragment.newInstance());
            }
        });

        // ImageViews Icons
        ImageView imgCamera = view.findViewById(R.id.imageViewCamera);
        ImageView imgComment = view.findViewById(R.id.imageViewComment);
        ImageView imgLocation = view.findViewById(R.id.imageViewLocation);

        // Each icon is drawn as a bitmap through PCTUtils.setPrimaryColor.
        imgCamera.setImageBitmap(PCTUtils.setPrimaryColor(getContext(), R.drawable.img_picture));
        imgComment.setImageBitmap(PCTUtils.setPrimaryColor(getContext(), R.drawable.img_comment));
        imgLocation.setImageBitmap(PCTUtils.setPrimaryColor(getContext(), R.drawable.img_location));


        // Storage request
        if (getActivity() != null && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Asked as soon as the form is built; the form does not wait for the answer.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE);
        }

        // Floating Action Button (Send)
        FloatingActionButton fabSend = view.findViewById(R.id.btnSend);
        fabSend.setOnClickListener(v -> sendComplaint());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A user without an email is sent to the login screen instead of the form.
        if (DataManager.getInstance().getCurrentUser().getEmail() == null) {
            if (getActivity() != null) {
                PCTUtils.loadFragment(getActivity(), LoginFragment.newInstance(false));
            }
        } else {
            // The form is refreshed from the draft on each return from another activity: a
            // non-empty description replaces the hint text.
            if (DataManager.getInstance().getCurrentComplaint() != null) {
                String details = DataManager.getInstance().getCurrentComplaint().getDetails();

                if (!TextUtils.isEmpty(details)) {
                    mCommentTextView.setText(details);
                    mDescriptionTextView.setVisibility(View.INVISIBLE);
                } else {
                    mDescriptionTextView.setVisibility(View.VISIBLE);
                }

                // When the draft has an image, the preview set in onActivityResult is kept as it
                // is.
                if (DataManager.getInstance().getCurrentComplaint().getImage() == null) {
                    mPhotoImageView.setImageDrawable(null);
                    mPhotoTextView.setVisibility(View.VISIBLE);
                } else {
                    mPhotoTextView.setVisibility(View.INVISIBLE);
                }
            }
        }

        if (getActivity() != null) {
            // Registered on each resume and unregistered in onStop, so upload events are handled
            // only while the fragment is visible.
            uploadReceiver.register(getActivity());
        }
        // Set by a RETURN_FROM_DETAIL result, so the switch to notifications happens on the next
        // resume.
        if (mGoToNotifications) {
            PCTUtils.loadFragment(getActivity(), NotificationFragment.newInstance());
            mGoToNotifications = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            uploadReceiver.unregister(getActivity());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The selected Datum's title is used when there is one, else the default complaint title.
        if (getActivity() != null) {
            if (DataManager.getInstance().getSelectedData() != null) {
                Datum datum = DataManager.getInstance().getSelectedData();
                getActivity().setTitle(datum.getTitle());
            } else {
                getActivity().setTitle(R.string.title_complaints);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the profile and still returns the superclass result.
        if (id == R.id.btnProfile) {
            ProfileActivity.start(getActivity());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An empty description is stored as null, so it counts as missing, the same as no text.
        if (resultCode == Activity.RESULT_OK && requestCode == DESCRIPTION_SELECT) {
            String description = data.getStringExtra("cat.llinarsdelvalles.app:COMPLAINT_DESCRIPTION");

            if (description != null && description.length() == 0) {
                DataManager.getInstance().getCurrentComplaint().setDetails(null);
            } else {
                DataManager.getInstance().getCurrentComplaint().setDetails(description);
            }
        } else {
            // A camera result without an output file carries a small bitmap in the "data" extra.
            if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return;
                }

                Bundle extras = data.getExtras();

                if (extras == null) {
                    return;
                }

                if (extras.containsKey("data")) {
                    Bitmap imageBitmap = (Bitmap) extras.get("data");

                    if (getActivity() != null && imageBitmap != null) {
                        // The bitmap is saved to the device's image store so the upload has a Uri
                        // for it.
                        mSelectedImage = getImageUri(getActivity(), imageBitmap);
                    }

                    mPhotoImageView.setImageBitmap(imageBitmap);

                    if (mSelectedImage != null) {
                        // The draft keeps the Uri's path, while the Uri itself goes to the upload.
                        DataManager.getInstance().getCurrentComplaint().setImage(mSelectedImage.getPath());
                    }
                }

            } else if (requestCode == IMAGE_PICKER_SELECT && resultCode == Activity.RESULT_OK) {
                // A gallery result without data only shows an error toast.
                if (data == null) {
                    Toast.makeText(getActivity(), R.string.alert_mediastore_error, Toast.LENGTH_SHORT).show();

                } else {
                    // The content Uri is kept for the upload. If the preview cannot be decoded,
                    // the error is only logged and the path is still stored.
                    mSelectedImage = data.getData();

                    if (getActivity() != null && getActivity().getContentResolver() != null) {
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), mSelectedImage);

                            mPhotoImageView.setImageBitmap(bitmap);
                        } catch (IOException e) {
                            Timber.e(e);
                        }

                        DataManager.getInstance().getCurrentComplaint().setImage(mSelectedImage.getPath());
                    }
                }
            } else if (requestCode == MAP_SELECT && resultCode == Activity.RESULT_OK) {
                // MapActivity writes the address into the draft, so it is copied from there into
                // the field.
                mAddressText.setText(DataManager.getInstance().getCurrentComplaint().getAddress());

            } else if (requestCode == RETURN_FROM_DETAIL) {
                DataManager.getInstance().deleteComplaint();
                mAddressText.setText("");
                mPhotoTextView.setVisibility(View.VISIBLE);
                mSelectedImage = null;
                mPhotoImageView.setImageDrawable(null);
                mDescriptionTextView.setVisibility(View.VISIBLE);
                mCommentTextView.setText("");
                mGoToNotifications = resultCode == Activity.RESULT_OK;
            }
        }
    }

    // ---- Click Listeners ----
    private final View.OnClickListener mDescriptionDetailListener = v -> {
        // Started from the activity with DESCRIPTION_SELECT, the code onActivityResult checks.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity().getApplicationContext(), DescriptionActivity.class);
            getActivity().startActivityForResult(intent, DESCRIPTION_SELECT);
        }
    };

    private final View.OnClickListener mDeleteEditText = view -> mAddressText.setText("");

    /**
     * Method that send the Complaint to the Server.
     */
    private void sendComplaint() {
        // The check uses the trimmed text, so an address of only spaces counts as empty;
        // setAddress later stores the untrimmed text.
        String address = mAddressText.getText().toString().trim();
        String message = null;
        String description = DataManager.getInstance().getCurrentComplaint().getDetails();

        // The complaint type at the spinner's selected position.
        Type type = DataManager.getInstance().getTypes().getData().get(mTypeSpinner.getSelectedItemPosition());

        // The first failing check wins: address, then description, then a location when the type
        // forces one.
        if (TextUtils.isEmpty(address)) {
            message = getString(R.string.no_address);
        } else if (TextUtils.isEmpty(description)) {
            message = getString(R.string.no_description);
        } else if (type.isForceLocation() && !DataManager.getInstance().hasLocation()) {
            message = getString(R.string.no_location);
        }

        if (message == null) {
            // An indeterminate dialog the user cannot cancel. It is dismissed by the upload
            // receiver, and it is also handed to ComplaintService.
            mProgressDialog = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.sending), true, false);

            // Type and address are written to the draft before getComplaintParameters reads it.
            DataManager.getInstance().getCurrentComplaint().setType(type.getId());
            DataManager.getInstance().getCurrentComplaint().setAddress(mAddressText.getText().toString());
            if (getActivity() != null) {
                // A response with an error message is shown as a toast; otherwise the detail
                // activity opens with RETURN_FROM_DETAIL.
                ComplaintService.sendComplaint(getActivity(), mProgressDialog, DataManager.getInstance().getComplaintParameters(), mSelectedImage, response -> {
                    if (response != null && response.getErrorMsg() != null) {
                        Toast.makeText(getActivity(), response.getErrorMsg(), Toast.LENGTH_LONG).show();
                    } else {
                        getActivity().startActivityForResult(new Intent(getActivity(), ComplaintDetailActivity.class), RETURN_FROM_DETAIL);
                    }
                });
            }
        } else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Method used to decide if show camera or gallery
     *
     * @param requestCode request code (camera or gallery)
     */
    private void dispatchPictureIntent(int requestCode) {
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            mIntentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no app to take a photo, the intent is dropped and nothing is started.
            if (getActivity() != null && mIntentCamera.resolveActivity(getActivity().getPackageManager()) == null) {
                mIntentCamera = null;
            }
        } else if (requestCode == IMAGE_PICKER_SELECT) {
            // Lets the user pick an image from the device's image store.
            mIntentCamera = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        if (mIntentCamera != null && getActivity() != null) {
            getActivity().startActivityForResult(mIntentCamera, requestCode);
        }
    }

    private void takePicture() {
        dispatchPictureIntent(REQUEST_IMAGE_CAPTURE);
    }

    private void choosePicture() {
        dispatchPictureIntent(IMAGE_PICKER_SELECT);
    }

    /**
     * Clears the preview, the upload Uri and the draft's image, and shows the hint text again.
     */
    private void removePicture() {
        mSelectedImage = null;
        mPhotoImageView.setImageBitmap(null);
        DataManager.getInstance().getCurrentComplaint().setImage(null);
        mPhotoTextView.setVisibility(View.VISIBLE);
    }

    private Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, QUALITY, bytes);
        // Saves the bitmap to the device's image store with the title "Title"; the returned text
        // is a content Uri, or null if saving failed.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);

        if (path != null) {
            return Uri.parse(path);
        } else {
            return null;
        }
    }

    private void showPictureAlert() {
        // The dialog opens only with the camera permission granted; otherwise the permission is
        // requested and the user must tap again.
        if (getActivity() != null && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Alert Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.pick_picture_type)
                    .setItems(R.array.photos, (dialogInterface, i) -> {
                        // The index is the tapped row of R.array.photos: 0 takes a photo, 1 picks
                        // one, 2 removes it.
                        switch (i) {
                            case 0:
                                takePicture();
                                break;
                            case 1:
                                choosePicture();
                                break;
                            case 2:
                                removePicture();
                                break;
                            default:
                                break;
                        }
                    });

            // Create the AlertDialog
            builder.create().show();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
        }
    }

    private final AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {
        @Override
        public void onProgress(String uploadId, int progress) {
            // Logs each upload progress update with its upload id.
            Timber.i("%s The progress of the upload with ID %s is: %d", TAG, uploadId, progress);
        }

        @Override
        public void onError(String uploadId, Exception exception) {
            // mProgressDialog is only assigned in sendComplaint, so it is null in a screen made
            // anew (e.g. rotated) while the upload ran.
            if (mProgressDialog != null) mProgressDialog.dismiss();
            Timber.e(exception);
        }

        @Override
        public void onCompleted(String response) {
            // The dialog may be null when this screen was rebuilt while the upload ran.
            if (mProgressDialog != null) mProgressDialog.dismiss();

            try {
                // isNull is true when "error_msg" is missing or JSON null, so either counts as
                // success. The whole JSON is then mapped into a Complaint that becomes the current
                // one shown by the detail activity.
                JSONObject jsonObject = new JSONObject(response);

                if (getActivity() != null && jsonObject.isNull("error_msg")) {
                    Complaint complaint = new Gson().fromJson(jsonObject.toString(), Complaint.class);
                    DataManager.getInstance().setCurrentComplaint(complaint);
                    getActivity().startActivityForResult(new Intent(getActivity(), ComplaintDetailActivity.class), RETURN_FROM_DETAIL);
                } else {
                    Toast.makeText(getActivity(), R.string.incidence_error, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // A response that is not valid JSON is logged and reported with the same toast as
                // a server error.
                Timber.e(e);
                Toast.makeText(getActivity(), R.string.incidence_error, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * GO to Map activity.
     */
    private final View.OnClickListener mShowMapActivity = view -> {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MapActivity.class);
            // Started with MAP_SELECT; an OK result copies the draft's address into the field.
            getActivity().startActivityForResult(intent, MAP_SELECT);
        }
    };
}
