package es.lannerio.appvisadorcity.managers;

import android.content.Context;

import com.android.volley.Request;
import com.google.firebase.messaging.FirebaseMessaging;

import es.lannerio.appvisadorcity.utils.CustomRequest;

import java.util.HashMap;

import timber.log.Timber;

/**
 * Sends the device's push token to the API, with the user id when logged in.
 */
public class PushNotificationManager {

    /**
     * Fetches the Firebase messaging token asynchronously and, once it arrives, posts it with the
     * platform name to the register endpoint through the shared Volley queue.
     */
    public static void sendPushNotificationID(final Context context) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("device_id", token);
            params.put("platform", "android");
            // Checked inside the listener, so the login state when the token arrives counts, not
            // the state when this method was called; a device registered before login is sent
            // without a user id.
            if (DataManager.getInstance().isUserLogged()) {
                params.put("user_id", DataManager.getInstance().getCurrentUser().getUserId());
            }
            // The result is only logged through Timber; neither success nor failure reaches the
            // caller.
            CustomRequest request = new CustomRequest(Request.Method.POST,
                    "http://api.town.example/api/push/register", params,
                    response -> Timber.d("Push id registered: %s", response),
                    error -> Timber.e(error));
            NetworkManager.getInstance(context).addToRequestQueue(context, request);
        });
    }
}
