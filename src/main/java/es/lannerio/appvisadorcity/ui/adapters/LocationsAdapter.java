/*
 * Lists locations using rows inflated from list_location with a title and subtitle. A view holder
 * is stored as each row's tag so its text views are looked up only once. The id of each row is
 * parsed from the location's id, falling back to its position.
 */
package es.lannerio.appvisadorcity.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.models.Location;

import java.util.List;

import timber.log.Timber;

public class LocationsAdapter extends BaseAdapter {

    private final List<Location> mList;
    private final LayoutInflater mInflater;

    public LocationsAdapter(List<Location> locations, Context context) {
        this.mList = locations;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null or empty list reports zero rows, so getItem and getView are not reached for it.
        return (mList != null && mList.size() > 0) ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Starts as the position so an unparsable id still returns something. For example, id "12"
        // gives 12, while a non-numeric or null id logs the exception through Timber and keeps the
        // position, such as 3.
        long id = position;
        try {
            id = Long.parseLong(mList.get(position).getId());
        } catch (NumberFormatException e) {
            Timber.e(e);
        }
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocationViewHolder viewHolder;

        // The holder is created and stored as the tag only on first inflation; recycled rows read
        // it back, which relies on every row having been built here.
        if (convertView == null) {
            // view not initialized yet
            convertView = mInflater.inflate(R.layout.list_location, parent, false);
            viewHolder = new LocationViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // view already defined, retrieve view holder
            viewHolder = (LocationViewHolder) convertView.getTag();
        }

        Location location = mList.get(position);
        viewHolder.fillLocationViewHolder(location);
        return convertView;
    }

    private static class LocationViewHolder {
        private final TextView mTxtTitle;
        private final TextView mTxtSubtitle;

        LocationViewHolder(View view) {
            mTxtTitle = view.findViewById(R.id.txtTitle);
            mTxtSubtitle = view.findViewById(R.id.txtCreated);
        }

        /**
         * Fill the view with the location's data
         *
         * @param location location
         */
        void fillLocationViewHolder(final Location location) {
            // The title uses the Location's toString(), and the name goes into the view with id
            // txtCreated.
            mTxtTitle.setText(location.toString());
            mTxtSubtitle.setText(location.getName());
        }
    }
}
