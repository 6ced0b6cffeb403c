/*
 * Gson model of a saved place that is read from the API, edited through its setters and sent back
 * field by field by UserService.locationParams, whose keys match these serialized names. The id
 * has no setter: it comes only from the server and is added to the parameters for updates.
 * toString builds the display address from the street parts.
 */
package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A saved place of the user. Lat and lng travel as text; checkAlarm is "1" or "0".
 */
public class Location {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("street")
    @Expose
    private String street;
    @SerializedName("number")
    @Expose
    private String number;
    @SerializedName("floor")
    @Expose
    private String floor;
    @SerializedName("door")
    @Expose
    private String door;
    @SerializedName("lat")
    @Expose
    private String lat;
    @SerializedName("lng")
    @Expose
    private String lng;
    /**
     * Kept as the JSON text; callers compare it themselves.
     */
    @SerializedName("check_alarm")
    @Expose
    private String checkAlarm;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getDoor() {
        return door;
    }

    public void setDoor(String door) {
        this.door = door;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getCheckAlarm() {
        return checkAlarm;
    }

    public void setCheckAlarm(String checkAlarm) {
        this.checkAlarm = checkAlarm;
    }

    /**
     * The address, e.g. "Carrer Major 5, 2n 1a"; empty floor and door are left out.
     */
    @Override
    public String toString() {
        // String concatenation turns a null street or number into the text "null".
        final StringBuilder address = new StringBuilder(street + " " + number);
        // For street "Major", number "5", floor "" and door "1a" the result is "Major 5 1a": the
        // empty floor is skipped, so no comma appears.
        if (floor != null && !floor.isEmpty()) {
            address.append(", ").append(floor);
        }
        // The door follows after a single space, after the floor when there is one; floor "2n" and
        // door "1a" give "Major 5, 2n 1a".
        if (door != null && !door.isEmpty()) {
            address.append(" ").append(door);
        }
        return address.toString();
    }
}
