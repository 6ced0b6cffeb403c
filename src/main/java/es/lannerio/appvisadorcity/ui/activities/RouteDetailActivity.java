/*
 * Shows one point of a route. The Point is deserialized from the JSON string in the "point" extra
 * and gives the toolbar title, an image loaded with Picasso, and an HTML description built from
 * its non-empty fields. The navigation button hands the point's coordinates to the Google Maps app
 * as a navigation intent. The point is read only in onCreate and kept in a field so the click
 * listener can use it later.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.models.Point;

import timber.log.Timber;

public class RouteDetailActivity extends AppCompatActivity {

    /**
     * Extra key that start writes and onCreate reads.
     */
    private static final String POINT_KEY = "point";

    private Point point = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_detail);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final TextView txtDesc = findViewById(R.id.txtDescription);
        final ImageView imgDetail = findViewById(R.id.imgDetail);

        findViewById(R.id.btnNavigation).setOnClickListener(v -> {
            // Coordinates are inserted with %s into a google.navigation URI, so latitude 41.6 and
            // longitude 2.3 give "google.navigation:q=41.6,2.3". setPackage limits the intent to
            // the Maps app, and the point is read when the button is clicked.
            final Uri gmmIntentUri = Uri.parse(String.format("google.navigation:q=%s,%s", point.getLatitude(), point.getLongitude()));
            final Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        });

        final ProgressBar progressBar = findViewById(R.id.progressBar);

        if (getIntent() != null) {
            final Bundle extras = getIntent().getExtras();
            if (null != extras) {
                if (extras.containsKey(POINT_KEY)) {
                    this.point = new Gson().fromJson(extras.getString(POINT_KEY), Point.class);

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(point.getName());
                    }

                    // The external image is used first; the point's own image is used only when
                    // the external one is null.
                    String image = point.getExternalImage();
                    if (null == image) {
                        image = point.getImage();
                    }

                    if (null != image) {
                        // The spinner shows while Picasso loads and hides on either outcome; on
                        // failure the error is logged through Timber and the image view is removed
                        // from the layout.
                        progressBar.setVisibility(View.VISIBLE);
                        Picasso.get().load(image).into(imgDetail, new Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {
                                Timber.e(e);
                                progressBar.setVisibility(View.INVISIBLE);
                                imgDetail.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        imgDetail.setVisibility(View.GONE);
                    }

                    // Non-empty fields are appended in a fixed order: address, email and phone
                    // through formatted string resources, then url and description each wrapped in
                    // a paragraph. If every field is empty, the body is empty.
                    final StringBuilder textBuilder = new StringBuilder();
                    if (!TextUtils.isEmpty(point.getAddress())) {
                        textBuilder.append(String.format(getString(R.string.poi_address), point.getAddress()));
                    }
                    if (!TextUtils.isEmpty(point.getEmail())) {
                        textBuilder.append(String.format(getString(R.string.poi_email), point.getEmail()));
                    }
                    if (!TextUtils.isEmpty(point.getPhone())) {
                        textBuilder.append(String.format(getString(R.string.poi_phone), point.getPhone()));
                    }
                    if (!TextUtils.isEmpty(point.getUrl())) {
                        textBuilder.append(String.format("<p>%s</p>", point.getUrl()));
                    }
                    if (!TextUtils.isEmpty(point.getDescription())) {
                        textBuilder.append(String.format("<p>%s</p>", point.getDescription()));
                    }
                    // Html.fromHtml turns the assembled markup into styled text for the TextView.
                    txtDesc.setText(Html.fromHtml(String.format("<html><body>%s</body></html>", textBuilder.toString())));
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Always returns true without calling the superclass; only the Up arrow does anything, and
        // it closes the screen.
        return true;
    }

    public static void start(Context context, String jsonPoint) {
        Intent intent = new Intent(context, RouteDetailActivity.class);
        intent.putExtra(POINT_KEY, jsonPoint);
        context.startActivity(intent);
    }
}
