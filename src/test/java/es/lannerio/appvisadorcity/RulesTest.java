/*
 * Checks the rules behind the home grid cells, the saved user and the complaint types, using
 * models parsed from inline JSON. The first test builds a home with notices, citizen alert and
 * news buttons, then changes the current user and the notifications. After each change it sends
 * the banner broadcast and checks which cells show the unread badge or the dimming overlay. The
 * other tests cover the case-insensitive citizen alert detection and several PCTUtils helpers.
 * They also cover how the stored user and complaint types survive a store, replace and retrieve
 * cycle.
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.ComplaintTypes;
import es.lannerio.appvisadorcity.models.Home;
import es.lannerio.appvisadorcity.models.Location;
import es.lannerio.appvisadorcity.models.Notifications;
import es.lannerio.appvisadorcity.models.User;
import es.lannerio.appvisadorcity.ui.activities.HomeActivity;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules that the home screen, the saved user and the complaint types rest on. */
public class RulesTest extends AppTestBase {

    private static <T> T json(String json, Class<T> type) {
        // Gson accepts the single-quoted keys and values used by every fixture in this class.
        return new Gson().fromJson(json, type);
    }

    private static User user(String id, String email, String citizen) {
        // The id is pasted in raw, so callers pass "'7'" for a string id or "null" for a JSON
        // null; citizen is "1" or "0".
        return json("{'user_id':" + id + ",'email':'" + email + "','citizen':'" + citizen + "','password':'pw','locations':[{'name':'Casa'}]}", User.class);
    }

    /** The cell of a home button: its image, its badge, and the overlay when there is one. */
    private ViewGroup cell(HomeActivity home, int position) {
        // Idles first, so the grid has rebuilt its cells after a rebind before a child is read.
        phone.idle(200);
        return (ViewGroup) ((ViewGroup) home.findViewById(R.id.gridView)).getChildAt(position);
    }

    private void rebind() {
        // Sends the local broadcast that the home screen answers by refreshing its cells; every
        // check after a user or notification change depends on it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(PCTUtils.BROADCAST_SHOW_BANNER));
    }

    @Test
    public void homeButtonsShowTheBadgeAndTheOverlayByTheirRules() {
        DataManager data = DataManager.getInstance();
        // Started from a plain screen with a Home of its own; the phone opens it.
        HomeActivity.start(Robolectric.buildActivity(Activity.class).get(), json("{'data':[{'url':'app:avisos'},{'url':'app:alerta-ciutadana'},{'url':'app:noticies'}]}", Home.class));
        HomeActivity home = next(HomeActivity.class);
        // True because one of the urls is the citizen alert's.
        assertTrue(data.hasCitizenAlerts());

        // A guest: the unread notices from the server show on the notices button only; the alert is dimmed.
        waitFor(() -> cell(home, 0).findViewWithTag(2).getVisibility() == View.VISIBLE, "the unread badge");
        assertEquals(String.valueOf(data.getUnreadNotifications()), ((TextView) cell(home, 0).findViewWithTag(2)).getText().toString());
        assertEquals(View.GONE, cell(home, 2).findViewWithTag(2).getVisibility());
        assertEquals(View.GONE, cell(home, 1).findViewWithTag(2).getVisibility());
        // Three children on the alert cell mean image, badge and overlay; the notices cell has
        // just image and badge.
        assertEquals(3, cell(home, 1).getChildCount());
        assertEquals(2, cell(home, 0).getChildCount());

        // A logged user who is no citizen, with nothing unread: no badge, the alert still dimmed.
        data.setCurrentUser(user("'7'", "a@b.cat", "0"));
        // An empty notification list leaves nothing unread, so the badge hides.
        data.setNotifications(json("{'notifications':[]}", Notifications.class));
        rebind();
        assertEquals(View.GONE, cell(home, 0).findViewWithTag(2).getVisibility());
        assertEquals(3, cell(home, 1).getChildCount());

        // A citizen: the alert button is open.
        data.setCurrentUser(user("'7'", "a@b.cat", "1"));
        rebind();
        // With citizen set to "1", the overlay is gone and the cell is back to two children.
        assertEquals(2, cell(home, 1).getChildCount());
    }

