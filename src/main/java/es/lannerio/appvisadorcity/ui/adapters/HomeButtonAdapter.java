/*
 * Builds square grid cells entirely in code. Each cell is a RelativeLayout holding a cropped image
 * loaded with Picasso, a round red badge in the top-right corner, and sometimes a translucent
 * overlay. Child views are found again in recycled cells through integer tags. The badge shows the
 * unread count from DataManager, and only on the item whose url is "app:avisos". The overlay
 * covers the "app:alerta-ciutadana" item when there is no current user or the user is not a
 * citizen. Both read DataManager when a cell is drawn, so changes show only after the grid
 * redraws.
 */
package es.lannerio.appvisadorcity.ui.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Datum;

import java.util.List;

public class HomeButtonAdapter extends BaseAdapter {

    // Size of each cell
    private final int mCellWidth;

    // List of items to store
    private final List<Datum> mList;
    private final Context mContext;
    /**
     * Divides the cell side to get the badge diameter.
     */
    private static final int PART = 4;

    public HomeButtonAdapter(int size, List<Datum> list, Context context) {
        this.mCellWidth = size;
        this.mList = list;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Datum getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports the same id, so ids cannot tell cells apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout layout;
        // These tags locate the image, the badge and the overlay inside a recycled cell through
        // findViewWithTag. They must match the values set when the cell is built.
        Integer imageTag = 1, badgeTag = 2, overlayTag = 3;

        // Built on every call and shared by the cell, its image and the overlay, so all three span
        // the full mCellWidth square.
        AbsListView.LayoutParams cellLayoutParams =
                new AbsListView.LayoutParams(this.mCellWidth, this.mCellWidth);
        // If the view is not instantiated yet
        if (convertView == null) {
            // Instantiate the view
            layout = new RelativeLayout(mContext);
            layout.setLayoutParams(cellLayoutParams);

            // ImageView
            ImageView imageView = new ImageView(mContext);
            imageView.setLayoutParams(cellLayoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            imageView.setTag(imageTag); // Number to obtain info from tag

            // Badge count per alerts
            int badgeSize = mCellWidth / PART;
            TextView textView = new TextView(mContext);
            textView.setLayoutParams(new AbsListView.LayoutParams(badgeSize, badgeSize));
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(badgeSize/2);
            gradientDrawable.setColor(ContextCompat.getColor(mContext, R.color.red));
            textView.setBackground(gradientDrawable);
            textView.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
            textView.setLines(1);
            textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            textView.setGravity(Gravity.CENTER);
            textView.setTag(badgeTag); // Number to obtain info from tag
            textView.setX(mCellWidth - badgeSize);
            // Starts hidden; the bind step below decides per item whether it appears.
            textView.setVisibility(View.GONE);

            // Add them
            layout.addView(imageView);
            layout.addView(textView);
        } else {
            layout = (RelativeLayout) convertView;
        }

        Datum datum = mList.get(position);

        // Overlay for disabled alarm; a recycled cell drops the one it had
        layout.removeView(layout.findViewWithTag(overlayTag));
        // The null check short-circuits before isCitizen is called. The non-short-circuit & still
        // evaluates the url test every time, so getUrl() must never return null.
        boolean notCitizenAndAlarm = (DataManager.getInstance().getCurrentUser() == null ||
                !DataManager.getInstance().getCurrentUser().isCitizen()) &
                datum.getUrl().contentEquals("app:alerta-ciutadana");
        if (notCitizenAndAlarm) {
            ImageView overlay = new ImageView(mContext);
            overlay.setLayoutParams(cellLayoutParams);
            overlay.setBackgroundColor(ContextCompat.getColor(mContext, R.color.overlay));
            overlay.setTag(overlayTag);
            // Added last, so it draws above both the image and the badge.
            layout.addView(overlay);
        }

        ImageView view = layout.findViewWithTag(imageTag);
        String image = datum.getImage();
        // Loaded on every bind, so a recycled cell gets the current item's image.
        Picasso.get().load(image).into(view);

        TextView badge = layout.findViewWithTag(badgeTag);
        int count = DataManager.getInstance().getUnreadNotifications();
        // Any positive count shows; zero or a different url hides the badge again, clearing state
        // left from a recycled cell.
        if (count > 0 && datum.getUrl().contentEquals("app:avisos")) {
            badge.setText(String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }

        return layout;
    }
}
