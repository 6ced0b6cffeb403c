/*
 * Loads the home screen data from the city API, maps it onto Home with Gson and passes it to the
 * callback. The request is tagged with the class TAG so that cancelRequest can drop it. A failure
 * only logs and shows a toast.
 */
package es.lannerio.appvisadorcity.services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import es.lannerio.appvisadorcity.HomeCallback;
import es.lannerio.appvisadorcity.managers.NetworkManager;
import es.lannerio.appvisadorcity.models.Home;
import es.lannerio.appvisadorcity.utils.CustomRequest;

import org.json.JSONObject;

public class HomeService extends BaseNetworkService {

	private static final String TAG = "HomeService";

	public static void getHome(final Context context, final HomeCallback homeCallback) {
		CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.GET,
				"http://city-api.example/api/homescreen",
				null,
				new com.android.volley.Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Home home = new Gson().fromJson(response.toString(), Home.class);

						homeCallback.completedCallback(home);
					}
				}, new com.android.volley.Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				errorResponse(error, TAG, context.getApplicationContext(), null);
			}
		});
		// The tag is what cancelRequest matches on; without it the request could not be cancelled
		// as a group.
		jsonObjectRequest.setTag(TAG);
		// Add a request to our queue.
		NetworkManager.getInstance(context).addToRequestQueue(context, jsonObjectRequest);
	}

	public static void cancelRequest(Context context) {
		// Cancels every request in the queue tagged HomeService. Volley does not deliver a
		// cancelled request's response, so homeCallback is not called for it.
		NetworkManager.getInstance(context).getRequestQueue(context).cancelAll(TAG);
	}
}