    @Test
    public void homeAndUtilsRules() {
        Context context = RuntimeEnvironment.getApplication();
        // The match ignores case, and "app:alerta" on its own is not enough.
        assertTrue(json("{'data':[{'url':'app:avisos'},{'url':'APP:Alerta-Ciutadana'}]}", Home.class).hasCitizenAlerts());
        assertFalse(json("{'data':[{'url':'app:avisos'},{'url':'app:alerta'}]}", Home.class).hasCitizenAlerts());

        List<Location> places = new Gson().fromJson("[{'name':'Casa'},{'name':'Feina'}]", new TypeToken<List<Location>>() { }.getType());
        // listLocations puts the map title first, then the location names in list order.
        assertEquals(Arrays.asList(context.getString(R.string.title_activity_map), "Casa", "Feina"),
                Arrays.asList(PCTUtils.listLocations(context, places)));

        // Route numbers map to the numbered map icons, and a number with no icon gives 0.
        assertEquals(R.drawable.icon_location_map3, PCTUtils.getRouteDrawableResource(context, 3));
        assertEquals(0, PCTUtils.getRouteDrawableResource(context, 99));

        // True when the colour's darkness is under a half (PCTUtils: pure red gives 0.701).
        assertFalse(PCTUtils.isLight(Color.RED));
        // Black is dark, while white and yellow both count as light.
        assertFalse(PCTUtils.isLight(Color.BLACK));
        assertTrue(PCTUtils.isLight(Color.WHITE));
        assertTrue(PCTUtils.isLight(Color.YELLOW));
    }

    @Test
    public void userAndComplaintTypesAreStored() {
        Context context = RuntimeEnvironment.getApplication();
        DataManager data = DataManager.getInstance();
        User stored = user("'7'", "a@b.cat", "1");
        data.setCurrentUser(stored);
        // Nothing is stored yet, so retrieveUser keeps the user already set.
        data.retrieveUser(context);
        assertSame(stored, data.getCurrentUser());
        assertTrue(data.isUserLogged());
        assertTrue(data.isUserCitizen());

        // Once a user is stored, retrieveUser replaces a different current user with the stored
        // one, restoring all its fields. Citizen "1" comes back as true, and the nested location
        // survives.
        assertTrue(DataManager.storeUser(context));
        data.setCurrentUser(user("'8'", "c@d.cat", "0"));
        assertFalse(data.isUserCitizen());
        data.retrieveUser(context);
        User back = data.getCurrentUser();
        assertEquals(Arrays.asList("7", "a@b.cat", "pw", true, "Casa"),
                Arrays.asList(back.getUserId(), back.getEmail(), back.getPassword(), back.isCitizen(), back.getLocations().get(0).getName()));

        // deleteUser clears both the stored and the current user; afterwards retrieveUser has
        // nothing to restore and keeps the one set.
        assertTrue(data.deleteUser(context));
        assertNull(data.getCurrentUser());
        assertFalse(data.isUserLogged());
        assertFalse(data.isUserCitizen());
        User other = user("'8'", "c@d.cat", "0");
        data.setCurrentUser(other);
        data.retrieveUser(context);
        assertSame(other, data.getCurrentUser());

        // A null id or an empty email means no user counts as logged in.
        data.setCurrentUser(user("null", "c@d.cat", "0"));
        assertFalse(data.isUserLogged());
        data.setCurrentUser(user("'8'", "", "0"));
        assertFalse(data.isUserLogged());

        // The spinner position indexes getData(), so the names keep the server's order.
        data.setTypes(json("{'data':[{'id':'3','name':'Soroll'},{'id':'1','name':'Enllumenat'},{'id':'2','name':'Voreres'}]}", ComplaintTypes.class));
        assertTrue(DataManager.storeTypes(context));
        // Emptying the types in memory makes sure the names checked below really come from
        // storage.
        data.setTypes(json("{'data':[]}", ComplaintTypes.class));
        data.retrieveTypes(context);
        assertEquals(Arrays.asList("Soroll", "Enllumenat", "Voreres"), data.getTypes().listComplaintTypes());
        // The element at index 1 has id "1" only because the list keeps the server's order, where
        // the ids run 3, 1, 2.
        assertEquals("1", data.getTypes().getData().get(1).getId());
    }
}
