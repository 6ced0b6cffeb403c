/*
 * Drives the home screen under Robolectric and checks several things: the grid of thirteen
 * buttons, the version and title texts, the featured pager that advances on its own, the unread
 * badge, and the one extra overlay child. One test taps every cell in order. openedScreen reduces
 * each resulting launch to a string, and the test compares it with an expected table. Other tests
 * log a citizen in before opening home, tap the footer, and search the stub server's log for a
 * push registration written after the test started.
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.rd.PageIndicatorView;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.services.UserService;
import es.lannerio.appvisadorcity.ui.activities.ContainerActivity;
import es.lannerio.appvisadorcity.ui.activities.HomeActivity;
import es.lannerio.appvisadorcity.ui.activities.SecurityListActivity;
import es.lannerio.appvisadorcity.ui.activities.WebActivity;
import es.lannerio.appvisadorcity.ui.fragments.RssItemListFragment;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The home screen (a screen tall enough to lay out every button and the footer), its buttons, and the push id. */
@Config(qualifiers = "w360dp-h1000dp")
public class HomeTest extends AppTestBase {

    @Test
    public void homeShowsButtonsFooterAdvancingFeaturedBadgeAndOverlay() {
        HomeActivity home = startHome();
        GridViewWithHeaderAndFooter grid = home.findViewById(R.id.gridView);
        // getOriginalAdapter counts only the buttons, so header and footer views do not shift the
        // positions used throughout these tests.
        assertEquals(13, grid.getOriginalAdapter().getCount());
        assertEquals("1.0.6(9)", ((TextView) home.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals("Sample City Council", ((TextView) home.findViewById(R.id.txtTitle)).getText().toString());

        ViewPager pager = home.findViewById(R.id.pager);
        PageIndicatorView indicator = home.findViewById(R.id.pageIndicatorView);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // While featured pages are shown, the static header image is expected to be gone.
        assertEquals(View.GONE, home.findViewById(R.id.imgHeader).getVisibility());
        assertEquals(3, indicator.getCount());
        assertEquals(0, pager.getCurrentItem());
        // Page 0 is shown at first and page 1 after 5100 ms of idle time, so the automatic advance
        // fires within that wait and the indicator selection follows it.
        phone.idle(5100);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, indicator.getSelection());

        // the unread badge only on the notices button, the overlay only on the citizen alert for a guest
        waitFor(() -> badge(grid, 4).getVisibility() == View.VISIBLE, "the unread badge");
        assertEquals("3", badge(grid, 4).getText().toString());
        ((BaseAdapter) grid.getOriginalAdapter()).notifyDataSetChanged(); // drawn again on its cells: one overlay still
        // Lets the grid lay its cells out again after the data change, before their children are
        // counted.
        phone.idle(100);
        for (int i = 0; i < 13; i++) {
            // Every cell has two children except cell 10, the citizen alert for a guest, which has
            // three. If the redraw stacked a second overlay, that cell would report four.
            assertEquals(i == 10 ? 3 : 2, ((ViewGroup) grid.getChildAt(i)).getChildCount());
            assertEquals(i == 4 ? View.VISIBLE : View.GONE, badge(grid, i).getVisibility());
        }

        // the featured item shown opens its url in the app's web view
        for (Fragment page : home.getSupportFragmentManager().getFragments()) {
            // Only resumed pages are clicked, which skips pages the pager keeps but has not
            // resumed.
            if (page.isResumed()) {
                page.getView().performClick();
            }
        }
        assertEquals("https://www.city-news.example/deixalleria", next(WebActivity.class).getIntent().getStringExtra("url"));
    }

    @Test
    public void eachButtonOpensItsScreen() {
        HomeActivity home = startHome();
        GridViewWithHeaderAndFooter grid = home.findViewById(R.id.gridView);
        // One entry per grid position, in the form openedScreen builds: a fragment name plus its
        // RSS type, a web url, an action and data string for an implicit intent, or an activity
        // name. Position 3 gives LoginFragment because no user is logged in.
        String[] screens = {"RssItemListFragment NEWS", "RssItemListFragment CALENDAR", "http://city.example/serveis",
                "LoginFragment", "NotificationFragment", "http://city.example/contacte", "POIsFragment",
                "TicTacTiquetListFragment", "RoutesActivity", "http://city.example/sos-mascotes", "SecurityInfoActivity",
                Intent.ACTION_VIEW + " https://www.city-news.example/seu", "https://www.city-news.example/tramits"};
        for (int i = 0; i < screens.length; i++) {
            grid.performItemClick(grid.getChildAt(i), i, 0);
            // Each tap also stores the tapped adapter item as the selected data in the DataManager
            // singleton.
            assertEquals(grid.getOriginalAdapter().getItem(i), DataManager.getInstance().getSelectedData());
            assertEquals(screens[i], openedScreen());
        }
    }

    @Test
    public void citizenHasNoOverlayAndGoesToTheSecurityList() {
        AtomicBoolean done = new AtomicBoolean();
        // The callback gets a null error on success. The AtomicBoolean carries that result out of
        // the callback so waitFor can poll it.
        UserService.login(RuntimeEnvironment.getApplication(), null, "veina@city-api.example", "Veina1234", error -> done.set(error == null));
        waitFor(done::get, "the login");
        HomeActivity home = startHome();
        GridViewWithHeaderAndFooter grid = home.findViewById(R.id.gridView);
        // Once logged in, cell 10 keeps its two usual children and has no overlay. Its tap leads
        // through ContainerActivity to SecurityListActivity, not to SecurityInfoActivity as it
        // does for a guest.
        assertEquals(2, ((ViewGroup) grid.getChildAt(10)).getChildCount());
        grid.performItemClick(grid.getChildAt(10), 10, 0);
        next(ContainerActivity.class);
        next(SecurityListActivity.class);
    }

    @Test
    public void footerOpensTheContactPageInTheWebView() {
        HomeActivity home = startHome();
        click(home, R.id.relativeLayout);
        WebActivity web = next(WebActivity.class);
        assertEquals(home.getString(R.string.title_contact), web.getTitle().toString());
        // The WebView is the first child of the content frame. Its shadow records the last url
        // passed to it for loading.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://city.example/contacte", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void startSendsThePushIdToTheServer() throws Exception {
        Path log = Paths.get("target/stub-server.log");
        // Only bytes appended after this size are searched, so log entries from earlier tests
        // cannot satisfy the wait. A log that does not exist yet counts as size 0.
        long before = Files.exists(log) ? Files.size(log) : 0;
        startApp();
        waitFor(() -> {
            try {
                byte[] bytes = Files.readAllBytes(log);
                return new String(bytes, (int) before, bytes.length - (int) before).contains("\"POST http://api.town.example/api/push/register ");
            } catch (java.io.IOException e) {
                // A read error, such as the log not existing yet, counts as not found so far.
                return false;
            }
        }, "the push registration");
    }

    private static TextView badge(GridViewWithHeaderAndFooter grid, int position) {
        // Finds the view tagged with the Integer 2 in the cell at that position. findViewWithTag
        // compares tags with equals, so the autoboxed 2 matches.
        return grid.getChildAt(position).findViewWithTag(2);
    }

    /** The screen that the last tap opened: a fragment in ContainerActivity, a web page's url, an outside view or an activity. */
    private String openedScreen() {
        // Peeks without consuming, so phone.next can still take the intent when it names an
        // activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (intent == null) {
            return "nothing";
        }
        // An intent with no component is implicit, such as ACTION_VIEW for an outside app. It is
        // consumed here so the next tap's peek does not see it again.
        if (intent.getComponent() == null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return intent.getAction() + " " + intent.getDataString();
        }
        Activity screen = phone.next(WAIT);
        if (screen instanceof WebActivity) {
            return intent.getStringExtra("url");
        }
        if (screen instanceof ContainerActivity) {
            // RSS fragments differ only by their RssType argument, so it is appended to tell NEWS
            // from CALENDAR.
            Fragment fragment = ((ContainerActivity) screen).getSupportFragmentManager().findFragmentById(R.id.container);
            return fragment.getClass().getSimpleName() + (fragment instanceof RssItemListFragment
                    ? " " + fragment.getArguments().getSerializable("cat.llinarsdelvalles.app:RssType") : "");
        }
        return screen.getClass().getSimpleName();
    }
}
