/*
 * Reports a user update: successCallback with nothing on success, completedCallback with the error
 * otherwise.
 */
package es.lannerio.appvisadorcity;

import es.lannerio.appvisadorcity.models.ErrorResponse;

public interface UserCallback {
    void successCallback();

    void completedCallback(ErrorResponse response);
}
