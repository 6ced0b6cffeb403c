/*
 * Wraps the user endpoints under one API base URL. Most calls go through post, which dismisses the
 * progress dialog and passes the JSONObject answer on. isError then decides by the presence of
 * error_msg, and a success either stores the answered user through setUser or just reports null.
 * updateUser and listLocations build their own requests so that network failures also reach their
 * callbacks. Every call after login takes user_id from DataManager's current user, so those calls
 * need a logged-in user.
 */
package es.lannerio.appvisadorcity.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import es.lannerio.appvisadorcity.ErrorCallback;
import es.lannerio.appvisadorcity.LocationsCallback;
import es.lannerio.appvisadorcity.MapCallback;
import es.lannerio.appvisadorcity.UserCallback;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.managers.NetworkManager;
import es.lannerio.appvisadorcity.models.AsyncTaskWrapperResponse;
import es.lannerio.appvisadorcity.models.ErrorResponse;
import es.lannerio.appvisadorcity.models.Locations;
import es.lannerio.appvisadorcity.models.Location;
import es.lannerio.appvisadorcity.models.User;
import es.lannerio.appvisadorcity.utils.CustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's account and saved locations on the API, and the address look-up for a location.
 */
public class UserService extends BaseNetworkService {

    /**
     * Passed to errorResponse with every network failure.
     */
    private static final String TAG = "UserService";
    /**
     * Base for every path below; paths are appended directly, so each is written without a leading
     * slash.
     */
    private static final String URL = "http://city-api.example/api/";

    /**
     * The plain password is kept because setUser stores it with the user; any error_msg answer
     * becomes the generic user error, whatever its text.
     */
    public static void login(final Context context, final ProgressDialog dialog, final String email,
                             final String password, final ErrorCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        post(context, dialog, "user/login", params, response -> {
            if (isError(response)) {
                callback.completedCallback(ErrorResponse.createUserError(context));
            } else {
                setUser(context, response, password);
                callback.completedCallback(null);
            }
        });
    }

    /**
     * The local user is deleted only after the server accepts the logout; after an error answer it
     * stays stored.
     */
    public static void logout(final Context context, final ProgressDialog dialog, final ErrorCallback callback) {
        post(context, dialog, "user/logout", userParams(), response -> {
            if (isError(response)) {
                callback.completedCallback(ErrorResponse.createLogoutError(context));
            } else {
                DataManager.getInstance().deleteUser(context);
                callback.completedCallback(null);
            }
        });
    }

    /**
     * params must hold a "password" entry, since setUser stores that value; without it the stored
     * password is null.
     */
    public static void register(final Context context, final ProgressDialog dialog, final Map<String, String> params,
                                final ErrorCallback callback) {
        post(context, dialog, "user/register", params, response -> {
            if (isError(response)) {
                callback.completedCallback(ErrorResponse.createRegisterError(context));
            } else {
                setUser(context, response, params.get("password"));
                callback.completedCallback(null);
            }
        });
    }

    /**
     * Shows no dialog. A network failure still calls completedCallback with the generic user
     * error, while an error answer passes the server's own ErrorResponse parsed from the JSON.
     */
    public static void updateUser(final Context context, final String name, final String lastName, final String phone,
                                  final String nif, final UserCallback callback) {
        HashMap<String, String> params = userParams();
        params.put("name", name);
        params.put("last_name", lastName);
        params.put("phone", phone);
        params.put("nif", nif);
        CustomRequest request = new CustomRequest(Request.Method.POST, URL + "user/update", params,
                response -> {
                    if (isError(response)) {
                        callback.completedCallback(new Gson().fromJson(response.toString(), ErrorResponse.class));
                    } else {
                        // The answer has no password, so the current one is carried over before
                        // the new user object replaces the old one.
                        setUser(context, response, DataManager.getInstance().getCurrentUser().getPassword());
                        callback.successCallback();
                    }
                }, error -> {
                    errorResponse(error, TAG, context.getApplicationContext(), null);
                    callback.completedCallback(ErrorResponse.createUserError(context));
                });
        NetworkManager.getInstance(context).addToRequestQueue(context, request);
    }

    public static void changePassword(final Context context, final ProgressDialog dialog, final String password,
                                      final String newPassword, final ErrorCallback callback) {
        HashMap<String, String> params = userParams();
        params.put("password", password);
        params.put("new_password", newPassword);
        post(context, dialog, "user/password", params, response -> {
            if (isError(response)) {
                callback.completedCallback(ErrorResponse.createChangePasswordError(context));
            } else {
                // Keeps the automatic login working with the new password.
                DataManager.getInstance().getCurrentUser().setPassword(newPassword);
                // Runs after setPassword, so the stored copy carries the new password.
                DataManager.storeUser(context);
                callback.completedCallback(null);
            }
        });
    }

