/*
 * Robolectric tests of the splash screen. The first launches it and checks its version label, then
 * expects the home screen, waits for the feeds, points of interest and alarm types to load, and
 * checks counts taken from that data. The second clicks the logo and checks the browser intent
 * that results.
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.RssParser;
import es.lannerio.appvisadorcity.ui.activities.HomeActivity;
import es.lannerio.appvisadorcity.ui.activities.InitialActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    @Test
    public void splashLoadsTheDataAndOpensHome() {
        InitialActivity splash = phone.launch(InitialActivity.class, new Intent(RuntimeEnvironment.getApplication(), InitialActivity.class));
        assertEquals("1.0.6(9)", ((TextView) splash.findViewById(R.id.txtVersion)).getText().toString());

        next(HomeActivity.class);
        // Each wait passes once its lists are non-null, so the counts below are read only after
        // all three loads have finished.
        waitFor(() -> RssParser.getInstance().getNewsItems() != null && RssParser.getInstance().getCalendarItems() != null, "the feeds");
        waitFor(() -> DataManager.getInstance().getCategories() != null && DataManager.getInstance().getPois() != null, "the POIs");
        waitFor(() -> DataManager.getInstance().getAlarmTypes() != null, "the alarm types");
        assertEquals(5, DataManager.getInstance().getTypes().getData().size());
        assertEquals(3, DataManager.getInstance().getUnreadNotifications());
    }

    @Test
    public void logoOpensTheDeveloperSite() {
        Activity splash = phone.launch(InitialActivity.class, new Intent(RuntimeEnvironment.getApplication(), InitialActivity.class));
        splash.findViewById(R.id.imageButton).performClick();
        // The started intent is taken from the application's shadow rather than run, so only its
        // action and URI are checked.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://developer.example/", browser.getDataString());
    }
}
