/*
 * Backs a list view with notifications. Each row shows the title and date, and unread rows get a
 * bold title and a visible mark. The read state is looked up each time a row is drawn, so a login
 * or logout changes how rows look at their next redraw.
 */
package es.lannerio.appvisadorcity.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Notification;

import java.util.List;

/**
 * Notice rows: title and date, unread ones in bold with a mark. Read is the notice's own state for
 * a logged-in user, and the locally kept state for a guest.
 */
public class NotificationListAdapter extends BaseAdapter {

    /**
     * The list is kept as passed in, not copied, so changes made by the caller show after the list
     * is redrawn.
     */
    private final List<Notification> mList;
    private final LayoutInflater mInflater;

    public NotificationListAdapter(List<Notification> notifications, Context context) {
        mList = notifications;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and every view below is set on each call, so nothing from the
        // row's previous notice remains.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_notification, parent, false);
        }
        Notification notification = mList.get(position);
        // For a guest, the read state comes from DataManager's own record, looked up by the
        // notice's id.
        boolean read = DataManager.getInstance().isUserLogged() ? notification.isRead() : DataManager.getInstance().isRead(notification.getId());

        TextView title = convertView.findViewById(R.id.txtTitle);
        title.setText(notification.getTitle());
        title.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
        ((TextView) convertView.findViewById(R.id.txtDate)).setText(notification.getDate());
        // INVISIBLE rather than GONE keeps the mark's space, so the row layout does not shift
        // between read and unread notices.
        convertView.findViewById(R.id.viewUnread).setVisibility(read ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }
}
