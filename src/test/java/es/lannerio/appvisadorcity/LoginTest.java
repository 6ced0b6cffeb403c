/*
 * Reaches the login and registration forms as a guest by tapping the complaints mailbox on the
 * home grid. That tap opens a ContainerActivity whose container fragment the tests inspect. Each
 * form check presses a button and waits for the matching toast, then fixes one field at a time
 * until the server accepts. After login, a fresh process shows that the stored user logs in
 * without input. Registration ends with a random email so it cannot clash with an existing
 * account.
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.User;
import es.lannerio.appvisadorcity.ui.activities.ContainerActivity;
import es.lannerio.appvisadorcity.ui.activities.WebActivity;
import es.lannerio.appvisadorcity.ui.fragments.ComplaintFragment;
import es.lannerio.appvisadorcity.ui.fragments.LoginFragment;
import es.lannerio.appvisadorcity.ui.fragments.RegisterFragment;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {

    private static final int BUSTIA = 3; // the complaints mailbox button's place in stubs/home.json

    /**
     * Set by openMailbox and read by shown and pressAndWait, so those work only after openMailbox
     * has run.
     */
    private ContainerActivity screen;

    private View openMailbox() {
        ((GridView) startHome().findViewById(R.id.gridView)).performItemClick(null, BUSTIA, 0);
        screen = next(ContainerActivity.class);
        // The fragment's root view serves as the form whose fields the tests fill.
        return shown().getView();
    }

    private Fragment shown() {
        // Looks the container up on every call, so once login replaces the fragment this returns
        // the new one.
        return screen.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    private void pressAndWait(View form, int button, int message) {
        form.findViewById(button).performClick();
        // Some checks end only after the server answers, so this waits until the last toast
        // matches; the message also labels a timeout.
        waitFor(() -> screen.getString(message).equals(lastToast()), screen.getString(message));
    }

    @Test
    public void logsInAfterTheChecksThenByItselfWithTheStoredUser() throws Exception {
        View form = openMailbox();
        assertTrue(shown() instanceof LoginFragment);
        // Each press fails one check in turn: empty email, malformed email, empty password, then a
        // password the server rejects.
        pressAndWait(form, R.id.btnLogin, R.string.email_empty);
        type(form, R.id.editEmail, "veina");
        pressAndWait(form, R.id.btnLogin, R.string.email_wrong);
        type(form, R.id.editEmail, "veina@city-api.example");
        pressAndWait(form, R.id.btnLogin, R.string.password_empty);
        type(form, R.id.editPasword, "Veina");
        pressAndWait(form, R.id.btnLogin, R.string.nonexistant_user);
        assertFalse(DataManager.getInstance().isUserLogged());

        // The forgotten password button opens its page in the app's web view.
        form.findViewById(R.id.btnForget).performClick();
        assertEquals("http://citycouncil.example/recordar", next(WebActivity.class).getIntent().getStringExtra("url"));

        type(form, R.id.editPasword, "Veina1234");
        form.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> shown() instanceof ComplaintFragment, "the complaint screen");
        // The logged-in user comes back with one saved location.
        assertEquals(1, DataManager.getInstance().getCurrentUser().getLocations().size());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // its permission request

        newProcess(); // a new launch: the stored user logs in by itself
        openMailbox();
        waitFor(() -> shown() instanceof ComplaintFragment, "the automatic login");
    }

    @Test
    public void registersAfterTheChecksAndLogsIn() {
        // The register button on the login form swaps in RegisterFragment; the idle lets that
        // change take effect.
        openMailbox().findViewById(R.id.btnRegister).performClick();
        phone.idle(100);
        assertTrue(shown() instanceof RegisterFragment);
        View form = shown().getView();
        assertEquals(View.VISIBLE, form.findViewById(R.id.editRegisterId).getVisibility());
        pressAndWait(form, R.id.btnRegister, R.string.name_empty);
        type(form, R.id.editRegisterName, "Anna");
        type(form, R.id.editRegisterSurname1, "Puig");
        type(form, R.id.editRegisterPhone, "600000000");
        type(form, R.id.editRegisterEmail, "veina@city-api.example");
        type(form, R.id.editRegisterId, "12345678A");
        // 12345678A is refused, while 12345678z is accepted and stored as 12345678Z, so the check
        // ignores case and the value is uppercased.
        pressAndWait(form, R.id.btnRegister, R.string.dni_invalid);
        type(form, R.id.editRegisterId, "12345678z");
        pressAndWait(form, R.id.btnRegister, R.string.accept_conditions);
        ((CheckBox) form.findViewById(R.id.checkBox)).setChecked(true);
        pressAndWait(form, R.id.btnRegister, R.string.password_empty);

        EditText password = form.findViewById(R.id.editRegisterPassword);
        password.setText("secret1");
        // The eye button toggles between plain text, with no transformation, and masked text.
        form.findViewById(R.id.imageButtonPassword).performClick();
        assertNull(password.getTransformationMethod());
        form.findViewById(R.id.imageButtonPassword).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        form.findViewById(R.id.btnConditions).performClick();
        assertEquals("https://www.town.example/altres-continguts/proteccio-de-dades/",
                next(WebActivity.class).getIntent().getStringExtra("url"));

        // This first attempt uses the email the login tests sign in with, so the server refuses
        // the registration.
        pressAndWait(form, R.id.btnRegister, R.string.error_user_register);
        assertFalse(DataManager.getInstance().isUserLogged());
        // Eight characters of a random UUID make the address unique for each run.
        String email = "new" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        type(form, R.id.editRegisterEmail, email);
        form.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> shown() instanceof ComplaintFragment, "the complaint screen");
        User user = DataManager.getInstance().getCurrentUser();
        assertEquals(email, user.getEmail());
        assertEquals("12345678Z", user.getNif());
        assertTrue(DataManager.getInstance().isUserLogged());
    }
}
