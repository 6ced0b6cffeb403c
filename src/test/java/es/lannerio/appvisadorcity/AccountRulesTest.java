/*
 * Robolectric tests of the account rules held in DataManager and PCTUtils. They cover the unread
 * count for guests and logged-in users, and what is kept after newProcess simulates a fresh
 * launch. They also check which NIF and NIE strings are accepted, and the order in which the form
 * checks report their first failure through a toast.
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Notifications;
import es.lannerio.appvisadorcity.models.User;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountRulesTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void unreadCountAndWhatIsKeptAcrossLaunches() throws Exception {
        // With no notifications set, the unread count is 0.
        DataManager data = DataManager.getInstance();
        assertEquals(0, data.getUnreadNotifications());
        data.setNotifications(new Gson().fromJson(
                "{notifications:[{id:'1',read:true},{id:'2',read:true},{id:'3'}]}", Notifications.class));
        // For a guest, all three notices count as unread: the read flags in the JSON are not used,
        // only the locally kept record.
        assertEquals(3, data.getUnreadNotifications());
        data.readNotification(app, "3");
        // Reading the same notice twice counts once, so the count goes from 3 to 2, not 1.
        data.readNotification(app, "3");
        assertEquals(2, data.getUnreadNotifications());
        data.setCurrentUser(new Gson().fromJson("{user_id:'7',email:'a@b.cat'}", User.class));
        // Once a user is logged in, the notices' own flags decide: only "3" has no read flag, so
        // the count is 1.
        assertEquals(1, data.getUnreadNotifications());
        data.storeFirstTimeLaunch(app);
        String first = data.getFirstTimeLaunch();
        // The first launch is stored as seconds since the epoch, and must be within 2 seconds of
        // now.
        assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(first), 2);

        // Waits over a second, so that a second store that overwrote the value would produce a
        // different number.
        Thread.sleep(1100);
        newProcess();
        data = DataManager.getInstance();
        // The locally read "3" survives the new process; "2" was read only through its JSON flag,
        // so it is not in the local record.
        data.retrieveReadNotifications(app);
        assertTrue(data.isRead("3"));
        assertFalse(data.isRead("2"));
        data.storeFirstTimeLaunch(app);
        // Storing the first launch again keeps the earlier value.
        assertEquals(first, data.getFirstTimeLaunch());
    }

    @Test
    public void nifAndNie() {
        // Accepted: eight digits plus a letter in either case, and X, Y or Z plus seven digits
        // plus a letter. Wrong letters, one digit too many and the empty string are rejected.
        assertTrue(PCTUtils.isNifNie("12345678Z"));
        assertTrue(PCTUtils.isNifNie("12345678z"));
        assertFalse(PCTUtils.isNifNie("12345678A"));
        assertTrue(PCTUtils.isNifNie("X1234567L"));
        assertTrue(PCTUtils.isNifNie("x1234567l"));
        assertTrue(PCTUtils.isNifNie("Y1234567X"));
        assertFalse(PCTUtils.isNifNie("Y1234567L"));
        assertTrue(PCTUtils.isNifNie("Z1234567R"));
        assertFalse(PCTUtils.isNifNie("Z12345678Z"));
        assertFalse(PCTUtils.isNifNie(""));
    }

    /** The toast of a failed check (its first failing field), or null when the form passes. */
    private String check(String name, String surname, String phone, String email, String nif, String password, Boolean checked) {
        // Clears earlier toasts, so lastToast shows only this check's message.
        ShadowToast.reset();
        // A null checked runs the profile form's validate; otherwise it runs validateRegister,
        // which also checks the password and the conditions.
        boolean ok = checked == null ? PCTUtils.validate(app, name, surname, phone, email, nif)
                : PCTUtils.validateRegister(app, name, surname, phone, email, password, nif, checked);
        // A passing form must show no toast, and a failing one must show exactly the toast that is
        // returned.
        assertEquals(ok, lastToast() == null);
        return lastToast();
    }

    @Test
    public void formChecksInTheirOrder() {
        // The checks fail in order on name, surname, phone, empty email, then email format. The
        // NIF is not checked while citizen alerts are off, so the empty NIF passes.
        assertEquals(app.getString(R.string.name_empty), check("", "", "", "bad", "", null, null));
        assertEquals(app.getString(R.string.surname1_empty), check("A", "", "", "bad", "", null, null));
        assertEquals(app.getString(R.string.phone_empty), check("A", "P", "", "", "", null, null));
        assertEquals(app.getString(R.string.email_empty), check("A", "P", "6", "", "", null, null));
        assertEquals(app.getString(R.string.email_wrong), check("A", "P", "6", "a@b", "", null, null));
        assertNull(check("A", "P", "6", "a@b.cat", "", null, null));
        // With citizen alerts on, the NIF is checked as well.
        DataManager.getInstance().setCitizenAlerts(true);
        assertEquals(app.getString(R.string.dni_invalid), check("A", "P", "6", "a@b.cat", "12345678A", null, null));
        assertNull(check("A", "P", "6", "a@b.cat", "12345678Z", null, null));
        // In registration, the NIF is checked before the conditions, and the conditions before the
        // password.
        assertEquals(app.getString(R.string.dni_invalid), check("A", "P", "6", "a@b.cat", "1", "", false));
        assertEquals(app.getString(R.string.accept_conditions), check("A", "P", "6", "a@b.cat", "12345678Z", "", false));
        assertEquals(app.getString(R.string.password_empty), check("A", "P", "6", "a@b.cat", "12345678Z", "", true));
        assertNull(check("A", "P", "6", "a@b.cat", "12345678Z", "x", true));
    }
}
