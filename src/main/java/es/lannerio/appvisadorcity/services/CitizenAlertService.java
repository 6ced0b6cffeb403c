/*
 * Sends, lists and applies to citizen alerts against the city API. send builds form parameters and
 * goes one of two ways: with a file it hands everything to UploadService, and without one it posts
 * through the shared Volley queue and reports the outcome through the callback. Replies are JSON
 * that Gson maps onto model classes. Failures go through BaseNetworkService.errorResponse, which
 * logs, shows a toast and closes the dialog if one is given.
 */
package es.lannerio.appvisadorcity.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.google.gson.Gson;

import es.lannerio.appvisadorcity.CitizenAlertErrorCallback;
import es.lannerio.appvisadorcity.CitizenAlertGetCallback;
import es.lannerio.appvisadorcity.CitizenAlertPostCallback;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.managers.NetworkManager;
import es.lannerio.appvisadorcity.models.PCTCitizenAlert;
import es.lannerio.appvisadorcity.models.PCTCitizenAlertError;
import es.lannerio.appvisadorcity.models.PCTCitizenAlerts;
import es.lannerio.appvisadorcity.services.upload.UploadRequest;
import es.lannerio.appvisadorcity.services.upload.UploadService;
import es.lannerio.appvisadorcity.utils.CustomRequest;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Services for citizen alerts
 */
public class CitizenAlertService extends BaseNetworkService {

    private static final String TAG = "CitizenAlertService";
    /**
     * Seconds; converted to a 20000 ms initial timeout for the retry policy.
     */
    private static final int DURATION = 20;

    public static void send(Context context, ProgressDialog dialog, String title, String description,
                            String address, String longitude,
                            String latitude, Uri fileUri, CitizenAlertPostCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // Requires a current user in DataManager. A null user fails here before any request is
        // built.
        params.put("user_id", DataManager.getInstance().getCurrentUser().getUserId());
        params.put("title", title);

        // Optional fields that are null are left out of the form entirely rather than sent empty.
        if (description != null) {
            params.put("description", description);
        }
        if (address != null) {
            params.put("address", address);
        }
        if (longitude != null) {
            params.put("longitude", longitude);
        }
        if (latitude != null) {
            params.put("latitude", latitude);
        }

        if (fileUri != null) {
            // On the upload path the dialog is not dismissed and the callback is never called.
            upload(context, "http://city-api.example/api/alert", PCTUtils.getPath(context, fileUri), params);
        } else {
            CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST,
                    "http://city-api.example/api/alert",
                    params,
                    response -> {
                        dismissProgress(dialog);
                        // The same JSON is first read as an error object. A non-null message marks
                        // the reply as a failure, whatever other fields it has.
                        PCTCitizenAlertError citizenAlertError = new Gson().fromJson(response.toString(),
                                PCTCitizenAlertError.class);
                        if (citizenAlertError != null && citizenAlertError.getMessage() != null) {
                            callback.errorCallback(citizenAlertError);
                        } else {
                            // Reached only when there is no error message. The callback gets the
                            // parsed alert, which Gson may return as null.
                            PCTCitizenAlert citizenAlert = new Gson().fromJson(response.toString(),
                                    PCTCitizenAlert.class);
                            callback.completedCallback(citizenAlert);

                            if (citizenAlert != null && citizenAlert.getDescription() != null) {
                                Timber.d(response.toString());
                            }
                        }
                    }, error -> errorResponse(error, TAG, context.getApplicationContext(), dialog));

            // A 20 s timeout with Volley's default retry count and backoff multiplier. The request
            // built in get uses the queue defaults instead.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(DURATION),
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Add a request to our queue.
            NetworkManager.getInstance(context).addToRequestQueue(context, jsonObjectRequest);
        }
    }


    /**
     * Copies every form parameter into the multipart request next to the file at the given path.
     * If starting the upload throws, the exception is only logged and the caller is not told.
     */
    private static void upload(Context context, String url, String path, HashMap<String, String> params) {
        UploadRequest request = new UploadRequest(context, url);
        // Append file to upload to request.
        request.addFileToUpload(path);
        // Append parameters to request.
        for (String key : params.keySet()) {
            request.addParameter(key, params.get(key));
        }

        // Submit the request.
        try {
            UploadService.startUpload(request);
        } catch (Exception exc) {
            Timber.e(exc);
        }
    }

    /**
     * Sends no parameters, and the error handler has no dialog to close, so a failure only logs
     * and shows a toast.
     */
    public static void get(Context context, CitizenAlertGetCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.GET,
                "http://city-api.example/api/alert",
                params,
                response -> {
                    PCTCitizenAlerts pctCitizenAlerts = new Gson().fromJson(response.toString(), PCTCitizenAlerts.class);
                    callback.completedCallback(pctCitizenAlerts);
                }, error -> errorResponse(error, TAG, context.getApplicationContext(), null));

        // Add a request to our queue.
        NetworkManager.getInstance(context).addToRequestQueue(context, jsonObjectRequest);
    }

    public static void apply(Context context, String citizenAlertId, CitizenAlertErrorCallback callback) {
        String strUrl = String.format("%scitizen/%s/apply", "http://city-api.example/api/", citizenAlertId);
        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST,
                strUrl,
                null,
                response -> {
                    // Success is signalled by calling errorCallback with null. The response body
                    // is not read.
                    callback.errorCallback(null);
                }, error -> errorResponse(error, TAG, context.getApplicationContext(), null));
        // Add a request to our queue.
        NetworkManager.getInstance(context).addToRequestQueue(context, jsonObjectRequest);
    }
}
