/*
 * Shows one news or agenda item, which start passes whole as a Serializable extra, along with a
 * flag that tells the two kinds apart. onCreate reads both extras and chooses the title by kind.
 * It builds the date text, hides the image and the link button when the item has none, and renders
 * the description as HTML with tappable links. For the agenda, only the end date goes through
 * formatDate; the start date is used as cellStartDateString returns it.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.models.RssItem;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A news or agenda item: title, dates (start, end and place for the agenda), image, description
 * and a link to its page.
 */
public class RssItemDetailActivity extends AppCompatActivity {
    /**
     * start and onCreate must use these same keys for the extras.
     */
    private static final String ARG_ITEM = "cat.llinarsdelvalles.app:RssItem";
    private static final String ARG_CALENDAR = "cat.llinarsdelvalles.app:IsCalendar";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss_item_detail);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The item is used without a null check, so this screen must be started through start.
        final RssItem item = (RssItem) getIntent().getSerializableExtra(ARG_ITEM);
        // A missing flag means news.
        final boolean isCalendar = getIntent().getBooleanExtra(ARG_CALENDAR, false);
        setTitle(isCalendar ? R.string.title_calendar : R.string.title_news);

        ((TextView) findViewById(R.id.txtTitle)).setText(item.getTitle());

        TextView txtDate = findViewById(R.id.txtDate);
        if (isCalendar) {
            // The end and place are added on their own lines only when they are non-empty. For
            // example, an item with no end date but with a place shows the start line, a line
            // break, then the place line.
            String dates = getString(R.string.rss_start, item.cellStartDateString());
            if (!TextUtils.isEmpty(item.getEndDate())) {
                dates += "\n" + getString(R.string.rss_end, formatDate(item.getEndDate()));
            }
            if (!TextUtils.isEmpty(item.getPlace())) {
                dates += "\n" + getString(R.string.rss_place, item.getPlace());
            }
            txtDate.setText(dates);
        } else {
            // News shows its publication date exactly as the feed gives it.
            txtDate.setText(item.getPubDate());
        }

        ImageView imgDetail = findViewById(R.id.imgDetail);
        // A null or empty logo hides the image view, so no empty frame is left.
        if (TextUtils.isEmpty(item.getLogo())) {
            imgDetail.setVisibility(View.GONE);
        } else {
            Picasso.get().load(item.getLogo()).into(imgDetail);
        }

        // The full description when the feed has one, else the short one.
        String description = item.getDescriptionText() != null ? item.getDescriptionText() : item.getShortDescriptionText();
        // When both descriptions are null, the description view keeps the text from its layout.
        if (description != null) {
            TextView txtDescription = findViewById(R.id.txtDescription);
            txtDescription.setText(PCTUtils.getHtml(description));
            // Without this movement method, the links in the HTML would show but could not be
            // tapped.
            txtDescription.setMovementMethod(LinkMovementMethod.getInstance());
        }

        View btnLink = findViewById(R.id.btnLink);
        // The link opens inside the app through ContainerActivity, with the item's title as the
        // screen title.
        if (TextUtils.isEmpty(item.getLink())) {
            btnLink.setVisibility(View.GONE);
        } else {
            btnLink.setOnClickListener(v -> ContainerActivity.startWeb(this, item.getTitle(), item.getLink()));
        }
    }

    /**
     * "2024-05-07 12:00:00" becomes "07-05-2024 12:00h"; anything else is shown as it comes.
     */
    private static String formatDate(String isoDate) {
        try {
            // Both patterns come from PCTUtils and are read with a Spanish locale. The input is
            // parsed with DATE_ISO_PATTERN and then written out with DATE_PATTERN.
            Locale locale = new Locale("es");
            return new SimpleDateFormat(PCTUtils.DATE_PATTERN, locale).format(new SimpleDateFormat(PCTUtils.DATE_ISO_PATTERN, locale).parse(isoDate));
        } catch (ParseException e) {
            return isoDate;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void start(Context context, RssItem item, boolean isCalendar) {
        Intent intent = new Intent(context, RssItemDetailActivity.class);
        intent.putExtra(ARG_ITEM, item);
        intent.putExtra(ARG_CALENDAR, isCalendar);
        context.startActivity(intent);
    }
}
