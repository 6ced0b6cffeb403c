/*
 * Shows a month calendar with the days that have events marked, and below it a list of the events
 * of one day. The events come from the RssParser singleton's calendar items, which may still be
 * null. While they are null, a background thread animates a progress bar. The bar is hidden and
 * the calendar marked the next time setupCalendarAdapter runs with items, which happens in
 * onCreateView and on each date tap. A tap filters the items to that calendar day into
 * filteredItems, which feeds both the list adapter and the row click handler, so a row position
 * maps to the same event. The calendar is a CaldroidFragment subclass kept as a child fragment.
 */
package es.lannerio.appvisadorcity.ui.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.squareup.picasso.Picasso;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.models.RssItem;
import es.lannerio.appvisadorcity.models.RssParser;
import es.lannerio.appvisadorcity.ui.activities.RssItemDetailActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Events Calendar Fragment used to display a calendar and all the events of a certain day.
 */
public class AdvancedCalendarFragment extends Fragment {

    // Panel
    private int progressStatus = 0;
    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that builds the
     * fragment; the progress thread posts its bar updates through it.
     */
    private Handler handler = new Handler();
    private ProgressBar mProgressBar = null;
    /**
     * The progress animation thread; setupCalendarAdapter interrupts it once items exist, and
     * startProgressAnimation starts a new one only if this one is not alive.
     */
    private Thread mThread = null;

    // Calendar fragment
    private CaldroidFragment mCaldroidFragment = null;
    /**
     * Last date tapped on the calendar, null until the first tap; setupCalendarAdapter paints it
     * with colorMain.
     */
    private Date selectedDate = null;

    // Items List
    private ListView listView = null;
    /**
     * Events of the shown day, sorted, in the same order as the list rows; null until calendar
     * items were available at least once.
     */
    private ArrayList<RssItem> filteredItems = null;

    public AdvancedCalendarFragment() {
    }

    // ---- Public methods ----
    public static AdvancedCalendarFragment newInstance() {
        return new AdvancedCalendarFragment();
    }

    //------------------------------------------------------------------------------------------
    // LifeCycle Callbacks
    //------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advanced_calendar, container, false);

        // Calendar stuff
        mCaldroidFragment = new CalendarFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added: March is 2 here and is passed as 3.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
        mCaldroidFragment.setArguments(args);


