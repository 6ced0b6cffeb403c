/*
 * Opens the notices list from the home grid and checks the three stub notices, the unread count
 * and the badge, then opens the newest notice and checks its text. For a guest, reading marks the
 * notice read locally, and a pull to refresh is fired through the refresh layout's private
 * listener. For a registered user, the test waits for the server-side read to lower the unread
 * count to 2.
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Notification;
import es.lannerio.appvisadorcity.ui.activities.ContainerActivity;
import es.lannerio.appvisadorcity.ui.activities.HomeActivity;
import es.lannerio.appvisadorcity.ui.activities.NotificationDetailActivity;

import java.lang.reflect.Field;

import org.junit.Test;

public class NoticesTest extends AppTestBase {

    private static final int AVISOS = 4; // the notices button's place in stubs/home.json

    private HomeActivity home;
    private ListView list;

    private String badge() {
        GridView grid = home.findViewById(R.id.gridView);
        // Builds a fresh cell from the adapter instead of reading the grid's child, so the badge
        // reflects the current count even if the grid has not redrawn.
        return ((TextView) grid.getAdapter().getView(AVISOS, null, grid).findViewWithTag(2)).getText().toString();
    }

    /** Opens the notices from Home and then the first one (the newest). */
    private Notification openFirstNotice() {
        home = startHome();
        ((GridView) home.findViewById(R.id.gridView)).performItemClick(null, AVISOS, 0);
        ContainerActivity notices = next(ContainerActivity.class);
        list = notices.findViewById(R.id.listview);
        // The list fills once the notices load, so the test waits for an adapter holding three.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, "the notices list");
        assertEquals(3, DataManager.getInstance().getUnreadNotifications());
        assertEquals("3", badge());
        Notification first = (Notification) list.getAdapter().getItem(0);
        list.performItemClick(null, 0, 0);
        TextView content = next(NotificationDetailActivity.class).findViewById(R.id.txtContent);
        assertEquals("Cal demanar cita prèvia a l'Ajuntament.", content.getText().toString().trim());
        return first;
    }

    @Test
    public void guestPullsToRefreshAndReadsANoticeLocally() throws Exception {
        Notification first = openFirstNotice();
        assertTrue(DataManager.getInstance().isRead(first.getId()));
        // Opening one notice lowers the unread count from 3 to 2, and the badge follows.
        assertEquals(2, DataManager.getInstance().getUnreadNotifications());
        assertEquals("2", badge());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // SwipeRefreshLayout has no public way to fire its listener, so the private field is read
        // by reflection and invoked as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        phone.idle(500);
        // Refreshing is set first so the wait below can see it switch off when the reload ends.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> !swipe.isRefreshing(), "the refreshed list");
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void loggedInUserReadsANoticeOnTheServer() {
        registerUser();
        Notification first = openFirstNotice();
        // The read is sent to the server, so the count drops only after that request completes.
        waitFor(() -> DataManager.getInstance().getUnreadNotifications() == 2, "the notice read on the server");
        assertEquals(first.getId(), DataManager.getInstance().getNotifications().get(0).getId());
        assertTrue(DataManager.getInstance().getNotifications().get(0).isRead());
        assertEquals("2", badge());
    }
}
