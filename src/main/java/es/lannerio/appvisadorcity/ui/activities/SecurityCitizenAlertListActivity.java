/*
 * Shows a pull-to-refresh list of citizen alerts fetched through CitizenAlertService, plus a
 * button that opens the creation screen and a row tap that opens an alert's detail screen.
 * getCitizenAlerts runs on every onResume and on each swipe. It hides the error text and shows the
 * spinner, and its callback then replaces the shared alerts field and either binds a new adapter
 * or clears the list and shows an empty-list message. The item click handler reads the same alerts
 * field, so tapped positions match the list that was last bound.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import es.lannerio.appvisadorcity.CitizenAlertGetCallback;
import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.models.PCTCitizenAlert;
import es.lannerio.appvisadorcity.models.PCTCitizenAlertError;
import es.lannerio.appvisadorcity.models.PCTCitizenAlerts;
import es.lannerio.appvisadorcity.services.CitizenAlertService;
import es.lannerio.appvisadorcity.ui.adapters.CitizenAlertListAdapter;
import es.lannerio.appvisadorcity.utils.PCTUtils;

public class SecurityCitizenAlertListActivity extends AppCompatActivity {

    private TextView txtError = null;
    private ListView mListView = null;
    /**
     * Last result from the service, read by the item click listener; every completed fetch
     * overwrites it, even with null or an empty list, while an error leaves it as it was.
     */
    private PCTCitizenAlerts alerts = null;
    private SwipeRefreshLayout mSwipeRefreshLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_citizen_alert_list);
        setTitle(R.string.security_title_citizen_alert);

        txtError = findViewById(R.id.txtError);
        mListView = findViewById(R.id.listViewCitizenAlert);

        mSwipeRefreshLayout = findViewById(R.id.swipeLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        // A swipe runs the same fetch as onResume, and only the two callbacks turn the spinner off
        // again.
        mSwipeRefreshLayout.setOnRefreshListener(this::getCitizenAlerts);

        // Position i indexes alerts directly, which lines up because the adapter is only ever
        // built from this same object; with a null or empty list the tap does nothing.
        mListView.setOnItemClickListener((AdapterView<?> parent, View view, int i, long l) -> {
            if (alerts != null && alerts.getAlerts() != null && alerts.getAlerts().size() > 0) {
                PCTCitizenAlert alert = alerts.getAlerts().get(i);
                // The alert travels to the detail screen as a Gson JSON string in the intent
                // rather than as an object.
                SecurityCitizenAlertDetailActivity.start(SecurityCitizenAlertListActivity.this, new Gson().toJson(alert));
            }
        });

        Button btnNewAlert = findViewById(R.id.btnAddAlert);
        // White label text is applied only when the main colour is not light, so the label
        // contrasts with a dark button.
        if (!PCTUtils.isLight(R.color.colorMain)) {
            btnNewAlert.setTextColor(getResources().getColor(android.R.color.white));
        }
        btnNewAlert.setOnClickListener(v -> SecurityCitizenAlertNewActivity.start(SecurityCitizenAlertListActivity.this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate reloads the list each time the screen comes back
        // to the front, for example after the creation screen closes.
        getCitizenAlerts();
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, SecurityCitizenAlertListActivity.class);
        context.startActivity(starter);
    }

    public void getCitizenAlerts() {
        // Hiding the error first stops a message from an earlier fetch from staying visible during
        // the reload.
        txtError.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(true);

        CitizenAlertService.get(SecurityCitizenAlertListActivity.this, new CitizenAlertGetCallback() {
            @Override
            public void completedCallback(PCTCitizenAlerts newAlerts) {
                alerts = newAlerts;
                if (alerts != null && alerts.getAlerts() != null && alerts.getAlerts().size() > 0) {
                    CitizenAlertListAdapter adapter = new CitizenAlertListAdapter(SecurityCitizenAlertListActivity.this, alerts);
                    mListView.setAdapter(adapter);
                } else {
                    // Clearing the adapter removes rows from an earlier non-empty result so they
                    // do not show beside the empty-list message.
                    mListView.setAdapter(null);
                    txtError.setText(R.string.citizen_alert_list_empty);
                    txtError.setVisibility(View.VISIBLE);
                }
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void errorCallback(PCTCitizenAlertError e) {
                txtError.setText(R.string.citizen_alert_list_error);
                txtError.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
