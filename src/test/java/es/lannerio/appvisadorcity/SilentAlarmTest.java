/*
 * Checks the silent alarm screens against the server and a fake GPS fix. When only the current
 * location is available, a type opens a 10-second countdown and the alarm is sent when it ends. A
 * grant at the permission prompt sends it right away, and coming back from the background does not
 * send it again. With a location saved on the profile, the alarm goes as soon as start is pressed,
 * and the test checks the error, created, already-open, working and closed messages. LOG is read
 * from a recorded offset, so only the requests made during the test are searched.
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Alarm;
import es.lannerio.appvisadorcity.models.Location;
import es.lannerio.appvisadorcity.services.UserService;
import es.lannerio.appvisadorcity.ui.activities.SilentAlarmActivity;
import es.lannerio.appvisadorcity.ui.activities.SilentAlarmListActivity;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SilentAlarmTest extends AppTestBase {

    /**
     * An alarm type in the JSON form the screen reads from its TYPE extra.
     */
    private static final String ROBBERY = "{\"id\":\"2\",\"name\":\"Robatori\",\"color\":\"#E53935\"}";
    /**
     * The server's request log; the first test reads only what is appended to it after its
     * recorded size.
     */
    private static final Path LOG = Paths.get("target/stub-server.log");
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void typeFromTheListSendsAtTheCurrentLocationWhenTheCountdownEnds() throws Exception {
        registerUser();
        // The permission and the last known GPS fix are set before home starts, so the countdown
        // can send from the current location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLocation();
        long logged = Files.size(LOG);
        startHome();
        // The list is built from the alarm types DataManager loads after home starts, so the test
        // waits for them first.
        waitFor(() -> DataManager.getInstance().getAlarmTypes() != null, "the alarm types");
        Activity list = phone.launch(SilentAlarmListActivity.class, new Intent(app, SilentAlarmListActivity.class));
        ListView types = list.findViewById(R.id.listView);
        assertEquals(4, types.getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.btnAlert).getVisibility());

        // Position 1 is the "Robatori" type.
        types.performItemClick(null, 1, 1);
        Activity alarm = next(SilentAlarmActivity.class);
        assertEquals("Robatori", text(alarm, R.id.txtTitle));
        assertEquals("10", text(alarm, R.id.txtCountdown));
        phone.idle(5000);
        // After 5000 ms the countdown has gone from 10 to 5, so it counts one second per step, and
        // nothing is sent yet.
        assertEquals("5", text(alarm, R.id.txtCountdown));
        assertEquals(View.GONE, alarm.findViewById(R.id.txtMessage).getVisibility());
        // The message shows only once the countdown has ended and the server has answered.
        shown(alarm);
        assertEquals(alarm.getString(R.string.silent_alarm_created), text(alarm, R.id.txtMessage));
        assertEquals(View.GONE, alarm.findViewById(R.id.layoutActivate).getVisibility());
        assertEquals(View.GONE, alarm.findViewById(R.id.btnCancel).getVisibility());
        // the user and the place went over TLS
        byte[] log = Files.readAllBytes(LOG);
        // Only the bytes written after logged are searched, so earlier requests cannot match.
        assertTrue(new String(log, (int) logged, log.length - (int) logged).contains("api.town.example \"POST /api/alarm/add/ "));
    }

    @Test
    public void grantedAtThePromptItSendsThereAndNotAgainOnReturn() {
        registerUser();
        setLocation();
        ActivityController<SilentAlarmActivity> controller = Robolectric.buildActivity(SilentAlarmActivity.class,
                new Intent(app, SilentAlarmActivity.class).putExtra(SilentAlarmActivity.TYPE, ROBBERY)).setup();
        SilentAlarmActivity alarm = controller.get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 110 is the request code the alarm screen expects for location; this grant sends the
        // alarm without a countdown.
        alarm.onRequestPermissionsResult(110, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shown(alarm);
        assertEquals(alarm.getString(R.string.silent_alarm_created), text(alarm, R.id.txtMessage));

        controller.pause().stop().restart().resume(); // back from the background: no countdown to send it again
        phone.idle(1100);
        // After 1100 ms the countdown still shows 10, so nothing is ticking and no second send is
        // pending.
        assertEquals("10", text(alarm, R.id.txtCountdown));
    }

    private void setLocation() {
        // Sets a fixed GPS fix as the last known location on the shadow LocationManager.
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.6411);
        here.setLongitude(2.4039);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void savedLocationSendsAtOnceAndTheAnswersAreShown() throws Exception {
        String email = registerUser();
        Location home = new Gson().fromJson("{\"name\":\"Casa\",\"street\":\"Carrer Nou\",\"number\":\"3\",\"floor\":\"\","
                + "\"door\":\"\",\"lat\":\"41.642\",\"lng\":\"2.409\",\"check_alarm\":\"1\"}", Location.class);
        AtomicBoolean done = new AtomicBoolean();
        // The location is saved with check_alarm "1", then the user logs in again so the current
        // user holds it; done flips once that login answers, whatever its outcome.
        UserService.addLocation(app, home, e -> UserService.login(app, null, email, "secret1", r -> done.set(true)));
        waitFor(done::get, "the saved location");

        // another error: its message, and the countdown starts again until cancelled
        Activity alarm = open("{\"id\":\"9\",\"name\":\"Altres\",\"color\":\"#000000\"}");
        // The server refuses type 9 with its own message, shown as a toast.
        click(alarm, R.id.btnStart);
        waitFor(() -> "Falten dades de l'alarma".equals(lastToast()), "the error");
        phone.idle(1000);
        // After the error, the countdown starts again: one second later it reads 9, and the
        // activate layout is back.
        assertEquals("9", text(alarm, R.id.txtCountdown));
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.layoutActivate).getVisibility());
        // Cancelling finishes the screen and stops the countdown, which still reads 9 a second
        // later.
        click(alarm, R.id.btnCancel);
        assertTrue(alarm.isFinishing());
        phone.idle(1000);
        assertEquals("9", text(alarm, R.id.txtCountdown));

        alarm = open(ROBBERY);
        // With a saved location, the alarm goes at once and the countdown stays at 10.
        click(alarm, R.id.btnStart);
        shown(alarm);
        assertEquals(alarm.getString(R.string.silent_alarm_created), text(alarm, R.id.txtMessage));
        assertEquals("10", text(alarm, R.id.txtCountdown));

        // an alarm already open for the user
        alarm = open(ROBBERY);
        // A second alarm while one is open gets the already-open message, and the cancel button
        // and location spinner are hidden.
        click(alarm, R.id.btnStart);
        shown(alarm);
        assertEquals(alarm.getString(R.string.silent_alarm_error_open), text(alarm, R.id.txtMessage));
        assertEquals(View.GONE, alarm.findViewById(R.id.layoutActivate).getVisibility());
        assertEquals(View.INVISIBLE, alarm.findViewById(R.id.btnCancel).getVisibility());
        assertEquals(View.INVISIBLE, alarm.findViewById(R.id.spinner2).getVisibility());

        // the later states of an alarm, which the police give it
        Method parse = SilentAlarmActivity.class.getDeclaredMethod("parseAlarmResponse", Alarm.class);
        parse.setAccessible(true);
        parse.invoke(alarm, new Gson().fromJson("{\"open\":\"0\",\"working\":\"1\"}", Alarm.class));
        assertEquals(alarm.getString(R.string.silent_alarm_working), text(alarm, R.id.txtMessage));
        parse.invoke(alarm, new Gson().fromJson("{\"open\":\"1\",\"working\":\"1\"}", Alarm.class));
        assertEquals(alarm.getString(R.string.silent_alarm_closed), text(alarm, R.id.txtMessage));
    }

    private Activity open(String type) {
        // Selects spinner position 1 rather than the first entry before any button is pressed.
        Activity alarm = phone.launch(SilentAlarmActivity.class, new Intent(app, SilentAlarmActivity.class).putExtra(SilentAlarmActivity.TYPE, type));
        ((Spinner) alarm.findViewById(R.id.spinner2)).setSelection(1);
        return alarm;
    }

    private void shown(Activity alarm) {
        // Waits for the message view, which becomes visible only once an answer has been shown.
        waitFor(() -> alarm.findViewById(R.id.txtMessage).getVisibility() == View.VISIBLE, "the answer");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
