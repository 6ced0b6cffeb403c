package es.lannerio.appvisadorcity.services;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;

import es.lannerio.appvisadorcity.MapCallback;
import es.lannerio.appvisadorcity.POIsCallback;
import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.WaypointsCallback;
import es.lannerio.appvisadorcity.managers.NetworkManager;
import es.lannerio.appvisadorcity.models.AsyncTaskWrapperResponse;
import es.lannerio.appvisadorcity.utils.CustomRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Service class to manage the communication with AppVisador API.
 */
public class MapService extends BaseNetworkService {

    /**
     * Obtain the address based on the provided geolocation.
     * @param context Calling context.
     * @param currentLocation Current geolocation.
     * @param mapCallback Transfer data using callback after the server has provided a response.
     */
    public static void getBackupGeolocation(final Context context, final LatLng currentLocation,
                                            final MapCallback mapCallback) {
        String url = String.format(context.getString(R.string.geocode_url),
                currentLocation.latitude, currentLocation.longitude);

        CustomRequest request = new CustomRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String address;
                        try {
                            String status = response.getString("status");
                            Timber.i("status: %s", status);

                            if (status.equalsIgnoreCase("OK")) {
                                JSONArray results = response.getJSONArray("results");
                                JSONObject firstResult = results.getJSONObject(0);
                                address = firstResult.getString("formatted_address");
                            } else {
                                address = "";
                            }
                        } catch (JSONException e) {
                            Timber.e(e);
                            address = "No s'ha trobat l'adreça.";
                        }

                        AsyncTaskWrapperResponse wrapperResponse = new AsyncTaskWrapperResponse();
                        wrapperResponse.setAddress(address);

                        mapCallback.completedCallback(wrapperResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.e(error);
                        mapCallback.completedCallback(null);
                        Toast.makeText(context.getApplicationContext(),
                                context.getString(R.string.address_error), Toast.LENGTH_LONG).show();
                    }
                });

        NetworkManager.getInstance(context).addToRequestQueue(context, request);
    }

    /**
     * Request all categories provided by AppVisador API.
     * @param context Calling context.
     * @param callback Transfer data using callback after the server has provided a response.
     */
    public static void getCategories(final Context context, final POIsCallback callback) {
        CustomRequest request = new CustomRequest(Request.Method.GET,
                "http://api.town.example/api/pois-categories/get", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.completedCallback(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.e(error);
                    }
                });

        NetworkManager.getInstance(context).addToRequestQueue(context, request);
    }

    /**
     * Request all Points of Interest provided by AppVisador API.
     * @param context Calling context.
     * @param callback Transfer data using callback after the server has provided a response.
     */
    public static void getPOIs(final Context context, final POIsCallback callback) {
        CustomRequest request = new CustomRequest(Request.Method.GET,
                "http://api.town.example/api/pois/get?category=15", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.completedCallback(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.e(error);
                    }
                });

        NetworkManager.getInstance(context).addToRequestQueue(context, request);
    }

    /**
     * Request all routes provided by AppVisador API.
     * @param context Calling context.
     * @param callback Transfer data using callback after the server has provided a response.
     */
    public static void getRoutes(final Context context, final POIsCallback callback) {
        CustomRequest request = new CustomRequest(Request.Method.GET,
                "http://api.town.example/api/routes", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.completedCallback(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.e(error);
                    }
                });

        NetworkManager.getInstance(context).addToRequestQueue(context, request);
    }

    /**
     * Request all waypoints provided by the URL parameter.
     * @param context Calling context.
     * @param url Waypoints URL.
     * @param callback Transfer data using callback after the server has provided a response.
     */
    public static void getWaypoints(final Context context, String url,
                                    final WaypointsCallback callback) {
        CustomRequest request = new CustomRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.successCallback(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.e(error);
                        callback.failureCallback();
                    }
                });

        NetworkManager.getInstance(context).addToRequestQueue(context, request);
    }
}
