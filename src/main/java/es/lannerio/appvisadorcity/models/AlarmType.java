package es.lannerio.appvisadorcity.models;

import android.graphics.Color;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A silent alarm type; color is a "#RRGGBB" text.
 */
public class AlarmType {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("color")
    @Expose
    private String color;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The colour value, for setBackgroundColor.
     */
    public int getResourceColor() {
        return Color.parseColor(color);
    }
}
