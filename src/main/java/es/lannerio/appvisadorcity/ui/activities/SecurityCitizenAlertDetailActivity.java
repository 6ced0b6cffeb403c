/*
 * Shows a citizen alert that start passes as a JSON string. onCreate parses it with Gson into a
 * PCTCitizenAlert and fills the title, address and description as they come. It hides the image
 * view when the alert has no image URL, and otherwise has Picasso load the image into the view.
 * The Up arrow closes the screen.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.models.PCTCitizenAlert;

/**
 * A citizen alert, passed as JSON: title, address, description and its image when it has one.
 */
public class SecurityCitizenAlertDetailActivity extends AppCompatActivity {
    /**
     * start and onCreate must use this same key for the extra.
     */
    private static final String ARG_ALERT = "cat.llinarsdelvalles.app:CitizenAlert";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_citizen_alert_detail);
        setTitle(R.string.security_title_citizen_alert);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The extra must hold JSON for a PCTCitizenAlert, as produced by whoever calls start.
        PCTCitizenAlert alert = new Gson().fromJson(getIntent().getStringExtra(ARG_ALERT), PCTCitizenAlert.class);
        ((TextView) findViewById(R.id.txtTitle)).setText(alert.getTitle());
        ((TextView) findViewById(R.id.txtAddress)).setText(alert.getAddress());
        ((TextView) findViewById(R.id.txtDescription)).setText(alert.getDescription());

        ImageView imgDetail = findViewById(R.id.imgDetail);
        // A null or empty image URL hides the view; otherwise the image loads asynchronously after
        // the text is already shown.
        if (TextUtils.isEmpty(alert.getImage())) {
            imgDetail.setVisibility(View.GONE);
        } else {
            Picasso.get().load(alert.getImage()).into(imgDetail);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void start(Context context, String json) {
        Intent intent = new Intent(context, SecurityCitizenAlertDetailActivity.class);
        intent.putExtra(ARG_ALERT, json);
        context.startActivity(intent);
    }
}
