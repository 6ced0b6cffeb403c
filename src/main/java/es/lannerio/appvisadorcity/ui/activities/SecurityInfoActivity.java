/*
 * Explains how to join the neighbourhood security scheme and, for a logged-in user with at least
 * one location, sends a join request through CitizenAlertService.apply. A user who is not logged
 * in is sent to sign-in, and the button does nothing for a logged-in user with no locations. When
 * the request succeeds, DataManager.requestCitizenship records it, the screen restarts itself with
 * the feedback flag set, and a snackbar confirms the request. onResume shows the same snackbar
 * whenever the launching intent carries that flag as true.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.services.CitizenAlertService;
import es.lannerio.appvisadorcity.utils.PCTUtils;

public class SecurityInfoActivity extends AppCompatActivity {

    /**
     * Extra key for the boolean feedback flag, written in start and read in onResume.
     */
    private static final String ARG_REQUEST_ACCESS_FEEDBACK = "cat.llinarsdelvalles.app.REQUEST_ACCESS_FEEDBACK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_info);
        setTitle("Veïns de Vilaexemple");

        final TextView txtTitle = findViewById(R.id.txtSecurityInfoTitle);
        final TextView txtInfo = findViewById(R.id.txtSecurityInfo);
        final TextView txtStep1 = findViewById(R.id.txtSecurityInfoStep1);
        final TextView txtStep2 = findViewById(R.id.txtSecurityInfoStep2);
        final TextView txtStep3 = findViewById(R.id.txtSecurityInfoStep3);

        findViewById(R.id.btnSecurityInfoCTA).setOnClickListener(view -> {
            // The location count is checked only for a logged-in user, because the current user is
            // read only on that branch.
            if(DataManager.getInstance().isUserLogged()) {
                if (DataManager.getInstance().getCurrentUser().getNumberOfLocations() > 0) {
                    sendCitizenshipRequest();
                }
            } else {
                ContainerActivity.startSignIn(SecurityInfoActivity.this, true);
            }
        });

        // Each string resource fills its format placeholders from the arguments given after it.
        txtTitle.setText(getString(R.string.security_info_title, "Vilaexemple"));
        txtInfo.setText(getString(R.string.security_info_subtitle, "Vilaexemple"));
        txtStep1.setText(getString(R.string.security_info_step1, "Carrer de l'Exemple, 1", "Dilluns, dimecres i divendres de 9:00 h a 14:00 h. Dimarts i dijous de 16:00 h a 20:00 h."));
        txtStep2.setText(getString(R.string.security_info_step2));
        txtStep3.setText(getString(R.string.security_info_step3));

        final ImageView imgMap = findViewById(R.id.imageView7);
        // Recolours the location drawable to black and shows the resulting bitmap.
        final Bitmap imgBitmap = PCTUtils.setColor(this, R.drawable.img_location, android.R.color.black);
        imgMap.setImageBitmap(imgBitmap);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final Bundle extras = getIntent().getExtras();
        // Because getBoolean defaults to false, the snackbar appears only when the flag is present
        // and true; with no extras bundle it is skipped.
        if (extras != null && (extras.containsKey(ARG_REQUEST_ACCESS_FEEDBACK) || DataManager.hasRequestedCitizenship(this))) {
            if (extras.getBoolean(ARG_REQUEST_ACCESS_FEEDBACK, false)) {
                showFeedback();
            }
        }
    }

    public static void start(Context context, boolean requestFeedback) {
        final Intent starter = new Intent(context, SecurityInfoActivity.class);
        if (requestFeedback) {
            // CLEAR_TOP removes the activities above an existing instance, so the restart after a
            // successful request does not pile up copies of this screen.
            starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // The flag is written even when false, so a later launch without feedback overrides an
        // earlier one.
        starter.putExtra(ARG_REQUEST_ACCESS_FEEDBACK, requestFeedback);
        context.startActivity(starter);
    }

    private void sendCitizenshipRequest() {
        // A null error means the request succeeded.
        CitizenAlertService.apply(this, DataManager.getInstance().getCurrentUser().getUserId(), error -> {
            if (error == null) {
                DataManager.requestCitizenship(this);
                SecurityInfoActivity.start(SecurityInfoActivity.this, true);
                // The snackbar is shown on this instance as well as from the restarted instance's
                // onResume.
                showFeedback();
            } else {
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.attention)
                        .setMessage(R.string.citizen_security_request_error)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
            }
        });
    }

    private void showFeedback() {
        // The snackbar is anchored to the view with id container in this layout and uses the
        // created colour as its background.
        Snackbar.make(findViewById(R.id.container), R.string.citizen_security_request, Snackbar.LENGTH_LONG)
                .setBackgroundTint(ContextCompat.getColor(this, R.color.created))
                .show();
    }
}
