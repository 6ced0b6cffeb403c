/*
 * Tests the events list reached from Home's grid and the Events model that groups events by month.
 * The first test checks the month header and an event row, opens the event's web page and the
 * theatre info screen, whose email, phone and location rows must start intents that apps added by
 * install() answer; the phone row first asks for CALL_PHONE and only calls after the grant is
 * delivered. The second test parses JSON directly and checks month keys, day and hour formatting,
 * and what unreadable dates give.
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import es.lannerio.appvisadorcity.models.Event;
import es.lannerio.appvisadorcity.models.Events;
import es.lannerio.appvisadorcity.ui.activities.ContainerActivity;
import es.lannerio.appvisadorcity.ui.activities.TicTacTiquetDetailActivity;
import es.lannerio.appvisadorcity.ui.activities.TicTacTiquetInfoActivity;

import java.time.LocalDate;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

public class EventsTest extends AppTestBase {

    @Test
    public void eventsByMonthOpenTheirPageAndTheTheatreInfo() throws Exception {
        ((GridView) startHome().findViewById(R.id.gridView)).performItemClick(null, 7, 7);
        ContainerActivity screen = next(ContainerActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null, "the events");
        // Expected rows: 8, plus one header for the first month, plus one per month boundary
        // crossed up to a date 145 days (12 + 7 * 19) after the 1st; the modulo handles the year
        // end. Starting on 1 October, that date falls in February: 2 - 10 = -8, (-8 + 12) % 12 =
        // 4, so 13 rows.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        long months = first.plusDays(12 + 7 * 19).getMonthValue() - first.getMonthValue();
        assertEquals(8 + 1 + (months + 12) % 12, list.getAdapter().getCount());
        String[] names = screen.getResources().getStringArray(R.array.months);
        // Row 0 is the header: month name from the months array, indexed from 0, then the year.
        assertEquals(names[first.getMonthValue() - 1] + " " + first.getYear(), text(list, 0, R.id.txtTitle));
        assertEquals("Teatre: La casa de Bernarda Alba", text(list, 1, R.id.txtEventTitle));
        assertEquals("13", text(list, 1, R.id.txtEventDay));
        // The hour is shown without minutes, as 19h.
        assertEquals("19h", text(list, 1, R.id.txtEventHour));

        list.performItemClick(null, 1, 1);
        TicTacTiquetDetailActivity page = next(TicTacTiquetDetailActivity.class);
        // The page's content is a single WebView; its last loaded URL must be the event's page.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.entrapolis.com/en/event/1", shadowOf(web).getLastLoadedUrl());

        shadowOf(screen).clickMenuItem(R.id.action_info);
        TicTacTiquetInfoActivity info = next(TicTacTiquetInfoActivity.class);
        // Each action and scheme gets an answering app, so the info rows' intents resolve.
        install(Intent.ACTION_SENDTO, "mailto");
        install(Intent.ACTION_CALL, "tel");
        install(Intent.ACTION_VIEW, "geo");
        assertEquals("mailto:info@theatre.example", opened(info, R.id.layoutEmail, Intent.ACTION_SENDTO));
        // The phone row starts only the permission request, whose data string is null, so
        // started() returns null.
        assertNull(opened(info, R.id.layoutPhone, "android.content.pm.action.REQUEST_PERMISSIONS"));
        ShadowActivity.PermissionsRequest request = shadowOf(info).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // The grant is recorded first, then the result is delivered by hand; the call is started
        // only after that.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        info.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:555010200", started(Intent.ACTION_CALL));
        // Uri.decode turns the encoded geo query back into readable text.
        assertEquals("geo:0,0?q=1,Example+Street,00000", opened(info, R.id.layoutLocation, Intent.ACTION_VIEW));
    }

    @Test
    public void eventsGroupBySortedMonthAndShowDayAndHour() {
        Events events = new Gson().fromJson("{'results':[{'name':'A','event_date':'2024-12-24 00:30:00'},"
                + "{'name':'B','event_date':'2024-03-07 09:00:00'},{'name':'C','event_date':'2025-01-02 10:00:00'},"
                + "{'name':'D','event_date':'2024-12-01 21:00:00'},{'name':'E','event_date':'demà'},{'name':'F'}]}", Events.class);
        TreeMap<String, List<Event>> byMonth = events.getEventsByMonth();
        // Keys are year and zero-based month, sorted as strings: 2024-03-07 gives 2024-02 and
        // 2025-01-02 gives 2025-00. E and F, with an unreadable date and none, get no key, yet
        // getSize() counts all 6.
        assertEquals(List.of("2024-02", "2024-11", "2025-00"), List.copyOf(byMonth.keySet()));
        assertEquals(6, events.getSize());
        List<Event> december = byMonth.get("2024-11");
        // A is listed before D although D's date is earlier, matching the input order.
        assertEquals("A", december.get(0).getTitle());
        assertEquals("D", december.get(1).getTitle());
        assertEquals("24", december.get(0).getDay());
        // 00:30 becomes 24h: an hour of 0 is shown as 24, and minutes are dropped.
        assertEquals("24h", december.get(0).getHour());
        assertEquals("9h", byMonth.get("2024-02").get(0).getHour());
        // JSON with no results gives an empty map.
        assertTrue(new Gson().fromJson("{}", Events.class).getEventsByMonth().isEmpty());

        Event bad = new Event();
        bad.setDate("demà");
        assertEquals("", bad.getDay());
        assertEquals("h", bad.getHour());
        // An unreadable date gives an empty day, an hour that is just the h suffix, and no
        // formatted date.
        assertNull(bad.getFormattedDate());
    }

    /** Installs on the phone an app that answers the action for the scheme. */
    private static void install(String action, String scheme) throws Exception {
        // Names are built from the scheme, so each installed app is distinct.
        ComponentName app = new ComponentName("phone." + scheme, "phone." + scheme + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity carry CATEGORY_DEFAULT and match only filters
        // that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ShadowPackageManager phoneApps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        phoneApps.addActivityIfNotPresent(app);
        phoneApps.addIntentFilterForActivity(app, filter);
    }

    private String opened(TicTacTiquetInfoActivity info, int row, String action) {
        click(info, row);
        return started(action);
    }

    /**
     * Takes the next started intent, checks its action and returns its data decoded, or null when
     * nothing was started.
     */
    private static String started(String action) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(action, intent.getAction());
        return Uri.decode(intent.getDataString());
    }

    private static String text(ListView list, int row, int id) {
        // Builds the row's view straight from the adapter, so a row outside the visible area can
        // be read too.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
