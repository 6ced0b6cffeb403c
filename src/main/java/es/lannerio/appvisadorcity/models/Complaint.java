/*
 * Gson model used both ways: the form fills it through setters before it is sent, and a server
 * answer also fills id and createdDate, which have no setters. Coordinates and every other value
 * travel as text.
 */
package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The complaint being written, and the stored one the server answers with. A latitude or
 * longitude of "0" means no place was picked.
 */
public class Complaint {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("incidence_type")
    @Expose
    private String type;
    @SerializedName("description")
    @Expose
    private String details;
    @SerializedName("address")
    @Expose
    private String address;
    /**
     * A JSON answer without latitude keeps this initial value, since Gson fills an instance made
     * through the implicit no-argument constructor, whose field initializers run first.
     */
    @SerializedName("latitude")
    @Expose
    private String latitude = "0";
    /**
     * Same default and missing-key rule as latitude; the two are set separately, so a caller
     * changing the place sets both.
     */
    @SerializedName("longitude")
    @Expose
    private String longitude = "0";
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("created_date")
    @Expose
    private String createdDate;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCreatedDate() {
        return createdDate;
    }
}
