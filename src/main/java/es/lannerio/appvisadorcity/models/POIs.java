/*
 * Gson wrapper for the points of interest, read from the "data" array of the POI response.
 */
package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class POIs {

    @SerializedName("data")
    @Expose
    private List<Point> data = null;

    public List<Point> getData() {
        return data;
    }
}
