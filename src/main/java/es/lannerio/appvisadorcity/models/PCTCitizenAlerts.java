/*
 * Gson model holding the list of citizen alerts read from the "alerts" key; the list stays null
 * when that key is absent.
 */
package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PCTCitizenAlerts {

    @SerializedName("alerts")
    @Expose
    private List<PCTCitizenAlert> alerts = null;

    public List<PCTCitizenAlert> getAlerts() {
        return alerts;
    }

    public void setAlerts(final List<PCTCitizenAlert> alerts) {
        this.alerts = alerts;
    }

}
