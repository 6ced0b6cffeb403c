/*
 * Lists events that TicTacTiquetService fetches on every resume, showing a progress bar while a
 * background thread steps it. The service callback stops the animation and either builds the list
 * adapter or shows the error text. Tapping a row opens TicTacTiquetDetailActivity with the event's
 * URL as the "eventUrl" extra, and the info menu item opens TicTacTiquetInfoActivity. The title
 * comes from the selected Datum when there is one.
 */
package es.lannerio.appvisadorcity.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.TicTacTiquetCallback;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Datum;
import es.lannerio.appvisadorcity.models.Event;
import es.lannerio.appvisadorcity.models.Events;
import es.lannerio.appvisadorcity.services.TicTacTiquetService;
import es.lannerio.appvisadorcity.ui.activities.TicTacTiquetDetailActivity;
import es.lannerio.appvisadorcity.ui.activities.TicTacTiquetInfoActivity;
import es.lannerio.appvisadorcity.ui.adapters.EventsListAdapter;

import timber.log.Timber;

public class TicTacTiquetListFragment extends Fragment {

    /**
     * 100 steps × 200 ms fills the bar in about 20 seconds if the events take that long.
     */
    private static final int MAX_PROGRESS = 100;
    private static final int MILLIS = 200;

    private ListView mListView = null;
    private ProgressBar mProgressBar = null;
    private TextView mErrorTextView = null;
    private Thread mThread = null;
    private final Handler handler = new Handler();
    /**
     * Shared between the animation thread and the posted UI updates. It only increases and is
     * never reset, so after it reaches MAX_PROGRESS, later animations leave the bar full.
     */
    private int progressStatus = 0;

    public static TicTacTiquetListFragment newInstance() {
        return new TicTacTiquetListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_tic_tac_tiquet_list, container, false);

        mListView = view.findViewById(R.id.listView);
        mProgressBar = view.findViewById(R.id.progressBar);
        mErrorTextView = view.findViewById(R.id.errorTextView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Populate the list item tapped
                String eventUrl = ((Event) mListView.getAdapter().getItem(position)).getUrl();

                // Launch a new Intent to populate the second activity
                Intent intent = new Intent(getContext(), TicTacTiquetDetailActivity.class);
                intent.putExtra("eventUrl", eventUrl);
                startActivity(intent);
            }
        });

        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);

        if (getActivity() != null) {
            // A selected Datum's title takes precedence over the default TicTacTiquet title.
            if(DataManager.getInstance().getSelectedData() != null) {
                Datum selectedData = DataManager.getInstance().getSelectedData();
                getActivity().setTitle(selectedData.getTitle());
            } else {
                getActivity().setTitle(R.string.title_tictactiquet);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The animation starts on each resume unless it still runs. stopProgressAnimation
        // interrupts the one held in mThread.
        startProgressAnimation();
        // The callback stops the animation first. A null Events object or event list shows the
        // error text and leaves any earlier adapter in place; otherwise the error is hidden and
        // the list is rebuilt.
        TicTacTiquetService.getEvents(getContext(), new TicTacTiquetCallback() {
            @Override
            public void completedCallback(Events events) {
                stopProgressAnimation();
                if (events != null && events.getEvents() != null){
                    mErrorTextView.setVisibility(View.GONE);
                    setupAdapter(events);
                } else {
                    mErrorTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tictactiquet, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item starts TicTacTiquetInfoActivity; the super result is returned for every
        // item, including this one.
        if (item.getItemId() == R.id.action_info) {
            startActivity(new Intent(getContext(), TicTacTiquetInfoActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Initializate the list adapter
     */
    private void setupAdapter(Events events) {
        // The old adapter is cleared before the new one is set; passing null leaves the list
        // empty.
        if (mListView != null) {
            mListView.setAdapter(null);
            if (events != null) {
                mListView.setAdapter(new EventsListAdapter(getContext(), events));
            }
        }
    }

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
                // Each step increments progressStatus, posts setProgress to the handler's thread
                // and sleeps MILLIS; an interrupt logs and ends the loop.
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
     * Stop the animation
     */
    private void stopProgressAnimation() {
        // Hides the bar and interrupts the thread held in mThread, which then ends at its next
        // sleep. progressStatus keeps its value.
        mProgressBar.setVisibility(View.GONE);
        if (mThread != null) {
            mThread.interrupt();
        }
    }
}
