/*
 * Checks the security section as reached from home grid position 10: its info screen, its citizen
 * request and its menu. Guests log in or register from the info screen's call to action. A
 * logged-in user applies only once the profile holds a location, and a registration the user
 * leaves while its request is pending must not close the screen. The menu test opens each row's
 * target with the rows enabled, and checks that all rows are disabled when the menu is launched
 * without the "enabled" extra.
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.managers.NetworkManager;
import es.lannerio.appvisadorcity.models.Location;
import es.lannerio.appvisadorcity.ui.activities.ContainerActivity;
import es.lannerio.appvisadorcity.ui.activities.HomeActivity;
import es.lannerio.appvisadorcity.ui.activities.SecurityCitizenAlertListActivity;
import es.lannerio.appvisadorcity.ui.activities.SecurityInfoActivity;
import es.lannerio.appvisadorcity.ui.activities.SecurityListActivity;
import es.lannerio.appvisadorcity.ui.activities.SilentAlarmListActivity;
import es.lannerio.appvisadorcity.ui.activities.WebActivity;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SecurityTest extends AppTestBase {

    @Test
    public void guestJoinsFromHomeAndThenOpensTheSecurityMenu() {
        // The account exists on the server, but the stored user is deleted, so home starts as a
        // guest.
        String email = registerUser();
        DataManager.getInstance().deleteUser(RuntimeEnvironment.getApplication());
        HomeActivity home = startHome();
        GridView grid = home.findViewById(R.id.gridView);
        // Grid position 10 is the item this class uses to reach the security info screen.
        grid.performItemClick(null, 10, 10);
        click(next(SecurityInfoActivity.class), R.id.btnSecurityInfoCTA);
        Activity login = next(ContainerActivity.class);
        ((TextView) login.findViewById(R.id.editEmail)).setText(email);
        ((TextView) login.findViewById(R.id.editPasword)).setText("secret1");
        click(login, R.id.btnLogin);
        // After a successful login, the login screen finishes and the info screen opens again with
        // the request flag set and its feedback shown.
        Activity applied = next(SecurityInfoActivity.class);
        assertTrue(login.isFinishing());
        assertTrue(DataManager.hasRequestedCitizenship(applied));
        assertFeedback(applied);

        // the server made the user a citizen: the next tap logs in by itself and opens the menu
        grid.performItemClick(null, 10, 10);
        next(ContainerActivity.class);
        // The pickup row is enabled only in a menu opened for a citizen.
        assertTrue(next(SecurityListActivity.class).findViewById(R.id.layoutSecurityPickUp).isEnabled());
    }

    @Test
    public void registrationAsACitizenLeftWhileItAppliesEndsQuietly() {
        HomeActivity home = startHome();
        ((GridView) home.findViewById(R.id.gridView)).performItemClick(null, 10, 10);
        click(next(SecurityInfoActivity.class), R.id.btnSecurityInfoCTA);
        ContainerActivity login = next(ContainerActivity.class);
        click(login, R.id.btnRegister);
        View form = login.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // A random email makes each run register a new account.
        String[] fields = {"Anna", "Puig", "600000000", "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.org", "12345678Z", "secret1"};
        int[] ids = {R.id.editRegisterName, R.id.editRegisterSurname1, R.id.editRegisterPhone, R.id.editRegisterEmail, R.id.editRegisterId, R.id.editRegisterPassword};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) form.findViewById(ids[i])).setText(fields[i]);
        }
        ((CheckBox) form.findViewById(R.id.checkBox)).setChecked(true);

        // the user goes back while the membership request is on its way
        Context app = RuntimeEnvironment.getApplication();
        RequestQueue queue = NetworkManager.getInstance(app).getRequestQueue(app);
        AtomicBoolean answered = new AtomicBoolean();
        // The listener acts on the shared request queue. When the /apply request is queued, it
        // pops the registration form right away to mimic the user leaving.
        RequestQueue.RequestEventListener back = (request, event) -> {
            if (request.getUrl().endsWith("/apply") && event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                login.getSupportFragmentManager().popBackStackImmediate();
            }
            // compareAndSet from false latches answered to true once /apply has finished, and it
            // never turns back to false.
            answered.compareAndSet(false, request.getUrl().endsWith("/apply") && event == RequestQueue.RequestEvent.REQUEST_FINISHED);
        };
        queue.addRequestEventListener(back);
        form.findViewById(R.id.btnRegister).performClick();
        waitFor(answered::get, "the membership answer");
        // Removed so later requests on the shared queue no longer trigger it.
        queue.removeRequestEventListener(back);
        phone.idle(100);
        // The answer arriving after the user has left must not finish the container.
        assertFalse(login.isFinishing());
    }

    @Test
    public void loggedInUserAppliesOnlyWithASavedLocation() {
        // The newly registered user has no saved location yet.
        registerUser();
        Activity info = phone.launch(SecurityInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), SecurityInfoActivity.class));
        click(info, R.id.btnSecurityInfoCTA);
        // After a full second with no started activity and no request flag, the first tap has done
        // nothing.
        phone.idle(1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertFalse(DataManager.hasRequestedCitizenship(info));

        // A single empty Location is enough for the request to go through.
        DataManager.getInstance().getCurrentUser().setLocations(Collections.singletonList(new Location()));
        click(info, R.id.btnSecurityInfoCTA);
        assertFeedback(next(SecurityInfoActivity.class));
        assertTrue(DataManager.hasRequestedCitizenship(info));
    }

    @Test
    public void menuRowsOpenTheirScreensOnlyWhenEnabled() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecurityListActivity.class);
        // Launched with "enabled" true; the plain intent is reused later for the disabled case.
        Activity menu = phone.launch(SecurityListActivity.class, new Intent(intent).putExtra("enabled", true));
        click(menu, R.id.layoutSecurityCitizenAlert);
        assertEquals(SecurityCitizenAlertListActivity.class.getName(), started().getComponent().getClassName());
        click(menu, R.id.layoutSecuritySilentAlert);
        assertEquals(SilentAlarmListActivity.class.getName(), started().getComponent().getClassName());
        click(menu, R.id.layoutSecurityPickUp);
        Intent web = started();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The pickup row opens the web screen with the forms address in its "url" extra.
        assertEquals("https://forms.example/pickup", web.getStringExtra("url"));

        click(menu, R.id.layoutSecurityEmergencies);
        // In the emergencies dialog, the positive button dials 112 and the negative button opens
        // the emergencies app link.
        emergencyButton(AlertDialog.BUTTON_POSITIVE);
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());
        click(menu, R.id.layoutSecurityEmergencies);
        emergencyButton(AlertDialog.BUTTON_NEGATIVE);
        Intent app = started();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("https://emergencies.example/app", app.getDataString());

        // Without the "enabled" extra, every row is disabled and the silent alert chevron is
        // hidden.
        Activity disabled = phone.launch(SecurityListActivity.class, intent);
        for (int row : new int[]{R.id.layoutSecurityCitizenAlert, R.id.layoutSecurityEmergencies, R.id.layoutSecuritySilentAlert, R.id.layoutSecurityPickUp}) {
            assertFalse(disabled.findViewById(row).isEnabled());
        }
        assertEquals(View.INVISIBLE, disabled.findViewById(R.id.imgChevronSecuritySilentAlert).getVisibility());
    }

    private void assertFeedback(Activity activity) {
        // Waits until the snackbar view exists, because the request's answer arrives
        // asynchronously.
        waitFor(() -> activity.findViewById(R.id.snackbar_text) != null, "the feedback");
        assertEquals(activity.getString(R.string.citizen_security_request), ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    }

    private Intent started() {
        // Each call takes the next started intent off the queue, so the calls must match the order
        // of the clicks.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void emergencyButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        phone.idle(100);
    }
}
