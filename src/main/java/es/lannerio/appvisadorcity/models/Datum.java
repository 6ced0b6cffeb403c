package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A home button. The url is an "app:" key or a web address; outside web addresses open in
 * another app.
 */
public class Datum {

    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("url")
    @Expose
    public String url;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("outside")
    @Expose
    private boolean outside;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    public boolean getOutside() {
        return outside;
    }
}
