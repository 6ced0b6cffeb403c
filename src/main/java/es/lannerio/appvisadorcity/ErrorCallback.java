package es.lannerio.appvisadorcity;

import es.lannerio.appvisadorcity.models.ErrorResponse;

/**
 * Gets null on success, or the error.
 */
public interface ErrorCallback {
    void completedCallback(ErrorResponse response);
}
