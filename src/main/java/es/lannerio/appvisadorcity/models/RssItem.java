/*
 * Plain serializable model for news and agenda items, filled through setters rather than Gson. Its
 * ordering comes from the start date: compareTo parses both items' startDate with
 * PCTUtils.DATE_ISO_PATTERN in a Spanish locale, and cellStartDateString reformats the same parse
 * with PCTUtils.DATE_PATTERN for display. The other fields pass through unchanged.
 */
package es.lannerio.appvisadorcity.models;

import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * An item of the news or agenda feed. Agenda start dates come as "yyyy-MM-dd HH:mm:ss"; items
 * sort by start date.
 */
public class RssItem implements Serializable, Comparable<RssItem> {

    /**
     * The two feeds an item can come from; no field of this class stores which one.
     */
    public enum RssType {
        NEWS, CALENDAR
    }

    private String title;
    private String link;
    private String descriptionText;
    private String shortDescriptionText;
    private String guid;
    private String pubDate;
    private String logo;
    /**
     * Only a setter exists; the text is read back through parseStartDateToDate or
     * cellStartDateString.
     */
    private String startDate;
    private String endDate;
    private String place;

    /**
     * Returns null when the start date cannot be parsed.
     */
    public Date parseStartDateToDate() {
        Date date = null;
        try {
            // A new SimpleDateFormat is built on each call, since that class is not thread-safe
            // and no instance is shared here.
            date = new SimpleDateFormat(PCTUtils.DATE_ISO_PATTERN, new Locale("es")).parse(startDate);
        } catch (ParseException e) {
            Timber.e(e);
        }
        return date;
    }

    /**
     * The start date for a list cell, e.g. "07-05-2024 10:00h".
     */
    public String cellStartDateString() {
        final Date date = parseStartDateToDate();
        // An unparsable start date gives an empty string, so a list cell shows a blank date.
        return date == null ? "" : new SimpleDateFormat(PCTUtils.DATE_PATTERN, new Locale("es")).format(date);
    }

    @Override
    public int compareTo(RssItem other) {
        // Both dates are parsed again on every comparison, and both must parse, since a null Date
        // has no compareTo; sorting needs valid start dates on all items.
        return parseStartDateToDate().compareTo(other.parseStartDateToDate());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public String getShortDescriptionText() {
        return shortDescriptionText;
    }

    public void setShortDescriptionText(String shortDescriptionText) {
        this.shortDescriptionText = shortDescriptionText;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }
}
