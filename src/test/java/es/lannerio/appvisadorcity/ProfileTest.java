/*
 * Checks the profile screens against a user registered on the server. The first test reaches the
 * profile from the complaint menu, checks the stored fields, the NIF check, a trimmed name update,
 * and that logout removes both the in-memory and the stored user. The second test walks the
 * password screen's checks in the order they fire, then changes the password and proves it by
 * logging in with the old and new passwords. change turns the shown toast back into its string id,
 * so each case is a single equality.
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.services.UserService;
import es.lannerio.appvisadorcity.ui.activities.ContainerActivity;
import es.lannerio.appvisadorcity.ui.activities.HomeActivity;
import es.lannerio.appvisadorcity.ui.activities.InitialActivity;
import es.lannerio.appvisadorcity.ui.activities.ProfileActivity;
import es.lannerio.appvisadorcity.ui.activities.ProfilePasswordActivity;
import es.lannerio.appvisadorcity.ui.fragments.ComplaintFragment;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestBase {

    @Test
    public void profileFromTheComplaintMenuUpdatesAndLogsOut() {
        // Home is started before registerUser, so the home grid is already up when the complaint
        // button logs the stored user in.
        HomeActivity home = startHome();
        String email = registerUser();
        GridView grid = home.findViewById(R.id.gridView);
        grid.performItemClick(null, 3, 3); // "Bústia": logs the stored user in and shows the complaint
        ContainerActivity container = next(ContainerActivity.class);
        // The profile menu item is clicked only once the complaint fragment is shown, because the
        // test reaches the profile through that screen's menu.
        waitFor(() -> container.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ComplaintFragment, "the complaint");
        shadowOf(container).clickMenuItem(R.id.btnProfile);
        ProfileActivity profile = next(ProfileActivity.class);
        // These are the values registerUser is expected to have stored for the account.
        assertEquals(email, text(profile, R.id.editEmail));
        assertEquals("Anna", text(profile, R.id.editTextTextPersonName));
        assertEquals("Puig", text(profile, R.id.editTextTextPersonLastName));
        assertEquals("600000000", text(profile, R.id.editTextPhone));

        // The name is typed with surrounding spaces; the later wait expects "Núria" without them,
        // so the update trims the field.
        type(profile, R.id.editTextTextPersonName, " Núria ");
        click(profile, R.id.btnSend); // citizen alerts on: the empty NIF is refused
        assertEquals(profile.getString(R.string.dni_invalid), lastToast());
        // The refused send must leave the stored user untouched.
        assertEquals("Anna", DataManager.getInstance().getCurrentUser().getName());
        type(profile, R.id.editTextTextPersonID, "12345678Z");
        click(profile, R.id.btnSend);
        waitFor(() -> "Núria".equals(DataManager.getInstance().getCurrentUser().getName()), "the update");
        // Lets the snackbar be laid out before its text view is looked up.
        phone.idle(200);
        TextView snackbar = profile.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(profile.getString(R.string.user_info_updated), snackbar.getText().toString());
        assertEquals("12345678Z", DataManager.getInstance().getCurrentUser().getNif());

        // Logout must open InitialActivity and clear the current user; the retrieveUser call after
        // it shows that no stored copy is left to restore.
        click(profile, R.id.btnLogout);
        next(InitialActivity.class);
        assertNull(DataManager.getInstance().getCurrentUser());
        DataManager.getInstance().retrieveUser(profile);
        assertNull(DataManager.getInstance().getCurrentUser());
    }

    @Test
    public void passwordChecksThenTheServerChangesIt() {
        String email = registerUser();
        // Opened directly rather than through the menu; the user that registerUser leaves current
        // is the one whose password changes.
        click(phone.launch(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)), R.id.btnUpdatePassword);
        ProfilePasswordActivity screen = next(ProfilePasswordActivity.class);
        // The checks fire in this order: an empty current password first, then an empty new one,
        // where a repeat of " " also counts as empty.
        assertEquals(R.string.password_current_empty, change(screen, "", "", ""));
        assertEquals(R.string.password_new_empty, change(screen, "x", "", ""));
        assertEquals(R.string.password_new_empty, change(screen, "x", "abc", " "));
        // Trimmed, " abcde " has 5 characters and is refused as too short. "newpw1" has 6 and is
        // accepted, "abcdefghijklm" has 13 and is too long, and the 12-character pair reaches the
        // equality check, which is case-sensitive (l against L).
        assertEquals(R.string.password_less, change(screen, "x", " abcde ", "abcde"));
        assertEquals(R.string.password_more, change(screen, "x", "abcdefghijklm", "abcdefghijklm"));
        assertEquals(R.string.password_not_equal, change(screen, "x", "abcdefghijkl", "abcdefghijkL"));

        // A wrong current password passes the local checks and fails at the server, and the typed
        // new password is kept in its field.
        assertEquals(R.string.password_change_error, change(screen, "wrong1", "newpw1", "newpw1"));
        assertEquals("newpw1", text(screen, R.id.editPasswordNew));
        // On success the current-password field is cleared, and the current user holds the new
        // password.
        assertEquals(R.string.password_change_success, change(screen, "secret1", "newpw1", "newpw1"));
        assertEquals("", text(screen, R.id.editPasswordCurrent));
        assertEquals("newpw1", DataManager.getInstance().getCurrentUser().getPassword());
        // Proves the server itself changed the password: the old one is now refused and the new
        // one accepted.
        assertEquals("refused", login(email, "secret1"));
        assertEquals("ok", login(email, "newpw1"));
    }

    /** Types the three passwords, taps the button and gives the string id of the toast shown. */
    private int change(Activity screen, String current, String password, String repeat) {
        type(screen, R.id.editPasswordCurrent, current);
        type(screen, R.id.editPasswordNew, password);
        type(screen, R.id.editPasswordRepeat, repeat);
        // Clears earlier toasts, so the wait below ends only on the toast this click produces.
        ShadowToast.reset();
        click(screen, R.id.btnUpdatePassword);
        waitFor(() -> lastToast() != null, "a message");
        for (int id : new int[]{R.string.password_current_empty, R.string.password_new_empty, R.string.password_less,
                R.string.password_more, R.string.password_not_equal, R.string.password_change_error, R.string.password_change_success}) {
            if (screen.getString(id).equals(lastToast())) {
                return id;
            }
        }
        return 0;
    }

    /**
     * Runs a real login and reports "ok" when the callback gets a null error and "refused"
     * otherwise; the AtomicReference carries the asynchronous answer back to the test thread.
     */
    private String login(String email, String password) {
        AtomicReference<String> result = new AtomicReference<>();
        UserService.login(RuntimeEnvironment.getApplication(), null, email, password, e -> result.set(e == null ? "ok" : "refused"));
        waitFor(() -> result.get() != null, "the login");
        return result.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
