package es.lannerio.appvisadorcity.ui.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.services.NotificationService;
import es.lannerio.appvisadorcity.utils.PCTUtils;

/**
 * Shows a notice's HTML content (extras "id" and "contentHtml") and marks it read: locally, and on
 * the server when logged in.
 */
public class NotificationDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);
        setTitle(R.string.title_notifications);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView txtContent = findViewById(R.id.txtContent);
        txtContent.setText(PCTUtils.getHtml(getIntent().getStringExtra("contentHtml")));
        txtContent.setMovementMethod(LinkMovementMethod.getInstance());

        String id = getIntent().getStringExtra("id");
        DataManager.getInstance().readNotification(this, id);
        NotificationService.readNotification(this, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
