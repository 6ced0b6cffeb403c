/*
 * Splash screen that loads the user, the RSS feeds, notifications, alarm types, POIs, stored and
 * remote complaint types, and registers the push ID. When the home request answers, it waits two
 * seconds and then opens HomeActivity if the home has at least one button, or
 * BottomNavigationActivity otherwise. In either case it then finishes itself.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.managers.POIsManager;
import es.lannerio.appvisadorcity.managers.PushNotificationManager;
import es.lannerio.appvisadorcity.managers.SilentAlarmManager;
import es.lannerio.appvisadorcity.models.RssParser;
import es.lannerio.appvisadorcity.services.ComplaintService;
import es.lannerio.appvisadorcity.services.HomeService;
import es.lannerio.appvisadorcity.services.NotificationService;

public class InitialActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_initial);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        DataManager.getInstance().retrieveUser(this);

        RssParser.getInstance().retrieveRss(this);

        // Opens an outside web page and cancels the pending home request.
        findViewById(R.id.imageButton).setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/"));
            startActivity(browserIntent);
            HomeService.cancelRequest(this);
        });


        TextView version = findViewById(R.id.txtVersion);
        String versionName = "1.0.6";
        int versionCode = 9;
        version.setText(String.format("%s(%s)", versionName, versionCode));

        DataManager.getInstance().storeFirstTimeLaunch(this);
        DataManager.getInstance().retrieveReadNotifications(this);
        NotificationService.retrieveNotifications(this);
        SilentAlarmManager.getSilentAlarmTypes(this);
        POIsManager.getPOIs(this);
        // The 2000 ms delay starts only after the callback. A null home, null data or an empty
        // data list all lead to BottomNavigationActivity. finish removes the splash from the back
        // stack.
        HomeService.getHome(this, home -> new Handler().postDelayed(() -> {
            if (home != null && home.getData() != null && home.getData().size() > 0) {
                HomeActivity.start(this, home);
            } else {
                BottomNavigationActivity.start(this);
            }
            finish();
        }, 2000));

        // The stored types are loaded first. The remote complaint types replace them and are saved
        // again only when the returned list is not empty.
        DataManager.getInstance().retrieveTypes(this);
        ComplaintService.getComplaintTypes(this, complaintTypes -> {
            if (complaintTypes != null && complaintTypes.getData() != null && complaintTypes.getData().size() > 0) {
                DataManager.getInstance().setTypes(complaintTypes);
                DataManager.storeTypes(this);
            }
        });

        PushNotificationManager.sendPushNotificationID(this);
    }

    /**
     * Together, these flags start a new task with InitialActivity as its only activity, clearing
     * any earlier screens.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
