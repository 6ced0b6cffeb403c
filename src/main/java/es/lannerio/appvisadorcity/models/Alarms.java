/*
 * Gson wrapper for the "alarms" array; getAlarms returns null when the response has no such key.
 */
package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's silent alarms.
 */
public class Alarms {

    @SerializedName("alarms")
    @Expose
    private List<Alarm> alarms = null;

    public List<Alarm> getAlarms() {
        return alarms;
    }
}
