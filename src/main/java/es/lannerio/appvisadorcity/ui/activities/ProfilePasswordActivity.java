/*
 * Changes the user's password. Three fields are checked locally, then UserService.changePassword
 * is called with the current and new values under a non-cancelable progress dialog, which is
 * passed to the service. A reply with no error message clears all three fields and shows a success
 * toast; a reply with an error message shows that message and keeps what was typed.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.services.UserService;

public class ProfilePasswordActivity extends AppCompatActivity {

    /**
     * Inclusive bounds on the trimmed new password: lengths from 6 to 12 pass, so 5 and 13 are
     * rejected.
     */
    private static final int MIN_PASSWORD = 6;
    private static final int MAX_PASSWORD = 12;
    private EditText mPasswordCurrent;
    private EditText mPasswordNew;
    private EditText mPasswordRepeat;
    private ProgressDialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_passwords);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mPasswordCurrent = findViewById(R.id.editPasswordCurrent);
        mPasswordNew = findViewById(R.id.editPasswordNew);
        mPasswordRepeat = findViewById(R.id.editPasswordRepeat);

        final Button btnUpdatePassword = findViewById(R.id.btnUpdatePassword);
        btnUpdatePassword.setOnClickListener(view -> changePassword());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ProfilePasswordActivity.class);
        context.startActivity(intent);
    }

    private void changePassword() {
        // Values are trimmed, so leading and trailing spaces are neither checked nor sent.
        final String passwordCurrent = mPasswordCurrent.getText().toString().trim();
        final String passwordNew = mPasswordNew.getText().toString().trim();
        final String passwordRepeat = mPasswordRepeat.getText().toString().trim();

        String error = null;

        // Checks run in this order and only the first failure is shown. New "abc" with repeat
        // "abd" reports password_less, not a mismatch, because length is tested first. An empty
        // repeat reuses the password_new_empty message. Only the new password's length is checked;
        // the repeat must simply equal it.
        if (passwordCurrent.isEmpty()) {
            error = getString(R.string.password_current_empty);
        } else if (passwordNew.isEmpty()) {
            error = getString(R.string.password_new_empty);
        } else if (passwordRepeat.isEmpty()) {
            error = getString(R.string.password_new_empty);
        } else if (passwordNew.length() < MIN_PASSWORD) {
            error = getString(R.string.password_less);
        } else if (passwordNew.length() > MAX_PASSWORD) {
            error = getString(R.string.password_more);
        } else if (!passwordNew.equals(passwordRepeat)) {
            error = getString(R.string.password_not_equal);
        }

        if (error != null) {
            Toast.makeText(ProfilePasswordActivity.this, error, Toast.LENGTH_LONG).show();
        } else {
            mProgressDialog = ProgressDialog.show(ProfilePasswordActivity.this, null, getResources().getString(R.string.loading), true, false);
            // A non-null error message shows a toast and keeps the fields; a null response or a
            // null message counts as success.
            UserService.changePassword(ProfilePasswordActivity.this, mProgressDialog, passwordCurrent, passwordNew, response -> {
                if (response != null && response.getErrorMsg() != null) {
                    Toast.makeText(ProfilePasswordActivity.this, response.getErrorMsg(), Toast.LENGTH_LONG).show();
                } else {
                    mPasswordCurrent.setText("");
                    mPasswordNew.setText("");
                    mPasswordRepeat.setText("");
                    Toast.makeText(ProfilePasswordActivity.this, R.string.password_change_success, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
