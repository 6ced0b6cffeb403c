/*
 * Reports a citizen alert list request either with the parsed alerts or with the parsed error.
 */
package es.lannerio.appvisadorcity;

import es.lannerio.appvisadorcity.models.PCTCitizenAlertError;
import es.lannerio.appvisadorcity.models.PCTCitizenAlerts;

public interface CitizenAlertGetCallback {
    void completedCallback(PCTCitizenAlerts alerts);

    void errorCallback(PCTCitizenAlertError error);
}
