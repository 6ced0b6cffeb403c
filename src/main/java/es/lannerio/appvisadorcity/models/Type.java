package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A complaint type. Types that force a location need a place picked on the map.
 */
public class Type {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("force_location")
    @Expose
    private boolean forceLocation;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isForceLocation() {
        return forceLocation;
    }
}
