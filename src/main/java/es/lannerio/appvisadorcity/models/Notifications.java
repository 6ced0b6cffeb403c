/*
 * Gson wrapper for the notices list with two filters: one keeps notices whose server flag is
 * false, and the badge check further asks DataManager, by id, whether each of those was read
 * locally.
 */
package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import es.lannerio.appvisadorcity.managers.DataManager;

import java.util.ArrayList;
import java.util.List;

public class Notifications {

    @SerializedName("notifications")
    @Expose
    private List<Notification> notifications = null;

    public List<Notification> getNotifications() {
        return notifications;
    }

    /**
     * The notices the server has not marked read.
     */
    public List<Notification> getUnreadNotifications() {
        final List<Notification> unread = new ArrayList<>();
        // Needs the notifications key in the JSON; notices are walked in server order, and that
        // order is kept.
        for (final Notification notification : notifications) {
            if (!notification.isRead()) {
                unread.add(notification);
            }
        }
        return unread;
    }

    /**
     * True when some notice is unread both on the server and locally.
     */
    public boolean userHasUnreadNotifications() {
        // Returns at the first notice that both sources count as unread; an all-read list, or an
        // empty one, gives false.
        for (final Notification notification : getUnreadNotifications()) {
            if (!DataManager.getInstance().isRead(notification.getId())) {
                return true;
            }
        }
        return false;
    }
}
