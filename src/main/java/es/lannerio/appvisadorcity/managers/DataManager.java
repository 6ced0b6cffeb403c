/*
 * Holds the app's shared state in one lazily created singleton and saves a few pieces of it to one
 * private SharedPreferences file. Network results (notifications, categories, POIs, routes, news
 * and calendar text, complaint and alarm types) live only in memory through setters, while the
 * user, read notification ids, the citizenship request flag, complaint types and the first launch
 * time are also written to disk. Each retrieve method reads its key back into the matching field
 * and is paired with a store method. The user's login state decides how unread notifications are
 * counted, and the complaint being composed is built up here and then turned into request
 * parameters.
 */
package es.lannerio.appvisadorcity.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import es.lannerio.appvisadorcity.models.AlarmTypes;
import es.lannerio.appvisadorcity.models.Categories;
import es.lannerio.appvisadorcity.models.Complaint;
import es.lannerio.appvisadorcity.models.ComplaintTypes;
import es.lannerio.appvisadorcity.models.Datum;
import es.lannerio.appvisadorcity.models.Notification;
import es.lannerio.appvisadorcity.models.Notifications;
import es.lannerio.appvisadorcity.models.POIs;
import es.lannerio.appvisadorcity.models.Routes;
import es.lannerio.appvisadorcity.models.User;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class DataManager {

    private static final String PREFERENCES = "cat.llinarsdelvalles.app:Preferences";

    private static final String PREFERENCES_USER = "cat.llinarsdelvalles.app:User";
    private static final String PREFERENCES_NOTIFICATIONS = "cat.llinarsdelvalles.app:Notification";
    private static final String PREFERENCES_FIRST_TIME = "cat.llinarsdelvalles.app:FirstTimeLaunch";
    private static final String PREFERENCES_REQUESTED_CITIZENSHIP = "cat.llinarsdelvalles.app:RequestedCitizenship";
    private static final String PREFERENCES_COMPLAINT_TYPES = "cat.llinarsdelvalles.app:ComplaintTypes";

    /**
     * Created on first call to getInstance and kept for the life of the process.
     */
    private static DataManager mInstance;

    private Notifications notifications;
    private User currentUser;
    /**
     * Ids the user has opened, kept as a set so an id counts once however often it is read.
     */
    private HashSet<String> readNotifications = new HashSet<>();
    private Complaint currentComplaint;
    private Categories categories;
    private POIs pois;
    private Routes routes;
    private Datum selectedData;
    private String newsResponse, calendarResponse;
    private long firstTimeLaunch;
    private ComplaintTypes types;
    private AlarmTypes alarmTypes;
    private boolean hasCitizenAlerts = false;

    private DataManager() {
    }

    /**
     * Synchronized so two threads calling at once cannot each create their own instance.
     */
    public synchronized static DataManager getInstance() {
        if (mInstance == null) {
            mInstance = new DataManager();
        }
        return mInstance;
    }

    public void setNotifications(Notifications notifications) {
        this.notifications = notifications;
    }

    /**
     * Returns an empty list rather than null before notifications are loaded, so callers can
     * iterate at once.
     */
    public List<Notification> getNotifications() {
        if (notifications != null) {
            return notifications.getNotifications();
        }
        return new ArrayList<>();
    }

    /**
     * Logged-in users get the unread list from the loaded notifications. Guests get the loaded
     * notifications whose ids are not read locally, e.g. 10 notifications with 3 of them read
     * gives 7. Returns 0 until notifications are set.
     */
    public int getUnreadNotifications() {
        if (notifications != null) {
            if(isUserLogged()){
                return notifications.getUnreadNotifications().size();
            }else{
                int unread = 0;
                for (Notification notification : notifications.getNotifications()) {
                    if (!readNotifications.contains(notification.getId())) unread++;
                }
                return unread;
            }
        }

        return 0;
    }

    /**
     * The user must be non-null because its id is read at once; the id goes to Crashlytics only
     * when present, so crash reports stay unlabelled otherwise.
     */
    public void setCurrentUser(User user) {
        currentUser = user;
        final String userId = user.getUserId();
        if (userId != null) {
            FirebaseCrashlytics.getInstance().setUserId(userId);
        }
    }

    public User getCurrentUser() {
        return currentUser;
    }

    /**
     * Creates an empty complaint on demand, so callers never get null and can fill fields step by
     * step.
     */
    public Complaint getCurrentComplaint() {
        if (currentComplaint == null) {
            currentComplaint = new Complaint();
        }
        return currentComplaint;
    }


    public void setCurrentComplaint(Complaint currentComplaint) {
        this.currentComplaint = currentComplaint;
    }

    public Categories getCategories() {
        return categories;
    }

    /**
     * Package-private, so only classes in this package can replace the categories.
     */
    void setCategories(Categories categories) {
        this.categories = categories;
    }

    public POIs getPois() {
        return pois;
    }

    /**
     * Package-private like setCategories.
     */
    void setPois(POIs pois) {
        this.pois = pois;
    }

    public Routes getRoutes() {
        return routes;
    }

    public void setRoutes(Routes routes) {
        this.routes = routes;
    }

    public Datum getSelectedData() {
        return selectedData;
    }

    public void setSelectedData(Datum selectedData) {
        this.selectedData = selectedData;
    }

    public String getCalendarResponse() {
        return calendarResponse;
    }

    public void setCalendarResponse(String calendarResponse) {
        this.calendarResponse = calendarResponse;
    }

    public String getNewsResponse() {
        return newsResponse;
    }

    public void setNewsResponse(String newsResponse) {
        this.newsResponse = newsResponse;
    }

    public String getFirstTimeLaunch() {
        // Integer division of the stored epoch milliseconds by PCTUtils.MILLISECONDS, so any
        // remainder is dropped before the text is made.
        return String.valueOf(firstTimeLaunch / PCTUtils.MILLISECONDS);
    }

    /**
     * Returns the live set, not a copy, so changes made by callers show up in isRead and in the
     * count of unread notifications.
     */
    public HashSet<String> getReadNotifications() {
        return readNotifications;
    }

    public ComplaintTypes getTypes() {
        return types;
    }

    public void setTypes(ComplaintTypes types) {
        this.types = types;
    }

    public boolean hasCitizenAlerts() {
        return hasCitizenAlerts;
    }

    public void setCitizenAlerts(boolean hasCitizenAlerts) {
        this.hasCitizenAlerts = hasCitizenAlerts;
    }

    public AlarmTypes getAlarmTypes() {
        return alarmTypes;
    }

    public void setAlarmTypes(AlarmTypes alarmTypes) {
        this.alarmTypes = alarmTypes;
    }

    /**
     * Static but writes the singleton's current user as JSON; the commit is synchronous and its
     * result tells whether the write reached disk.
     */
    public static Boolean storeUser(final Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(PREFERENCES_USER, new Gson().toJson(getInstance().currentUser));
        return editor.commit();
    }

    public Boolean deleteUser(final Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.remove(PREFERENCES_USER);
        // Memory is cleared only after the stored copy is really removed, so the two never
        // disagree after a failed commit.
        final boolean result = editor.commit();
        if (result) {
            currentUser = null;
        }
        return result;
    }

    public void retrieveUser(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Leaves any in-memory user untouched when nothing is stored.
        if (prefs.contains(PREFERENCES_USER)) {
            String cachedUser = prefs.getString(PREFERENCES_USER, "");
            currentUser = new Gson().fromJson(cachedUser, User.class);
        }
    }

    public Boolean isUserLogged() {
        // A user counts as logged in only with a non-empty email and a non-null id; a stored guest
        // object without either is not logged in.
        return (currentUser != null && !TextUtils.isEmpty(currentUser.getEmail()) && currentUser.getUserId() != null);
    }

    public Boolean isUserCitizen() {
        return (currentUser != null && (currentUser.isCitizen()));
    }

    public static boolean hasRequestedCitizenship(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREFERENCES_REQUESTED_CITIZENSHIP, false);
    }

    public static void requestCitizenship(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // apply writes in the background, so the flag is visible at once through these preferences
        // but may reach disk later.
        prefs.edit().putBoolean(PREFERENCES_REQUESTED_CITIZENSHIP, true).apply();
    }

    public static void deleteCitizenshipRequest(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().remove(PREFERENCES_REQUESTED_CITIZENSHIP).apply();
    }

    public void retrieveReadNotifications(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Copies the returned set because Android does not allow the set returned by getStringSet
        // to be modified, and readNotification adds to this one.
        readNotifications = new HashSet<>(prefs.getStringSet(PREFERENCES_NOTIFICATIONS, new HashSet<String>()));
    }

    public void readNotification(final Context context, final String id) {
        // Only new ids cause a write, so reading the same notification again costs no disk access.
        if (!readNotifications.contains(id)) {
            readNotifications.add(id);
            final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(PREFERENCES_NOTIFICATIONS, readNotifications);
            editor.commit();
        }
    }

    public Boolean isRead(final String id) {
        return readNotifications.contains(id);
    }

    public void deleteComplaint() {
        currentComplaint = null;
    }

    /**
     * Reads currentComplaint directly, so it must already exist, for example through
     * getCurrentComplaint.
     */
    public HashMap<String, String> getComplaintParameters() {
        final HashMap<String, String> params = new HashMap<>();
        params.put("longitude", currentComplaint.getLongitude());
        params.put("latitude", currentComplaint.getLatitude());
        params.put("address", currentComplaint.getAddress());
        params.put("description", currentComplaint.getDetails());
        params.put("incidence_type", currentComplaint.getType());
        return params;
    }

    public boolean hasLocation() {
        final boolean hasAddress = currentComplaint.getAddress() != null && !currentComplaint.getAddress().isEmpty();
        // Coordinates are compared as text, so only the exact string "0" counts as missing; a null
        // value counts as present. With an address, latitude "41.6" and longitude "0" the result
        // is false.
        final boolean hasLatitude = !"0".equalsIgnoreCase(currentComplaint.getLatitude());
        final boolean hasLongitude = !"0".equalsIgnoreCase(currentComplaint.getLongitude());
        return (hasAddress && hasLatitude && hasLongitude);
    }

    // Keeps the stored first launch time, or stores the current time on the very first launch
    public void storeFirstTimeLaunch(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // The current time is taken first so it serves as the default when the stored value is
        // read back.
        firstTimeLaunch = new Date().getTime();
        if (prefs.contains(PREFERENCES_FIRST_TIME)) {
            firstTimeLaunch = prefs.getLong(PREFERENCES_FIRST_TIME, firstTimeLaunch);
        } else {
            editor.putLong(PREFERENCES_FIRST_TIME, firstTimeLaunch);
            editor.apply();
        }
    }

    /**
     * Saves the singleton's complaint types as JSON with a synchronous commit, pairing with
     * retrieveTypes.
     */
    public static Boolean storeTypes(final Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(PREFERENCES_COMPLAINT_TYPES, new Gson().toJson(getInstance().types));
        return editor.commit();
    }

    public void retrieveTypes(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs.contains(PREFERENCES_COMPLAINT_TYPES)) {
            String cachedTypes = prefs.getString(PREFERENCES_COMPLAINT_TYPES, "");
            types = new Gson().fromJson(cachedTypes, ComplaintTypes.class);
        }
    }
}
