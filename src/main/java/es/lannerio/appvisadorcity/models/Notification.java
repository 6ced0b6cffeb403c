/*
 * Read-only Gson model of one notice; the content is kept as HTML text and the date as the
 * server's text. isRead gives the server flag, and Notifications combines it with DataManager's
 * local record.
 */
package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A notice. Read is the server's state for the logged-in user; guests keep theirs locally.
 */
public class Notification {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("content_html")
    @Expose
    private String contentHtml;
    @SerializedName("created_date")
    @Expose
    private String date;
    /**
     * A primitive, so a notice without a read key counts as unread.
     */
    @SerializedName("read")
    @Expose
    private boolean read;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContentHtml() {
        return contentHtml;
    }

    public String getDate() {
        return date;
    }

    public boolean isRead() {
        return read;
    }
}
