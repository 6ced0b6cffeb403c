/*
 * Shared helpers for the network services: report a Volley failure by logging it and showing a
 * toast, and close an optional progress dialog. The dialog is closed whether or not an error is
 * present.
 */
package es.lannerio.appvisadorcity.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;

import es.lannerio.appvisadorcity.R;

import java.nio.charset.StandardCharsets;

import timber.log.Timber;

abstract class BaseNetworkService {

    static void errorResponse(VolleyError error, String TAG, Context context, ProgressDialog dialog) {
        if (error != null) {
            // Logs the server's response body decoded as UTF-8 when there is one; otherwise it
            // logs the exception itself.
            if (error.networkResponse != null && error.networkResponse.data != null) {
                Timber.e("%s - Error: %s", TAG, new String(error.networkResponse.data, StandardCharsets.UTF_8));
            } else {
                Timber.e(error);
            }
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }
        dismissProgress(dialog);
    }
    
    /**
     * A null or already hidden dialog is left alone, so calling this twice is harmless.
     */
    static void dismissProgress(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
