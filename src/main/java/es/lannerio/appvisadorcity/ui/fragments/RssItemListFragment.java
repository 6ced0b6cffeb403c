/*
 * Shows either calendar or news items from the RssParser singleton, with the type taken from the
 * fragment arguments. When the parser has no list yet, a background thread steps a progress bar. A
 * local broadcast from RssParser for the matching type reloads the list through setupAdapter,
 * which then hides the bar and interrupts the thread. The matching receiver is registered in
 * onResume, and both are unregistered in onStop. Taps look the item up by position in the parser's
 * list and open RssItemDetailActivity.
 */
package es.lannerio.appvisadorcity.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Datum;
import es.lannerio.appvisadorcity.models.RssItem;
import es.lannerio.appvisadorcity.models.RssItem.RssType;
import es.lannerio.appvisadorcity.models.RssParser;
import es.lannerio.appvisadorcity.ui.activities.RssItemDetailActivity;
import es.lannerio.appvisadorcity.ui.adapters.RssItemListAdapter;

import java.util.ArrayList;

import timber.log.Timber;

import static es.lannerio.appvisadorcity.models.RssItem.RssType.CALENDAR;
import static es.lannerio.appvisadorcity.models.RssItem.RssType.NEWS;

public class RssItemListFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the RSS type and onAttach reads it back.
     */
    private static final String ARG_RSSTYPE = "cat.llinarsdelvalles.app:RssType";

    /**
     * MAX_PROGRESS steps of MILLIS milliseconds each: 100 × 200 ms fills the bar in about 20
     * seconds, so after 5 seconds the bar shows about 25.
     */
    private static final int MAX_PROGRESS = 100;
    private static final int MILLIS = 200;

    private RssType mTypeRSS;
    /**
     * Shared between the animation thread and the posted UI updates. It only ever increases, so
     * once it reaches MAX_PROGRESS, a later animation thread exits at once and the bar stays full.
     */
    private int progressStatus = 0;
    /**
     * Bound to the looper of the thread that constructs the fragment. Progress updates are posted
     * through it so that setProgress runs on that thread rather than on the animation thread.
     */
    private final Handler handler = new Handler();
    private ProgressBar mProgressBar = null;
    private ListView mListView = null;
    private Thread mThread = null;

    public RssItemListFragment() {
    }

    public static RssItemListFragment newInstance(RssType rssTypeArg) {
        RssItemListFragment itemFragment = new RssItemListFragment();

        Bundle extras = new Bundle();
        itemFragment.setArguments(extras);

        extras.putSerializable(ARG_RSSTYPE, rssTypeArg);

        return itemFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_rss_item_list, container, false);

        mListView = rootView.findViewById(R.id.itemListView);
        mListView.setOnItemClickListener(itemClickListener);
        mProgressBar = rootView.findViewById(R.id.progressBar);

        // Relies on mTypeRSS, which onAttach sets before onCreateView runs.
        setupAdapter(getActivity());

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A selected Datum's title takes precedence. Otherwise CALENDAR gets the calendar title,
        // and any other type, null included, gets the news title.
        if ((getArguments() != null) && (getActivity() != null)) {
            mTypeRSS = (RssType) getArguments().getSerializable(ARG_RSSTYPE);

            if(DataManager.getInstance().getSelectedData() != null) {
                Datum selectedData = DataManager.getInstance().getSelectedData();
                getActivity().setTitle(selectedData.getTitle());
            } else {
                int title = (mTypeRSS == CALENDAR) ? R.string.title_calendar : R.string.title_news;
                getActivity().setTitle(title);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the receiver for the current type is registered; a type that is neither CALENDAR
        // nor NEWS registers none and is never reloaded by broadcast.
        if(getActivity() != null) {
            if (mTypeRSS == CALENDAR) {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mCalendarReceiver,
                        new IntentFilter(RssParser.BROADCAST_RELOAD_CALENDAR));
            } else if (mTypeRSS == NEWS) {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mNewsReceiver,
                        new IntentFilter(RssParser.BROADCAST_RELOAD_NEWS));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both receivers are unregistered whichever one was registered in onResume.
        if(getActivity() != null){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCalendarReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mNewsReceiver);
        }
    }

    /**
     * Initializate the list adapter
     */
    private void setupAdapter(Context context) {
        // A null list from the parser means it is not loaded yet, so the animation starts. A
        // non-null list, even an empty one, gets an adapter, the bar is hidden and the animation
        // thread is interrupted.
        if (mListView != null) {
            mListView.setAdapter(null);
            // For a type other than CALENDAR or NEWS, this empty list is kept, so the list view
            // gets an adapter with no items.
            ArrayList<RssItem> items = new ArrayList<>();
            if (mTypeRSS == CALENDAR) {
                items = RssParser.getInstance().getCalendarItems();
            } else if (mTypeRSS == NEWS) {
                items = RssParser.getInstance().getNewsItems();
            }
            if (items != null) {
                mListView.setAdapter(new RssItemListAdapter(context, items, mTypeRSS));
                mProgressBar.setVisibility(View.GONE);
                // Interrupting wakes the thread from Thread.sleep, which throws; run then logs and
                // returns.
                if (mThread != null) mThread.interrupt();
            } else {
                startProgressAnimation();
            }
        }
    }

    /**
     * Click on item of the list
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // The tapped item is fetched by position from the parser's current list, not from the
        // adapter; isCalendar is true only for the calendar type. If the list is null, nothing
        // opens.
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            RssItem rssItem = null;
            boolean isCalendar = false;

            if (mTypeRSS == CALENDAR) {
                if (RssParser.getInstance().getCalendarItems() != null) {
                    rssItem = RssParser.getInstance().getCalendarItems().get(position);
                    isCalendar = true;
                }
            } else if (mTypeRSS == NEWS) {
                if (RssParser.getInstance().getNewsItems() != null) {
                    rssItem = RssParser.getInstance().getNewsItems().get(position);
                }
            }
            if (rssItem != null) {
                RssItemDetailActivity.start(getContext(), rssItem, isCalendar);
            }
        }
    };

    /**
     * Launch the animation
     */
    private void startProgressAnimation() {
        // The bar is shown on every call, even when a thread is already animating it.
        mProgressBar.setVisibility(View.VISIBLE);
        // One animation at a time: a running one goes on.
        if (mThread != null && mThread.isAlive()) return;
        mThread = new Thread(new Runnable() {
            public void run() {
                // Each step increments progressStatus, posts a setProgress and sleeps MILLIS. An
                // interrupt logs and ends the thread. A posted runnable reads progressStatus when
                // it runs, so it may show a later value than the step that posted it.
                while (progressStatus < MAX_PROGRESS) {
                    progressStatus++;
                    handler.post(new Runnable() {
                        public void run() {
                            mProgressBar.setProgress(progressStatus);
                        }
                    });
                    try {
                        Thread.sleep(MILLIS);
                    } catch (InterruptedException e) {
                        Timber.e(e);
                        return;
                    }
                }
            }
        });
        mThread.start();
    }

    /**
     * Both receivers rebuild the list the same way; they are separate objects so each type's
     * filter has its own registration.
     */
    private final BroadcastReceiver mNewsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupAdapter(context);
        }
    };
    private final BroadcastReceiver mCalendarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupAdapter(context);
        }
    };
}
