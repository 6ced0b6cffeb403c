/*
 * Gson model of a point that keeps every value as JSON text and converts on demand: getPosition
 * parses the coordinates into a LatLng for the map, and the Context overload of getImage turns the
 * category id into a drawable lookup through PCTUtils. The no-argument getImage instead returns
 * the image text from the JSON.
 */
package es.lannerio.appvisadorcity.models;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import es.lannerio.appvisadorcity.utils.PCTUtils;

/**
 * A point of interest or a route waypoint. Category is a category id.
 */
public class Point {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("category")
    @Expose
    private String category;
    @SerializedName("latitude")
    @Expose
    private String latitude;
    @SerializedName("longitude")
    @Expose
    private String longitude;
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("external_image")
    @Expose
    private String externalImage;

    /**
     * Double.parseDouble throws NumberFormatException for non-numeric text and
     * NullPointerException when a coordinate is missing; for example "41.5" and "2.1" give
     * LatLng(41.5, 2.1).
     */
    public LatLng getPosition() {
        return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
    }

    /**
     * The drawable "icon_category_<category>", or 0 when there is none.
     */
    public int getImage(Context context) {
        // A category id of "7" looks up the name "icon_category_7".
        return PCTUtils.getDrawableResource(context, "icon_category_" + category);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Same name as the Context version, but returns the image text, not a resource id.
     */
    public String getImage() {
        return image;
    }

    public String getExternalImage() {
        return externalImage;
    }
}
