/*
 * Tests the news and agenda feeds: the lists reached from Home's grid and their item details, the
 * agenda's month calendar in BottomNavigationActivity, and RssParser.parseXML on a hand-written
 * feed. The list tests wait through items() until the adapter holds the expected count, and the
 * calendar test waits for RssParser's calendar items before opening its screen. Agenda dates are
 * checked against the current month, built by the month field and day().
 */
package es.lannerio.appvisadorcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.DateGridFragment;

import es.lannerio.appvisadorcity.models.RssItem;
import es.lannerio.appvisadorcity.models.RssParser;
import es.lannerio.appvisadorcity.ui.activities.BottomNavigationActivity;
import es.lannerio.appvisadorcity.ui.activities.ContainerActivity;
import es.lannerio.appvisadorcity.ui.activities.HomeActivity;
import es.lannerio.appvisadorcity.ui.activities.RssItemDetailActivity;
import es.lannerio.appvisadorcity.ui.activities.WebActivity;

import hirondelle.date4j.DateTime;

import java.time.LocalDate;
import java.util.ArrayList;

import org.junit.Test;

public class FeedsTest extends AppTestBase {

    private final LocalDate today = LocalDate.now();
    /**
     * Middle of an agenda date: on 15 March 2025 the full text is 15-03-2025 21:00h, so month
     * holds -03-2025 with its trailing space.
     */
    private final String month = String.format("-%02d-%d ", today.getMonthValue(), today.getYear());

