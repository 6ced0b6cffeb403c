/*
 * Delivers a raw JSON response, which callers such as POIsManager parse with Gson.
 */
package es.lannerio.appvisadorcity;

import org.json.JSONObject;

public interface POIsCallback {
    void completedCallback(JSONObject response);
}
