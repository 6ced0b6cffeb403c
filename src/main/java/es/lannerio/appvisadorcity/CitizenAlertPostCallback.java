/*
 * Reports a posted citizen alert either with the parsed alert or with the parsed error.
 */
package es.lannerio.appvisadorcity;

import es.lannerio.appvisadorcity.models.PCTCitizenAlert;
import es.lannerio.appvisadorcity.models.PCTCitizenAlertError;

public interface CitizenAlertPostCallback {
    void completedCallback(PCTCitizenAlert alert);

    void errorCallback(PCTCitizenAlertError error);
}