    @Test
    public void newsAndAgendaListsOpenTheirItems() {
        HomeActivity home = startHome();
        ((GridView) home.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        // The news list must hold 5 items before its first is clicked.
        ListView news = items(next(ContainerActivity.class).findViewById(R.id.itemListView), 5);
        news.performItemClick(null, 0, 0);
        RssItemDetailActivity item = next(RssItemDetailActivity.class);
        assertEquals("Obertes les inscripcions dels casals d'estiu", text(item, R.id.txtTitle));
        // The detail shows the pub date exactly as the parser stored it for the first news item.
        assertEquals(RssParser.getInstance().getNewsItems().get(0).getPubDate(), text(item, R.id.txtDate));
        assertEquals("Les famílies poden inscriure els infants fins al final de mes.", text(item, R.id.txtDescription).trim());
        click(item, R.id.btnLink);
        // The link button opens WebActivity with the item's link in the url extra.
        assertEquals("https://www.city-news.example/noticies/1", next(WebActivity.class).getIntent().getStringExtra("url"));

        ((GridView) home.findViewById(R.id.gridView)).performItemClick(null, 1, 1);
        ListView agenda = items(next(ContainerActivity.class).findViewById(R.id.itemListView), 8);
        // Row 2's date is day, then month and year, then the hour with an h suffix.
        assertEquals("15" + month + "21:00h", text(agenda.getAdapter().getView(2, null, agenda), R.id.txtDate));
        agenda.performItemClick(null, 2, 2);
        item = next(RssItemDetailActivity.class);
        assertEquals("Concert de la banda municipal", text(item, R.id.txtTitle));
        // The detail puts start, end and place on separate lines.
        assertEquals("Inici: 15" + month + "21:00h\nFinal: 15" + month + "23:00h\nLloc: Plaça de la Vila", text(item, R.id.txtDate));
    }

    @Test
    public void monthCalendarMarksEventDaysAndListsTheSelectedDay() {
        HomeActivity home = startHome();
        // The calendar is filled from RssParser's calendar items, so they must be loaded before
        // the screen opens.
        waitFor(() -> RssParser.getInstance().getCalendarItems() != null, "the agenda feed");
        BottomNavigationActivity.start(home);
        BottomNavigationActivity screen = next(BottomNavigationActivity.class);
        click(screen, R.id.navigation_agenda);
        // The calendar is a child fragment of the agenda fragment in the container slot.
        CaldroidFragment calendar = (CaldroidFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentById(R.id.calendarCaldroid);
        // Six days of the current month are marked with a background, the 15th among them.
        assertEquals(6, calendar.getBackgroundForDateTimeMap().size());
        assertTrue(calendar.getBackgroundForDateTimeMap().containsKey(day(15)));

        ListView list = screen.findViewById(R.id.listView);
        selectDay(calendar, 1);
        assertEquals(1, list.getAdapter().getCount());
        // A day with no event still gives the list one row, whose item is null.
        assertNull(list.getAdapter().getItem(0));
        selectDay(calendar, 15);
        items(list, 3);
        // Day 15 lists 3 rows; row 1 holds the item titled Taller de ceràmica.
        assertEquals("Taller de ceràmica", ((RssItem) list.getAdapter().getItem(1)).getTitle());
        list.performItemClick(null, 1, 1);
        assertEquals("Taller de ceràmica", text(next(RssItemDetailActivity.class), R.id.txtTitle));

        // away and back: the month calendar goes and comes with the agenda
        click(screen, R.id.navigation_news);
        click(screen, R.id.navigation_agenda);
        // Looks only in the activity's own fragment manager, not in the agenda fragment's
        // children.
        assertTrue(screen.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof CaldroidFragment));
    }

    @Test
    public void parserReadsTheItemTagsAndKeepsWhatItReadBeforeAnError() {
        // The third item is never closed before </channel>; the parser returns the two complete
        // items and drops it.
        ArrayList<RssItem> items = RssParser.parseXML("<rss><channel><title>Canal</title><link>https://a.example/</link>"
                + "<item><title>Fira</title><link>https://a.example/1</link><description>&lt;p&gt;Curta&lt;/p&gt;</description>"
                + "<guid>g1</guid><pubDate>Tue, 07 May 2024</pubDate><enclosure url=\"https://a.example/1.png\"/>"
                + "<startDate>2024-05-07 10:00:00</startDate><endDate>2024-05-07 12:00:00</endDate><lloc>Plaça</lloc></item>"
                + "<item><title>Ball</title><startDate>demà</startDate><location>Parc</location></item>"
                + "<item><title>Trencat</title></channel></rss>");
        assertEquals(2, items.size());
        RssItem fira = items.get(0);
        assertEquals("Fira", fira.getTitle());
        assertEquals("https://a.example/1", fira.getLink());
        // Entities in the description are unescaped once, leaving the HTML tags as text.
        assertEquals("<p>Curta</p>", fira.getShortDescriptionText());
        assertEquals("g1", fira.getGuid());
        assertEquals("Tue, 07 May 2024", fira.getPubDate());
        // The enclosure's url attribute becomes the logo.
        assertEquals("https://a.example/1.png", fira.getLogo());
        // startDate 2024-05-07 10:00:00 is shown as 07-05-2024 10:00h, while getEndDate() returns
        // the raw text.
        assertEquals("07-05-2024 10:00h", fira.cellStartDateString());
        assertEquals("2024-05-07 12:00:00", fira.getEndDate());
        assertEquals("Plaça", fira.getPlace());
        // The place is read from either the lloc or the location tag.
        assertEquals("Parc", items.get(1).getPlace());
        // An unreadable start date gives an empty cell string.
        assertEquals("", items.get(1).cellStartDateString());
    }

    /**
     * Midnight of the given day in the current month, the form the calendar uses as the key of its
     * marked dates.
     */
    private DateTime day(int day) {
        return new DateTime(today.getYear(), today.getMonthValue(), day, 0, 0, 0, 0);
    }

    /** Taps the day's cell in the month shown, as the user does. */
    private void selectDay(CaldroidFragment calendar, int day) {
        // The calendar reuses NUMBER_OF_PAGES pages, so the current virtual position modulo that
        // count picks the page showing this month.
        DateGridFragment page = calendar.getFragments().get(calendar.getCurrentVirtualPosition() % CaldroidFragment.NUMBER_OF_PAGES);
        GridView grid = page.getGridView();
        // The cell is the day's index in the page's date list, which need not equal day - 1.
        int cell = page.getGridAdapter().getDatetimeList().indexOf(day(day));
        // Passing the cell's own view gives the click listener the same arguments as a real tap.
        assertTrue(grid.performItemClick(grid.getChildAt(cell), cell, cell));
        phone.idle(100);
    }

    private ListView items(ListView list, int count) {
        // Waits until the adapter exists and holds exactly count items, then returns the list for
        // chaining.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, count + " items");
        return list;
    }

    private static String text(Activity activity, int id) {
        // Looks the view up from the window's decor view.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
