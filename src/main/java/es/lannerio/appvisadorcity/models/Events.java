/*
 * Groups the events Gson reads from the "results" key into a TreeMap keyed by year and month. Keys
 * sort as text, and zero padding of the month keeps that order the same as calendar order for
 * four-digit years. getSize reports the number of events only after getEventsByMonth has run on a
 * non-empty list.
 */
package es.lannerio.appvisadorcity.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class Events {

    @SerializedName("results")
    @Expose
    private final List<Event> eventList = null;

    /**
     * Stays 0 until getEventsByMonth runs, and counts events skipped for lacking a date too.
     */
    private int size = 0;

    public List<Event> getEvents() {
        return eventList;
    }

    public TreeMap<String, List<Event>> getEventsByMonth() {

        final TreeMap<String, List<Event>> eventByMonth = new TreeMap<>();

        if (eventList != null && eventList.size() > 0) {
            size = eventList.size();

            final Calendar calendar = Calendar.getInstance();

            for (final Event event : eventList) {
                // An event without a readable date belongs to no month.
                final Date date = event.getDate() == null ? null : event.getFormattedDate();
                if (date == null) {
                    continue;
                }
                calendar.setTime(date);

                final int month = calendar.get(Calendar.MONTH);
                final int year = calendar.get(Calendar.YEAR);

                // Calendar.MONTH counts from 0, so a March event gets a key ending in "-02".
                final String key = String.format(new Locale("es"), "%d-%02d", year, month);

                List<Event> events = new ArrayList<>();
                // An existing month's list is appended in place; a new month starts a fresh list,
                // and put stores it either way.
                if (eventByMonth.containsKey(key)) {
                    events = eventByMonth.get(key);
                    events.add(event);
                } else {
                    events.add(event);
                }

                eventByMonth.put(key, events);
            }

        }
        return eventByMonth;
    }

    public int getSize() {
        return size;
    }
}
