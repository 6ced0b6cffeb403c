/*
 * Shows the signed-in user's profile, taken from DataManager's current user, and lets them edit
 * name, surname, phone and ID, which are sent through UserService.updateUser once
 * PCTUtils.validate accepts them. It also links to the password screen, to logout and to the
 * location screens. onCreate fills the form once. onStart rebuilds the locations button each time
 * the screen becomes visible, so a location count changed on another screen shows on return. The
 * GO extra, read in onCreate, makes onStart forward once to the locations list; every server call
 * runs under a non-cancelable ProgressDialog kept in mProgressDialog.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.UserCallback;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.ErrorResponse;
import es.lannerio.appvisadorcity.services.UserService;
import es.lannerio.appvisadorcity.utils.PCTUtils;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Intent extra key for a boolean; when true, the first onStart with citizen alerts enabled
     * opens the locations list.
     */
    public static final String GO = "GoToLocationsScreen";

    private ScrollView container = null;
    private EditText editTextName = null;
    private EditText editTextLastName = null;
    private EditText editTextPhone = null;
    private EditText editTextID = null;
    /**
     * Dialog for the call in progress, replaced on each call; the update callbacks dismiss it
     * here, while logout hands it to UserService.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Taken from the GO extra and set back to false by onStart the first time it forwards.
     */
    private boolean goToLocationsScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        container = findViewById(R.id.profileContainer);

        EditText editEmail = findViewById(R.id.editEmail);
        // The email is shown but never sent by updateUser; it is used only as input to validation.
        editEmail.setText(DataManager.getInstance().getCurrentUser().getEmail());

        editTextID = findViewById(R.id.editTextTextPersonID);
        editTextID.setText(DataManager.getInstance().getCurrentUser().getNif());

        editTextLastName = findViewById(R.id.editTextTextPersonLastName);
        editTextLastName.setText(DataManager.getInstance().getCurrentUser().getSurname1());

        editTextName = findViewById(R.id.editTextTextPersonName);
        editTextName.setText(DataManager.getInstance().getCurrentUser().getName());

        editTextPhone = findViewById(R.id.editTextPhone);
        editTextPhone.setText(DataManager.getInstance().getCurrentUser().getPhone());

        final Button btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(v -> updateUser());

        findViewById(R.id.btnLogout).setOnClickListener(v -> logout());

        // Button text switches to black when PCTUtils.isLight returns true for colorPrimary; the
        // same check is repeated for the password button below.
        if (PCTUtils.isLight(R.color.colorPrimary)) {
            btnSend.setTextColor(getResources().getColor(android.R.color.black));
        }

        final Button btnUpdatePassword = findViewById(R.id.btnUpdatePassword);
        btnUpdatePassword.setOnClickListener(v -> ProfilePasswordActivity.start(ProfileActivity.this));
        if (PCTUtils.isLight(R.color.colorPrimary)) {
            btnUpdatePassword.setTextColor(getResources().getColor(android.R.color.black));
        }

        // Without extras, or without the GO key, goToLocationsScreen stays false.
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(GO)) {
                this.goToLocationsScreen = bundle.getBoolean(GO);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        final Button btnLocations = findViewById(R.id.btnLocations);
        String textLocations = getString(R.string.add_location);
        // The count is read here and captured by the listener, so a click acts on the value from
        // this onStart: with 0 the label is add_location and the add screen opens with a null
        // location (a new one); with 3 the label is number_locations formatted with 3 and the list
        // opens.
        final int numberLocations = DataManager.getInstance().getCurrentUser().getNumberOfLocations();
        if (numberLocations > 0) {
            textLocations = getString(R.string.number_locations, numberLocations);
        }
        btnLocations.setText(textLocations);
        btnLocations.setOnClickListener(v -> {
            if (numberLocations > 0) {
                ProfileLocationsListActivity.start(ProfileActivity.this);
            } else {
                ProfileLocationsAddActivity.start(ProfileActivity.this, null);
            }
        });

        // When DataManager.hasCitizenAlerts() is false the button is removed from the layout, so
        // its listener can never fire.
        if (!DataManager.getInstance().hasCitizenAlerts()) {
            btnLocations.setVisibility(View.GONE);
        }

        // Forwarding needs the same hasCitizenAlerts check; if that is false, the flag stays true
        // and is tested again on every onStart.
        if (goToLocationsScreen) {
            if (DataManager.getInstance().hasCitizenAlerts()) {
                // Once only, so coming back from the list stays on the profile.
                goToLocationsScreen = false;
                ProfileLocationsListActivity.start(ProfileActivity.this);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow closes this screen; every item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ProfileActivity.class);
        context.startActivity(intent);
    }

    /**
     * Same as start(Context) but sets GO, so the profile opens and then forwards to the locations
     * list.
     */
    public static void start(Context context, boolean goToLocations) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(GO, goToLocations);
        context.startActivity(intent);
    }

    private void logout() {
        mProgressDialog = ProgressDialog.show(ProfileActivity.this, null, ProfileActivity.this.getResources().getString(R.string.loading), true, false);
        // A non-null error message shows a toast and keeps the user here; a null response or a
        // null message counts as success, which deletes the stored citizenship request and starts
        // InitialActivity.
        UserService.logout(ProfileActivity.this, mProgressDialog, response -> {
            if (response != null && response.getErrorMsg() != null) {
                Toast.makeText(ProfileActivity.this, response.getErrorMsg(), Toast.LENGTH_LONG).show();
            } else {
                DataManager.deleteCitizenshipRequest(ProfileActivity.this);
                InitialActivity.start(ProfileActivity.this);
            }
        });
    }

    private void updateUser() {
        final String name = editTextName.getText().toString().trim();
        final String lastName = editTextLastName.getText().toString().trim();
        final String phone = editTextPhone.getText().toString().trim();
        final String id = editTextID.getText().toString().trim();

        // Nothing is sent when PCTUtils.validate returns false; the current email is passed only
        // so it can be checked along with the edited fields.
        if (PCTUtils.validate(this, name, lastName, phone, DataManager.getInstance().getCurrentUser().getEmail(), id)) {
            mProgressDialog = ProgressDialog.show(ProfileActivity.this, null, ProfileActivity.this.getResources().getString(R.string.updating), true, false);
            // successCallback shows a snackbar tinted with the created color; completedCallback is
            // the error path, reads response.getErrorMsg() and tints the snackbar red; both
            // dismiss the dialog.
            UserService.updateUser(ProfileActivity.this, name, lastName, phone, id, new UserCallback() {
                @Override
                public void successCallback() {
                    Snackbar.make(container, R.string.user_info_updated, Snackbar.LENGTH_LONG)
                            .setBackgroundTint(ContextCompat.getColor(ProfileActivity.this, R.color.created))
                            .show();
                    mProgressDialog.dismiss();
                }

                @Override
                public void completedCallback(ErrorResponse response) {
                    Snackbar.make(container, response.getErrorMsg(), Snackbar.LENGTH_LONG)
                            .setBackgroundTint(ContextCompat.getColor(ProfileActivity.this, R.color.red))
                            .show();
                    mProgressDialog.dismiss();
                }
            });
        }
    }
}
