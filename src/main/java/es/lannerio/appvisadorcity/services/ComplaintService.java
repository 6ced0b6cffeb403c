/*
 * Submits complaints, also called incidences, and loads the list of complaint types from the city
 * API. sendComplaint adds the user id and the creation time to the caller's parameters. It then
 * either hands them to UploadService together with a file or posts them through the shared Volley
 * queue. A posted reply is checked for an error message before it is read as a Complaint and
 * stored in DataManager. Network failures go through BaseNetworkService.errorResponse.
 */
package es.lannerio.appvisadorcity.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import es.lannerio.appvisadorcity.ErrorCallback;
import es.lannerio.appvisadorcity.IncidenceCallback;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.managers.NetworkManager;
import es.lannerio.appvisadorcity.models.Complaint;
import es.lannerio.appvisadorcity.models.ComplaintTypes;
import es.lannerio.appvisadorcity.models.ErrorResponse;
import es.lannerio.appvisadorcity.services.upload.UploadRequest;
import es.lannerio.appvisadorcity.services.upload.UploadService;
import es.lannerio.appvisadorcity.utils.CustomRequest;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import timber.log.Timber;

public class ComplaintService extends BaseNetworkService {

    private static final String TAG = "ComplaintService";
    private static final int DURATION = 20;

    /**
     * Modifies the caller's map in place, so the two added keys remain in it after the call.
     */
    public static void sendComplaint(final Context context, ProgressDialog dialog, HashMap<String, String> params, Uri fileUri, final ErrorCallback callback) {
        params.put("user_id", DataManager.getInstance().getCurrentUser().getUserId());
        // Stamped with the device's current time, formatted with DATE_ISO_PATTERN in the Spanish
        // locale.
        params.put("created_date", new SimpleDateFormat(PCTUtils.DATE_ISO_PATTERN, new Locale("es")).format(new Date()));

        if (fileUri != null) {
            // With a file attached, the request goes to the upload service; the dialog is not
            // dismissed and the callback is not called from here.
            upload(context, "http://city-api.example/api/incidence", PCTUtils.getPath(context, fileUri), params);
        } else {
            CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST,
                    "http://city-api.example/api/incidence",
                    params,
                    new com.android.volley.Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            dismissProgress(dialog);
                            ErrorResponse errorResponse = new Gson().fromJson(response.toString(), ErrorResponse.class);
                            // Any server error message is replaced by a generic complaint error
                            // built from the context, so the server's text never reaches the
                            // callback.
                            if (errorResponse != null && errorResponse.getErrorMsg() != null) {
                                errorResponse = ErrorResponse.createComplaintError(context);
                            } else {
                                // A null passed to the callback means success. The parsed
                                // complaint is stored in DataManager rather than handed to the
                                // callback.
                                errorResponse = null;
                                Complaint complaint = new Gson().fromJson(response.toString(), Complaint.class);
                                DataManager.getInstance().setCurrentComplaint(complaint);
                            }

                            callback.completedCallback(errorResponse);
                        }
                    }, new com.android.volley.Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            errorResponse(error, TAG, context.getApplicationContext(), dialog);
                        }
                    });

            // A 20 s timeout with Volley's default retry count and backoff multiplier.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(DURATION),
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Add a request to our queue.
            NetworkManager.getInstance(context).addToRequestQueue(context, jsonObjectRequest);
        }
    }

    public static void getComplaintTypes(final Context context, final IncidenceCallback incidenceCallback) {
        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.GET,
                "http://city-api.example/api/incidencetypes",
                null,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The whole reply is mapped onto ComplaintTypes and handed to the
                        // callback. A failure only logs and shows a toast, and the callback is not
                        // called.
                        ComplaintTypes complaintTypes = new Gson().fromJson(response.toString(), ComplaintTypes.class);

                        incidenceCallback.completedCallback(complaintTypes);
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                errorResponse(error, TAG, context.getApplicationContext(), null);
            }
        });

        // Add a request to our queue.
        NetworkManager.getInstance(context).addToRequestQueue(context, jsonObjectRequest);
    }

    /**
     * Same as the upload helper in CitizenAlertService: it copies the parameters next to the file,
     * and if starting the upload throws, the exception is only logged.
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
}
