/*
 * Lists the notifications held by DataManager, and shows a message instead when there are none.
 * The list is rebuilt on every resume and whenever NotificationService sends its setup broadcast.
 * Each resume also asks for fresh notifications. Tapping a row opens NotificationDetailActivity
 * with that notification's id and HTML content.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Notification;
import es.lannerio.appvisadorcity.services.NotificationService;
import es.lannerio.appvisadorcity.ui.adapters.NotificationListAdapter;

public class NotificationActivity extends AppCompatActivity {
    private ListView mListView = null;
    private TextView mMessage = null;

    private NotificationListAdapter notificationListAdapter = null;

    /**
     * Passes two extras, "id" and "contentHtml", read from the tapped Notification.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(NotificationActivity.this, NotificationDetailActivity.class);
            Bundle bundle = new Bundle(2);
            Notification notification = (Notification) notificationListAdapter.getItem(position);
            bundle.putString("id", notification.getId());
            bundle.putString("contentHtml", notification.getContentHtml());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    /**
     * Rebuilds the list whenever NotificationService.BROADCAST_SETUP_NOTIFICATIONS_ADAPTER arrives
     * while the activity exists.
     */
    private final BroadcastReceiver mSetupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupAdapter();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mListView = findViewById(R.id.listview);
        mMessage = findViewById(R.id.txtNotifications);

        mListView.setOnItemClickListener(itemClickListener);

        // Registered here and unregistered in onDestroy, so the list can also be refreshed while
        // the activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSetupReceiver, new IntentFilter(NotificationService.BROADCAST_SETUP_NOTIFICATIONS_ADAPTER));

        setTitle(R.string.title_notifications);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the cached notifications at once, then requests a refresh; the receiver redraws
        // the list when the setup broadcast comes.
        setupAdapter();
        NotificationService.retrieveNotifications(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSetupReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Up finishes the screen, and the item is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new adapter from DataManager's current list on every call. The list adapter is
     * cleared and the message hidden first, so the list and the message are never both shown. When
     * the count is 0, only the message is visible.
     */
    private void setupAdapter() {
        mListView.setAdapter(null);
        mMessage.setVisibility(View.GONE);
        notificationListAdapter = new NotificationListAdapter(DataManager.getInstance().getNotifications(), this);
        if (notificationListAdapter.getCount() > 0) {
            mListView.setAdapter(notificationListAdapter);
        } else {
            mMessage.setVisibility(View.VISIBLE);
        }
    }
}
