/*
 * Gson model of the home screen: featured items from "destacats" and menu data from "data".
 * hasCitizenAlerts scans the data entries for one whose url is "app:alerta-ciutadana", ignoring
 * case, and stops at the first match.
 */
package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Home {

    @SerializedName("destacats")
    @Expose
    private List<Destacat> destacats = null;

    @SerializedName("data")
    @Expose
    private List<Datum> data = null;

    public List<Destacat> getDestacats() {
        return destacats;
    }

    public void setDestacats(final List<Destacat> destacats) {
        this.destacats = destacats;
    }

    public List<Datum> getData() {
        return data;
    }

    public void setData(final List<Datum> data) {
        this.data = data;
    }

    public boolean hasCitizenAlerts() {
        boolean hasFound = false;

        for (final Datum datum : data) {
            if (datum.url.equalsIgnoreCase("app:alerta-ciutadana")) {
                hasFound = true;
                break;
            }
        }

        return hasFound;
    }
}
