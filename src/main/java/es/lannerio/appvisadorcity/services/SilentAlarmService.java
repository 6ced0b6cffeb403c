/*
 * Sends silent-alarm requests through the shared NetworkManager queue and hands Gson-parsed models
 * back to caller callbacks. Alarm types and the user's alarms are fetched by POST and the whole
 * response is parsed into one model. The two public activateSilentAlarm overloads build parameters
 * from either a saved location id or raw coordinates, then both delegate to one private overload
 * that posts them. Only activation calls its callback on failure, with null; the two fetch methods
 * report errors only through errorResponse.
 */
package es.lannerio.appvisadorcity.services;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;

import es.lannerio.appvisadorcity.SilentAlarmCallback;
import es.lannerio.appvisadorcity.SilentAlarmTypesCallback;
import es.lannerio.appvisadorcity.SilentAlarmsCallback;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.managers.NetworkManager;
import es.lannerio.appvisadorcity.models.Alarm;
import es.lannerio.appvisadorcity.models.AlarmTypes;
import es.lannerio.appvisadorcity.models.Alarms;
import es.lannerio.appvisadorcity.utils.CustomRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SilentAlarmService extends BaseNetworkService {
    private static final String TAG = "SilentAlarmService";

    public static void getSilentAlarmTypes(final Context context, SilentAlarmTypesCallback callback) {
        // Posts with no parameters; on a failed request the callback is never invoked, so callers
        // waiting on it get no signal.
        CustomRequest request = new CustomRequest(Request.Method.POST, "http://api.town.example/api/alarms/types/", null,
                response -> callback.callback(new Gson().fromJson(response.toString(), AlarmTypes.class)),
                error -> errorResponse(error, TAG, context.getApplicationContext(), null));

        NetworkManager.getInstance(context).addToRequestQueue(context, request);
    }

    public static void getSilentAlarm(final Context context, SilentAlarmsCallback callback) {
        HashMap<String, String> postParams = new HashMap<>();
        // The current user is dereferenced directly, with no isUserLogged check like the one
        // NotificationService uses before reading it.
        postParams.put("user_id", DataManager.getInstance().getCurrentUser().getUserId());

        CustomRequest request = new CustomRequest(Request.Method.POST,
                "https://api.town.example/api/alarm/detail/", postParams,
                response -> callback.callback(new Gson().fromJson(response.toString(), Alarms.class)),
                error -> errorResponse(error, TAG, context.getApplicationContext(), null));

        NetworkManager.getInstance(context).addToRequestQueue(context, request);
    }


    /**
     * Identifies the alarm place by a stored user location id rather than coordinates.
     */
    public static void activateSilentAlarm(final Context context, String locationId, String alarmTypeId, SilentAlarmCallback callback) {
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("user_id", DataManager.getInstance().getCurrentUser().getUserId());
        postParams.put("user_locations_id", locationId);
        postParams.put("alarm_type_id", alarmTypeId);

        activateSilentAlarm(context, postParams, callback);
    }

    /**
     * Coordinates are sent exactly as the caller formats them; no parsing or range check happens
     * here.
     */
    public static void activateSilentAlarm(final Context context, String latitude, String longitude, String alarmTypeId, SilentAlarmCallback callback) {
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("user_id", DataManager.getInstance().getCurrentUser().getUserId());
        postParams.put("user_latitude", latitude);
        postParams.put("user_longitude", longitude);
        postParams.put("alarm_type_id", alarmTypeId);

        activateSilentAlarm(context, postParams, callback);
    }

    /**
     * Both public overloads end here, so the endpoint and response handling live in one place.
     */
    private static void activateSilentAlarm(final Context context, HashMap<String, String> postParams, SilentAlarmCallback callback) {
        CustomRequest request = new CustomRequest(Request.Method.POST, "https://api.town.example/api/alarm/add/", postParams,
                response -> {
                    try {
                        // The alarm may come wrapped in an "alarm" object or at the top level
                        JSONObject jsonObject;
                        if (response.has("alarm")) {
                            jsonObject = response.getJSONObject("alarm");
                        } else {
                            jsonObject = response;
                        }

                       callback.callback(new Gson().fromJson(jsonObject.toString(), Alarm.class));
                    } catch (JSONException e) {
                        Timber.e(e);
                        // Reached when "alarm" is present but is not a JSON object; the caller
                        // gets null, the same result as a network failure.
                        callback.callback(null);
                    }
                },
                error -> {
                    errorResponse(error, TAG, context.getApplicationContext(), null);
                    // Calling back with null after logging ensures activation always answers its
                    // caller, unlike the fetch methods above.
                    callback.callback(null);
                });

        NetworkManager.getInstance(context).addToRequestQueue(context, request);
    }
}
