/*
 * Gson model of one calendar event with its title, link, image and date text. The date text is
 * parsed with PCTUtils.DATE_ISO_PATTERN in a Spanish locale, and getDay, getHour and
 * getFormattedDate each parse it again on their own. Parse failures are logged with Timber and
 * give an empty day, a bare "h" hour or a null date instead of an exception.
 */
package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class Event {

    @SerializedName("name")
    @Expose
    private String title;
    @SerializedName("url_widget")
    @Expose
    private String url;
    @SerializedName("image_url")
    @Expose
    private String image;
    @SerializedName("event_date")
    @Expose
    private String date;

    public String getDay() {
        final SimpleDateFormat sdf = new SimpleDateFormat(PCTUtils.DATE_ISO_PATTERN, new Locale("es"));
        String day = "";
        try {
            final Date date = sdf.parse(this.date);
            // The same formatter is reused and only its pattern changes, so the parsed date is
            // printed as the day of month without padding, e.g. "5".
            sdf.applyPattern("d");
            if (date != null) {
                day = sdf.format(date);
            }
        } catch (ParseException e) {
            Timber.e(e);
        }
        return day;
    }

    public String getHour() {
        final SimpleDateFormat sdf = new SimpleDateFormat(PCTUtils.DATE_ISO_PATTERN, new Locale("es"));
        String hour = "";
        try {
            final Date date = sdf.parse(this.date);
            // Pattern "k" gives the hour of day from 1 to 24, so an event at midnight shows "24h"
            // and one at 9 shows "9h".
            sdf.applyPattern("k");
            if (date != null) {
                hour = sdf.format(date);
            }
        } catch (ParseException e) {
            Timber.e(e);
        }
        return hour + "h";
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Returns null when the text does not match the pattern; Events checks the date for null
     * before calling this.
     */
    public Date getFormattedDate() {
        final SimpleDateFormat sdf = new SimpleDateFormat(PCTUtils.DATE_ISO_PATTERN, new Locale("es"));
        Date formattedDate = null;
        try {
            formattedDate = sdf.parse(date);
        } catch (ParseException e) {
            Timber.e(e);
        }
        return formattedDate;
    }
}
