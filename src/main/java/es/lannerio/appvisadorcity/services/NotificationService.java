package es.lannerio.appvisadorcity.services;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.google.gson.Gson;

import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.managers.NetworkManager;
import es.lannerio.appvisadorcity.models.Notifications;
import es.lannerio.appvisadorcity.utils.CustomRequest;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Service class to manage the communication with the server.
 */
public class NotificationService extends BaseNetworkService {

    private static final String TAG = NotificationService.class.getSimpleName();
    public static final String BROADCAST_SETUP_NOTIFICATIONS_ADAPTER = "cat.llinarsdelvalles.app.SetupAdapter";

    /**
     * Request to the server the latest notifications.
     */
    public static void retrieveNotifications(final Context context) {
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("since_time", DataManager.getInstance().getFirstTimeLaunch());

        // Include if the user is logged in order to retrieve the User's Notifications
        if (DataManager.getInstance().isUserLogged()) {
            postParams.put("user_id", DataManager.getInstance().getCurrentUser().getUserId());
        }

        String url = String.format("%snotifications", "http://api.town.example/api/");

        CustomRequest request = new CustomRequest(Request.Method.POST, url, postParams,
                response -> parseNotificationsSuccess(context, response.toString()),
                error -> errorResponse(error, TAG, context, null));

        NetworkManager.getInstance(context).addToRequestQueue(context, request);
    }

    /**
     * Request the marking of a specific Notification as read.
     */
    public static void readNotification(final Context context, String notificationId) {
        if (DataManager.getInstance().isUserLogged()) {
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("user_id", DataManager.getInstance().getCurrentUser().getUserId());
            postParams.put("notification_id", notificationId);

            String url = String.format("%snotifications/read", "http://api.town.example/api/");

            CustomRequest request = new CustomRequest(Request.Method.POST, url, postParams,
                    response -> retrieveNotifications(context),
                    error -> errorResponse(error, TAG, context, null));

            NetworkManager.getInstance(context).addToRequestQueue(context, request);
        }
    }

    /**
     * Check if the response retrieved from the server contains any valid data and deliver it using
     * a LocalBroadcast.
     * @param response String object containing the Notifications.
     */
    private static void parseNotificationsSuccess(final Context context, final String response) {
        // Convert String to POJO
        Gson gson = new Gson();
        Notifications notifications = gson.fromJson(response, Notifications.class);

        if (notifications != null && notifications.getNotifications() != null) {
            DataManager.getInstance().setNotifications(notifications);

            //If there's at least 1 unread Notification, show the banner
            if (notifications.userHasUnreadNotifications()) {
                Intent intent = new Intent(PCTUtils.BROADCAST_SHOW_BANNER);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            Intent intent = new Intent(BROADCAST_SETUP_NOTIFICATIONS_ADAPTER);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Request a bulk update of the provided Notifications as read.
     * @param notifications Set of Notification IDs to update.
     */
    static void readBulkNotification(final Context context, Set<String> notifications) {
        if (DataManager.getInstance().isUserLogged()) {
            // Setup POST parameters and execute POST query
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("user_id", DataManager.getInstance().getCurrentUser().getUserId());

            List<String> arrayList = new ArrayList<>(notifications);
            for (int i = 0; i < arrayList.size(); i++) {
                String notification = arrayList.get(i);
                postParams.put(String.format("notification_ids[%s]", i), notification);
            }

            String url = String.format("%snotifications/bulkread", "http://api.town.example/api/");

            CustomRequest request = new CustomRequest(Request.Method.POST, url, postParams,
                    response -> parseNotificationsSuccess(context, response.toString()),
                    error -> errorResponse(error, TAG, context, null));
            NetworkManager.getInstance(context).addToRequestQueue(context, request);
        }
    }
}
