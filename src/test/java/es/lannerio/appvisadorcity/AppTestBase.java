package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.RssParser;
import es.lannerio.appvisadorcity.services.UserService;
import es.lannerio.appvisadorcity.ui.activities.HomeActivity;
import es.lannerio.appvisadorcity.ui.activities.InitialActivity;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as its user does, from the launcher, against the stand-in server (stubs/server.py), with
 * the phone's part of src/start (Phone). Each test begins with the app's process-wide state cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final long WAIT = 15000;
    protected Phone phone;

    @Before
    public void newProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[]{DataManager.class, RssParser.class, LocalBroadcastManager.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        phone = new Phone();
    }

    /** Starts the app from its launcher and waits for the screen that the splash opens. */
    protected Activity startApp() {
        phone.launch(InitialActivity.class, new Intent(RuntimeEnvironment.getApplication(), InitialActivity.class));
        Activity next = phone.next(WAIT);
        assertNotNull("the splash opened no screen", next);
        return next;
    }

    protected HomeActivity startHome() {
        return (HomeActivity) startApp();
    }

    /** Runs the phone until the app opens its next screen, which must be of the given class. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> screen) {
        Activity next = phone.next(WAIT);
        assertNotNull("no screen opened, expected " + screen.getSimpleName(), next);
        assertTrue("opened " + next.getClass().getSimpleName() + ", expected " + screen.getSimpleName(), screen.isInstance(next));
        return (T) next;
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        assertTrue(view.performClick());
        phone.idle(100);
    }

    protected void waitFor(java.util.function.BooleanSupplier condition, String what) {
        assertTrue("timed out waiting for " + what, phone.waitFor(condition, WAIT));
    }

    protected String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Registers a new user on the server through the app's service, which also logs it in. */
    protected String registerUser() {
        String email = "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", "secret1");
        params.put("name", "Anna");
        params.put("last_name", "Puig");
        params.put("phone", "600000000");
        params.put("since_time", "0");
        AtomicBoolean done = new AtomicBoolean();
        UserService.register(RuntimeEnvironment.getApplication(), null, params, response -> done.set(response == null));
        waitFor(done::get, "the registration");
        return email;
    }
}
