/*
 * Shows the notification list with pull-to-refresh and opens a detail screen when an item is
 * tapped. Loading is asynchronous: onResume and a swipe ask NotificationService to retrieve
 * notifications. The list is rebuilt only when the service's setup broadcast reaches
 * mSetupReceiver, which calls setupAdapter to read the notifications from DataManager. The
 * receiver is registered in onCreateView and unregistered in onDetach, both through the
 * application context's LocalBroadcastManager.
 */
package es.lannerio.appvisadorcity.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Datum;
import es.lannerio.appvisadorcity.models.Notification;
import es.lannerio.appvisadorcity.services.NotificationService;
import es.lannerio.appvisadorcity.ui.activities.NotificationDetailActivity;
import es.lannerio.appvisadorcity.ui.adapters.NotificationListAdapter;
import es.lannerio.appvisadorcity.utils.PCTUtils;

public class NotificationFragment extends Fragment {

    /**
     * Components
     */
    private ListView mListView = null;
    private TextView mMessage = null;
    private NotificationListAdapter notificationListAdapter = null;
    private SwipeRefreshLayout mSwipeRefreshLayout = null;

    /**
     * Sends the tapped notification's id and HTML content to the detail activity; the bundle is
     * sized for exactly those two extras.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), NotificationDetailActivity.class);
            Bundle b = new Bundle(2);
            // The position comes from the adapter currently set on the list, so it always refers
            // to the list built by the latest setupAdapter call.
            Notification notification = (Notification) notificationListAdapter.getItem(position);
            b.putString("id", notification.getId());
            b.putString("contentHtml", notification.getContentHtml());
            intent.putExtras(b);
            startActivity(intent);
        }
    };


    public static NotificationFragment newInstance(){
        return new NotificationFragment();
    }

    public NotificationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_notification, container, false);
        mListView = rootView.findViewById(R.id.listview);
        mMessage = rootView.findViewById(R.id.txtNotifications);
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A swipe only starts retrieval; the spinner keeps running until the setup
                        // broadcast arrives and setupAdapter stops it.
                        NotificationService.retrieveNotifications(getActivity());
                    }
                }
        );
        mListView.setOnItemClickListener(itemClickListener);
        if(getActivity() != null) {
            // Each time the view is created, a hide-banner broadcast goes out, and then the
            // receiver starts listening for the notifications-ready broadcast.
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(PCTUtils.BROADCAST_HIDE_BANNER));
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mSetupReceiver, new IntentFilter(NotificationService.BROADCAST_SETUP_NOTIFICATIONS_ADAPTER));
        }
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(getActivity() != null){
            // The title comes from the Datum selected in DataManager when there is one, otherwise
            // the generic notifications title is used.
            if (DataManager.getInstance().getSelectedData() != null) {
                Datum datum = DataManager.getInstance().getSelectedData();
                getActivity().setTitle(datum.getTitle());
            } else {
                getActivity().setTitle(R.string.title_notifications);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retrieval is requested on every resume, so returning from the detail screen reloads the
        // list.
        NotificationService.retrieveNotifications(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(getActivity() != null) {
            // Unregisters through the same application-context LocalBroadcastManager used for
            // registration, so the receiver stops getting refresh broadcasts after detach.
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mSetupReceiver);
        }
    }

    /**
     * Rebuilds the list from scratch: it detaches the old adapter, hides the empty message and
     * wraps DataManager's current notifications. An empty result leaves the list without an
     * adapter and shows the message instead.
     */
    private void setupAdapter() {
        if(getActivity() != null) {
            mListView.setAdapter(null);
            mMessage.setVisibility(View.GONE);
            notificationListAdapter = new NotificationListAdapter(DataManager.getInstance().getNotifications(), getActivity().getApplicationContext());
            if (notificationListAdapter.getCount() > 0) {
                mListView.setAdapter(notificationListAdapter);
            } else {
                mMessage.setVisibility(View.VISIBLE);
            }
        }
        // Runs even when there is no activity, so the refresh spinner always stops once the
        // broadcast is handled.
        mSwipeRefreshLayout.setRefreshing(false);
    }


    /**
     * Broadcast Receiver to refresh the adapter
     */
    private final BroadcastReceiver mSetupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every matching broadcast rebuilds the adapter; the intent's contents are not read.
            setupAdapter();
        }
    };

}
