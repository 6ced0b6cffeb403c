/*
 * Gson model of the logged-in user, filled from the login, register and update answers in
 * UserService, which then sets the typed password on it. The citizen flag travels as text, and
 * isCitizen compares it to "1", so any other value, or none, reads false.
 */
package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The logged-in user. The password never comes from the server: it is set after login and kept
 * with the stored user for the automatic login. Citizen is "1" or "0".
 */
public class User {

    @SerializedName("user_id")
    @Expose
    private String userId;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("password")
    @Expose
    private String password;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Serialized as last_name, the key UserService.updateUser also sends.
     */
    @SerializedName("last_name")
    @Expose
    private String surname1;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("nif")
    @Expose
    private String nif;
    @SerializedName("citizen")
    @Expose
    private String citizen;
    @SerializedName("locations")
    @Expose
    private List<Location> locations = null;

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getSurname1() {
        return surname1;
    }

    public String getPhone() {
        return phone;
    }

    public String getNif() {
        return nif;
    }

    public boolean isCitizen() {
        return "1".equals(citizen);
    }

    public List<Location> getLocations() {
        return locations;
    }

    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    /**
     * Counts a missing locations list as zero, so callers need no null check.
     */
    public int getNumberOfLocations() {
        return locations == null ? 0 : locations.size();
    }
}
