/*
 * Gson wrapper that carries either the locations array or an error_msg text from the same
 * endpoint; empty() treats a missing list and an empty one alike.
 */
package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's saved locations, or an error message.
 */
public class Locations {

    @SerializedName("locations")
    @Expose
    private List<Location> locations = null;
    @SerializedName("error_msg")
    @Expose
    private String errorMessage;

    public List<Location> getLocations() {
        return locations;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean empty() {
        return locations == null || locations.isEmpty();
    }
}
