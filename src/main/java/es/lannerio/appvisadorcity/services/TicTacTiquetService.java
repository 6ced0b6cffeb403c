package es.lannerio.appvisadorcity.services;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;

import es.lannerio.appvisadorcity.TicTacTiquetCallback;
import es.lannerio.appvisadorcity.managers.NetworkManager;
import es.lannerio.appvisadorcity.models.Events;
import es.lannerio.appvisadorcity.utils.CustomRequest;

import java.util.HashMap;

/**
 * Service class to manage the communication with the server to retrieve a list of upcoming
 * events using the TicTacTiquet platform.
 */
public class TicTacTiquetService extends BaseNetworkService {

    private final static String TAG = TicTacTiquetService.class.getSimpleName();

    /**
     * Request to the server a list of the upcoming events.
     * @param context Calling context.
     * @param callback Transfer data using callback after the server has provided a response
     */
    public static void getEvents(final Context context, final TicTacTiquetCallback callback) {

        //No POST parameters are needed, but we're going to create an empty HashMap to avoid passing NULL
        HashMap<String, String> postParams = new HashMap<>();

        CustomRequest request = new CustomRequest(Request.Method.POST,
                "https://www.entrapolis.com/en/llistat-events/?text=&numEsdeveniments=24&numElements=0&lang=ca&since_timestamp=&application_id=YOUR_APPLICATION_ID",
                postParams,
                response -> {
                    Events events = new Gson().fromJson(response.toString(), Events.class);
                    callback.completedCallback(events);
                },
                error -> {
                    callback.completedCallback(null);
                    errorResponse(error, TAG, context.getApplicationContext(), null);
                });

        NetworkManager.getInstance(context).addToRequestQueue(context, request);
    }

}
