/*
 * Delivers one geocoder result, the formatted address with its coordinates, to the caller.
 */
package es.lannerio.appvisadorcity;

import es.lannerio.appvisadorcity.models.AsyncTaskWrapperResponse;

public interface MapCallback {
    void completedCallback(AsyncTaskWrapperResponse response);
}
