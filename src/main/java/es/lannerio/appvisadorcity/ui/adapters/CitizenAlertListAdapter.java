/*
 * Shows citizen alerts as rows with a title and a description, inflated from list_citizen_alert. A
 * small holder keeps each row's two text views.
 */
package es.lannerio.appvisadorcity.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.models.PCTCitizenAlert;
import es.lannerio.appvisadorcity.models.PCTCitizenAlerts;

public class CitizenAlertListAdapter extends BaseAdapter {

    /**
     * Read through getAlerts() on every call, so the count and rows follow that list at call time.
     * Neither the object nor its list is null-checked, so both must be present.
     */
    private final PCTCitizenAlerts alerts;
    private final LayoutInflater mInflater;

    public CitizenAlertListAdapter(Context context, PCTCitizenAlerts alerts) {
        this.alerts = alerts;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return alerts.getAlerts().size();
    }

    @Override
    public Object getItem(int position) {
        return alerts.getAlerts().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids stay tied to a row only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CitizenAlertViewHolder viewHolder;

        // The holder is created once per inflated row and stored as its tag, so findViewById runs
        // only on first inflation. The cast in the else branch relies on every row this adapter
        // hands out carrying such a tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_citizen_alert, parent, false);
            viewHolder = new CitizenAlertViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // view already defined, retrieve view holder
            viewHolder = (CitizenAlertViewHolder) convertView.getTag();
        }

        PCTCitizenAlert alert = alerts.getAlerts().get(position);
        viewHolder.fillCitizenAlertViewHolder(alert);
        return convertView;
    }

    private static class CitizenAlertViewHolder {
        private final TextView mTxtTitle;
        private final TextView mTxtMessage;

        CitizenAlertViewHolder(View view) {
            mTxtTitle = view.findViewById(R.id.txtCitizenAlertTitle);
            mTxtMessage = view.findViewById(R.id.txtCitizenAlertMessage);
        }

        /**
         * Overwrites both fields on each bind, so a recycled row never shows the previous alert's
         * text.
         */
        void fillCitizenAlertViewHolder(PCTCitizenAlert citizenAlert) {
            mTxtTitle.setText(citizenAlert.getTitle());
            mTxtMessage.setText(citizenAlert.getDescription());
        }
    }
}