        // On each tap the list is rebuilt only if items exist, but the date is always stored and
        // the calendar redrawn, which restarts the progress bar when items are still null.
        mCaldroidFragment.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                if (RssParser.getInstance().getCalendarItems() != null) {
                    filteredItems = filterEvents(date);
                    setupListViewAdapter(filteredItems);
                }
                selectedDate = date;
                setupCalendarAdapter();
            }
        });

        // A child fragment manager keeps the calendar inside this fragment's view, in the
        // calendarCaldroid container.
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction t = fragmentManager.beginTransaction();
            t.replace(R.id.calendarCaldroid, mCaldroidFragment);
            t.commit();
        }

        // Both views must be found before setupCalendarAdapter runs, since it shows or hides
        // mProgressBar.
        mProgressBar = view.findViewById(R.id.progressBar);
        listView = view.findViewById(R.id.listView);

        setupCalendarAdapter();
        // The first list shows today's events, as new Date() is the current moment.
        if (RssParser.getInstance().getCalendarItems() != null) {
            filteredItems = filterEvents(new Date());
            setupListViewAdapter(filteredItems);
        }

        // List item clicks
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The empty placeholder row has no item behind it
                if (filteredItems != null && position < filteredItems.size()) {
                    RssItem item = filteredItems.get(position);
                    RssItemDetailActivity.start(getContext(), item, true);
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (getActivity() != null) {
            getActivity().setTitle(R.string.title_calendar);
        }
    }

    // ------ Methods -------
    // Marks the event days on the calendar, or shows the progress bar while there are no events yet.
    private void setupCalendarAdapter() {
        // Without items only the progress bar is shown; no days are marked until a later call
        // finds items.
        if (RssParser.getInstance().getCalendarItems() == null) {
            startProgressAnimation();
        } else {
            ArrayList<RssItem> items = RssParser.getInstance().getCalendarItems();
            final HashMap<Date, Drawable> backgroundForDates = new HashMap<>();
            final HashMap<Date, Integer> textColorForDates = new HashMap<>();

            // Events with equal start Dates write the same map key, so a day with several events
            // gets one entry with the same colors.
            for (RssItem item : items) {
                backgroundForDates.put(item.parseStartDateToDate(), new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                textColorForDates.put(item.parseStartDateToDate(), android.R.color.white);
            }

            mCaldroidFragment.setBackgroundDrawableForDates(backgroundForDates);
            mCaldroidFragment.setTextColorForDates(textColorForDates);

            // Set after the event map so the chosen day shows colorMain even when it also has
            // events.
            if (selectedDate != null) {
                mCaldroidFragment.setBackgroundDrawableForDate(new ColorDrawable(getResources().getColor(R.color.colorMain)), selectedDate);
            }

            // Redraws the grid so the new colors appear.
            mCaldroidFragment.refreshView();
            mProgressBar.setVisibility(View.GONE);
            // Interrupting makes the thread's sleep throw, and run returns; an interrupt that
            // arrives between sleeps makes the next sleep throw at once.
            if (mThread != null) {
                mThread.interrupt();
            }
        }
    }

    // ListView adapter
    private void setupListViewAdapter(ArrayList<RssItem> rssItems) {
        // With no context, as when the fragment is detached, the old adapter stays.
        if (getContext() != null) {
            listView.setAdapter(new ListAdapter(getContext(), rssItems));
        }
    }

    // Progress bar shown while the events are not available
    private void startProgressAnimation() {
        // Shown on every call, even when the animation is already running.
        mProgressBar.setVisibility(View.VISIBLE);
        // One animation at a time: a running one goes on.
        if (mThread != null && mThread.isAlive()) return;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop takes 100 steps of 200 ms, so the bar fills in about 20 seconds, and
                // ends early when interrupted.
                // progressStatus is never reset, so a later start continues from where it reached.
                while (progressStatus < 100) {
                    progressStatus += 1;

                    // The ProgressBar is touched only through the handler. The posted code reads
                    // progressStatus when it runs, so it may show a later value than the one just
                    // set.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setProgress(progressStatus);
                        }
                    });
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // Each interrupt, including the normal stop from setupCalendarAdapter, is
                        // recorded to Crashlytics before the thread ends.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        return;
                    }
                }
            }
        });

        mThread.start();
    }

    // Filter specified events by date.
    private ArrayList<RssItem> filterEvents(Date date) {
        // Matches on year, month and day in the device's default time zone and ignores the time,
        // so an event at 23:30 matches a tap at 08:00 of the same day.
        ArrayList<RssItem> filtered = new ArrayList<>();

        Calendar filter = Calendar.getInstance();
        filter.setTime(date);
        int filterMonth = filter.get(Calendar.MONTH);
        int filterDay = filter.get(Calendar.DAY_OF_MONTH);
        int filterYear = filter.get(Calendar.YEAR);

        int itemMonth, itemDay, itemYear;
        Calendar item = Calendar.getInstance();
        // Expects non-null calendar items; both callers check for null first.
        for (RssItem i : RssParser.getInstance().getCalendarItems()) {
            item.setTime(i.parseStartDateToDate());
            itemMonth = item.get(Calendar.MONTH);
            itemDay = item.get(Calendar.DAY_OF_MONTH);
            itemYear = item.get(Calendar.YEAR);

            if (filterMonth == itemMonth &&
                    filterDay == itemDay &&
                    filterYear == itemYear) {
                filtered.add(i);
            }
        }
        // Orders the day's events by RssItem's own natural ordering.
        Collections.sort(filtered);
        return filtered;
    }

    /**
     * Caldroid clears its child fragment manager on detach, which androidx's Fragment still uses
     * right after, so leaving the calendar would stop the app; the manager is put back.
     */
    public static class CalendarFragment extends CaldroidFragment {
        @Override
        public void onDetach() {
            // Read before super.onDetach, which clears it, so the reference can be written back
            // afterwards.
            FragmentManager childFragmentManager = getChildFragmentManager();
            super.onDetach();
            try {
                // Writes androidx Fragment's private field by reflection; if the field cannot be
                // found or set, the RuntimeException stops the app.
                Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
                field.setAccessible(true);
                field.set(this, childFragmentManager);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Builds one row per event of the shown day, or a single placeholder row when there are none.
     */
    private class ListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private final Context mContext;
        private final ArrayList<RssItem> items;

        /**
         * rssItems must not be null, since getCount and getView call size on it.
         */
        ListAdapter(Context context, ArrayList<RssItem> rssItems) {
            this.items = rssItems;
            this.mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            int count = items.size();

            // An empty list still reports one row so the placeholder is drawn: 0 items give 1 row,
            // 3 items give 3.
            return count == 0 ? 1 : count;
        }

        @Override
        public Object getItem(int i) {
            // The placeholder row has no item, so it yields null.
            return i < items.size() ? items.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // An adapter draws only one of the two layouts and a new adapter is set on every
            // filter, so a recycled view already has the layout this branch uses.
            if (items.size() == 0) {
                // Empty list view
                if (view == null) {
                    view = mInflater.inflate(R.layout.list_rss_empty, viewGroup, false);
                }

            } else {
                if (view == null) {
                    view = mInflater.inflate(R.layout.list_rss_item, viewGroup, false);
                }


                RssItem rssItem = items.get(i);

                TextView txtTitle = view.findViewById(R.id.txtTitle);
                TextView txtDate = view.findViewById(R.id.txtDate);
                ImageView logoImageView = view.findViewById(R.id.imgLogo);

                // Setup Views
                txtDate.setTextColor(ContextCompat.getColor(mContext, android.R.color.black));
                txtTitle.setText(rssItem.getTitle());
                txtTitle.setTextColor(ContextCompat.getColor(mContext, android.R.color.black));
                txtDate.setText(rssItem.cellStartDateString());

                // Load logo image
                Picasso.get()
                        .load(rssItem.getLogo())
                        .resize(80, 80)
                        .centerCrop()
                        .placeholder(R.drawable.ic_launcher)
                        .into(logoImageView);
            }
            return view;
        }
    }
}
