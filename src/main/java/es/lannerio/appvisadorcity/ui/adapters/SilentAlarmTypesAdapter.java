/*
 * Shows alarm types as rows from list_silent_alarm, each with the type's name on a background
 * coloured by that type. A holder kept as the row tag caches the title and the layout whose colour
 * is set. Row ids come from the type's id, with the position used when that id is not numeric.
 */
package es.lannerio.appvisadorcity.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.models.AlarmType;

import java.util.List;

import timber.log.Timber;

public class SilentAlarmTypesAdapter extends BaseAdapter {

    private final List<AlarmType> mList;
    private final LayoutInflater mInflater;

    public SilentAlarmTypesAdapter(List<AlarmType> alarmTypes, Context context) {
        mList = alarmTypes;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // No null check, so the list must be non-null before the adapter is attached.
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Defaults to the position. Long.parseLong throws NumberFormatException for a non-numeric
        // or null id, which is logged and leaves the position in place.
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
        SilentAlarmViewHolder viewHolder;

        // The holder is made only when a row is first inflated and travels with it as the tag for
        // later reuse.
        if (convertView == null) {
            // view not initialized yet
            convertView = mInflater.inflate(R.layout.list_silent_alarm, parent, false);
            viewHolder = new SilentAlarmViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SilentAlarmViewHolder) convertView.getTag();
        }

        viewHolder.fillViewHolder(mList.get(position));
        return convertView;
    }

    private static class SilentAlarmViewHolder {
        private final TextView mTxtTitle;
        private final ConstraintLayout mConstraintLayout;

        SilentAlarmViewHolder(View view) {
            mTxtTitle = view.findViewById(R.id.txtTitle);
            mConstraintLayout = view.findViewById(R.id.constraintLayout);
        }

        /**
         * Fill the view with the alarm type's data
         *
         * @param alarmType silent alarm type
         */
        void fillViewHolder(final AlarmType alarmType) {
            mTxtTitle.setText(alarmType.getName());
            // setBackgroundColor takes a packed ARGB colour, so getResourceColor must return a
            // resolved colour value rather than a resource id. It is set again on every bind, so
            // recycled rows take the new type's colour.
            mConstraintLayout.setBackgroundColor(alarmType.getResourceColor());
        }
    }
}
