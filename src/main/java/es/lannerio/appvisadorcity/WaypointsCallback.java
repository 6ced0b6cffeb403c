/*
 * Reports a waypoint request: the raw JSON response on success, or a bare failure signal.
 */
package es.lannerio.appvisadorcity;

import org.json.JSONObject;

public interface WaypointsCallback {
    void successCallback(JSONObject response);

    void failureCallback();
}