    /**
     * The answer is parsed without checking error_msg, so a refusal arrives as a Locations whose
     * getErrorMessage is set; a network failure passes null instead.
     */
    public static void listLocations(final Context context, final LocationsCallback callback) {
        CustomRequest request = new CustomRequest(Request.Method.POST, URL + "user/locations", userParams(),
                response -> callback.completedCallback(new Gson().fromJson(response.toString(), Locations.class)),
                error -> {
                    errorResponse(error, TAG, context.getApplicationContext(), null);
                    callback.completedCallback(null);
                });
        NetworkManager.getInstance(context).addToRequestQueue(context, request);
    }

    /**
     * No progress dialog; the callback gets null on success. A network failure only reaches
     * errorResponse, so the callback is then not called.
     */
    public static void addLocation(final Context context, final Location location, final ErrorCallback callback) {
        post(context, null, "user/locations/add", locationParams(location), response ->
                callback.completedCallback(isError(response) ? ErrorResponse.createLocationError(context) : null));
    }

    /**
     * Same as addLocation plus the id key, which names the saved place to change; the location
     * must have come from the server so that getId is set.
     */
    public static void updateLocation(final Context context, final Location location, final ErrorCallback callback) {
        HashMap<String, String> params = locationParams(location);
        params.put("id", location.getId());
        post(context, null, "user/locations/update", params, response ->
                callback.completedCallback(isError(response) ? ErrorResponse.createUpdateLocationError(context) : null));
    }

    /**
     * Gives the position of an address ('+' for spaces), or null when nothing is found.
     */
    public static void getLocationFromAddress(final Context context, final String address, final MapCallback callback) {
        // Uri.encode leaves '+' and ',' as they are and turns a space into %20, so "Major+5,City"
        // passes unchanged.
        String url = String.format("http://geocode.city.example/maps/api/geocode/json?address=%s", Uri.encode(address, "+,"));
        // A GET with no parameters; the failure listener only reports through errorResponse, so
        // the callback runs only when an answer arrives.
        CustomRequest request = new CustomRequest(Request.Method.GET, url, null,
                response -> {
                    AsyncTaskWrapperResponse wrapperResponse = null;
                    JSONArray results = response.optJSONArray("results");
                    // Only the first result is used; an empty or missing results array leaves the
                    // response null.
                    if (results != null && results.length() > 0) {
                        JSONObject result = results.optJSONObject(0);
                        JSONObject location = result.optJSONObject("geometry").optJSONObject("location");
                        wrapperResponse = new AsyncTaskWrapperResponse();
                        wrapperResponse.setAddress(result.optString("formatted_address"));
                        wrapperResponse.setLocation(new LatLng(location.optDouble("lat"), location.optDouble("lng")));
                    }
                    callback.completedCallback(wrapperResponse);
                }, error -> errorResponse(error, TAG, context.getApplicationContext(), null));
        NetworkManager.getInstance(context).addToRequestQueue(context, request);
    }

    /**
     * Shared POST path. The dialog, which may be null, is dismissed before the listener runs; on a
     * network failure errorResponse receives the dialog and the listener is never called.
     */
    private static void post(final Context context, final ProgressDialog dialog, String path, Map<String, String> params,
                             final com.android.volley.Response.Listener<JSONObject> listener) {
        CustomRequest request = new CustomRequest(Request.Method.POST, URL + path, params,
                response -> {
                    dismissProgress(dialog);
                    listener.onResponse(response);
                }, error -> errorResponse(error, TAG, context.getApplicationContext(), dialog));
        NetworkManager.getInstance(context).addToRequestQueue(context, request);
    }

    private static boolean isError(JSONObject response) {
        // JSONObject.isNull is true for a missing key or JSON null, so an answer fails only when
        // error_msg holds a value: {"user_id":"5"} passes and {"error_msg":"x"} fails.
        return !response.isNull("error_msg");
    }

    /**
     * Makes the answered user the current one, with the typed password, and stores it.
     */
    private static void setUser(Context context, JSONObject response, String password) {
        // Gson skips answer keys User has no field for, and the answer carries no password, hence
        // setPassword right after.
        User user = new Gson().fromJson(response.toString(), User.class);
        user.setPassword(password);
        DataManager.getInstance().setCurrentUser(user);
        // Comes after setCurrentUser because storeUser takes no user argument and writes whatever
        // is current.
        DataManager.storeUser(context);
    }

    /**
     * Requires a current user in DataManager; each call made after login starts from this map and
     * adds its own keys.
     */
    private static HashMap<String, String> userParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", DataManager.getInstance().getCurrentUser().getUserId());
        return params;
    }

    /**
     * Keys match Location's serialized names, so the server gets the shape it returns; null fields
     * go into the map as null values.
     */
    private static HashMap<String, String> locationParams(Location location) {
        HashMap<String, String> params = userParams();
        params.put("name", location.getName());
        params.put("street", location.getStreet());
        params.put("number", location.getNumber());
        params.put("floor", location.getFloor());
        params.put("door", location.getDoor());
        params.put("lat", location.getLat());
        params.put("lng", location.getLng());
        params.put("check_alarm", location.getCheckAlarm());
        return params;
    }
}
