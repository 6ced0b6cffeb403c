/*
 * Flattens events grouped by month into one list in which each month key becomes a header row
 * followed by that month's events. A header is an Event carrying only the key as its date. getView
 * tells the two kinds apart by whether the title is null. Headers use list_event_section and show
 * a month name and year; events use list_event with image, title, day and hour. Each row is
 * inflated anew on every call, because the two kinds need different layouts.
 */
package es.lannerio.appvisadorcity.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.models.Event;
import es.lannerio.appvisadorcity.models.Events;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class EventsListAdapter extends BaseAdapter {

    private List<Event> events = new ArrayList<>();
    private final Context context;
    private final LayoutInflater mInflater;

    public EventsListAdapter(Context context, Events events) {

        if (events != null) {
            // A TreeMap iterates its keys in ascending string order, so zero-padded year-month
            // keys come out in chronological order.
            TreeMap<String, List<Event>> eventsByMonth = events.getEventsByMonth();

            for (String key : eventsByMonth.keySet()) {
                // getView relies on this placeholder having a null title to draw it as a section
                // header rather than an event.
                Event month = new Event();
                month.setDate(key);
                this.events.add(month);

                if (eventsByMonth.containsKey(key)) {
                    List<Event> eventsPerMonth = eventsByMonth.get(key);
                    if (eventsPerMonth != null) {
                        this.events.addAll(eventsPerMonth);
                    }
                }
            }
        }

        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        Event event = events.get(position);

        if (event.getTitle() != null) {
            view = mInflater.inflate(R.layout.list_event, parent, false);

            TextView txtEventTitle = view.findViewById(R.id.txtEventTitle);
            TextView txtDate = view.findViewById(R.id.txtEventDay);
            TextView txtHour = view.findViewById(R.id.txtEventHour);

            ImageView imgEvent = view.findViewById(R.id.imgEvent);
            ImageView imgEventDay = view.findViewById(R.id.imgEventDay);
            // The image is loaded only for a non-empty URL; otherwise imgEvent keeps whatever the
            // layout defines.
            if (event.getImage() != null && event.getImage().length() > 0) {
                Picasso.get().load(event.getImage()).into(imgEvent);
            }

            // Event Title
            txtEventTitle.setText(event.getTitle());

            // Image
            imgEventDay.setImageBitmap(PCTUtils.setPrimaryColor(context, R.drawable.icon_calendar));

            // Date
            txtDate.setText(event.getDay());

            // Hour
            txtHour.setText(event.getHour());
        } else { // Section
            view = mInflater.inflate(R.layout.list_event_section, parent, false);

            TextView txtTitle = view.findViewById(R.id.txtTitle);

            // On a light primary colour the header text is switched to black so it stays readable.
            if (PCTUtils.isLight(R.color.colorPrimary)) {
                txtTitle.setTextColor(context.getResources().getColor(android.R.color.black));
            }

            String[] months = context.getResources().getStringArray(R.array.months);
            String date = event.getDate();

            // The date is expected as "year-month". For example, "Y-03" splits into ["Y", "03"],
            // so months[3] is shown followed by "Y". The month number indexes the array directly.
            // A key that does not split into exactly two parts leaves the title as inflated.
            String[] parts = date.split("-");

            if (parts.length == 2) {
                int month = Integer.valueOf(parts[1]);
                txtTitle.setText(String.format("%s %s", months[month], parts[0]));
            }
        }

        return view;
    }
}
