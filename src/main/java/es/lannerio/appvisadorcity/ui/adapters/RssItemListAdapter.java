/*
 * Backs a list view with RSS items of one type, fixed when the adapter is built. The type decides
 * which date each row shows. Rows are recycled, and each row's image is loaded by Picasso.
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
import es.lannerio.appvisadorcity.models.RssItem;

import java.util.ArrayList;

/**
 * News or agenda rows: title, date (the publication date for news, the start for the agenda) and
 * image.
 */
public class RssItemListAdapter extends BaseAdapter {

    /**
     * The list is kept as passed in, not copied.
     */
    private final ArrayList<RssItem> mItems;
    private final RssItem.RssType mType;
    private final LayoutInflater mInflater;

    public RssItemListAdapter(Context context, ArrayList<RssItem> items, RssItem.RssType type) {
        mItems = items;
        mType = type;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_rss_item, parent, false);
        }
        RssItem item = mItems.get(position);
        ((TextView) convertView.findViewById(R.id.txtTitle)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.txtDate)).setText(mType == RssItem.RssType.CALENDAR ? item.cellStartDateString() : item.getPubDate());
        ImageView logo = convertView.findViewById(R.id.imgLogo);
        // The image is scaled to 80 by 80 pixels and centre-cropped, with the launcher icon shown
        // until it loads. Picasso cancels any earlier load into the same recycled ImageView.
        Picasso.get().load(item.getLogo()).resize(80, 80).centerCrop().placeholder(R.drawable.ic_launcher).into(logo);
        return convertView;
    }
}
