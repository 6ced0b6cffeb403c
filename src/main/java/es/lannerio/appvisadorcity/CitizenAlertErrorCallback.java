/*
 * Hands a caller the parsed error of a failed citizen alert request.
 */
package es.lannerio.appvisadorcity;

import es.lannerio.appvisadorcity.models.PCTCitizenAlertError;

public interface CitizenAlertErrorCallback {
    void errorCallback(PCTCitizenAlertError error);
}
