/*
 * Shows the home screen: a grid of buttons built from a Home object passed in as JSON, an optional
 * slider of featured pages, and a footer that shows the version and opens the contact screen. The
 * static start method serializes the Home with Gson under ARG_HOME, and onCreate reads it back to
 * build both adapters. Each grid tap is routed by the item URL, either to an in-app screen, to an
 * outside viewer, or to the in-app web container. While the activity is resumed, a Handler loop
 * moves the slider forward every five seconds. A local broadcast makes the grid reload its
 * adapter.
 */
package es.lannerio.appvisadorcity.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.rd.PageIndicatorView;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.managers.DataManager;
import es.lannerio.appvisadorcity.models.Datum;
import es.lannerio.appvisadorcity.models.Home;
import es.lannerio.appvisadorcity.models.RssItem;
import es.lannerio.appvisadorcity.services.NotificationService;
import es.lannerio.appvisadorcity.ui.adapters.HomeButtonAdapter;
import es.lannerio.appvisadorcity.ui.adapters.ScreenSlidePagerAdapter;
import es.lannerio.appvisadorcity.utils.PCTUtils;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

public class HomeActivity extends BaseMainActivity {
    /**
     * The grid cell width is the screen width divided by PART, minus MARGIN pixels. For example, a
     * 1080 px wide screen gives 1080 / 3 − 14 = 346 px.
     */
    private static final int PART = 3;
    private static final int MARGIN = 14;

    /**
     * Key of the intent extra that start writes and onCreate reads; its value is the Home
     * serialized as JSON.
     */
    private static final String ARG_HOME = "cat.llinarsdelvalles.appHome";

    private GridViewWithHeaderAndFooter mGridview = null;
    private HomeButtonAdapter mButtonAdapter = null;

    private final int delay = 5000;
    private Handler handler;
    /**
     * Index of the slider page on screen. Both the auto-advance runnable and onPageSelected update
     * it, so after a manual swipe the auto-advance continues from the page the user chose.
     */
    private int page = 0;
    /**
     * Auto-advance tick, run every delay ms (5 s) while the activity is resumed. The page counter
     * goes up by one each tick and goes back to 0 after the adapter's last page. The runnable
     * always reposts itself, so onPause has to remove it to stop the loop.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mPagerAdapter != null) {
                if (mPagerAdapter.getCount() - 1 <= page) {
                    page = 0;
                } else {
                    page++;
                }
                mPager.setCurrentItem(page, true);
            }
            handler.postDelayed(this, delay);
        }
    };
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Reloads the grid when PCTUtils.BROADCAST_SHOW_BANNER arrives. The null check is needed
     * because the button adapter is only built when the Home extra is present.
     */
    private final BroadcastReceiver mShowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mButtonAdapter != null) {
                mButtonAdapter.notifyDataSetChanged();
                mGridview.setAdapter(mButtonAdapter);

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The receiver is registered before the adapter exists, which is why it checks for null;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mShowReceiver, new IntentFilter(PCTUtils.BROADCAST_SHOW_BANNER));

        mPager = findViewById(R.id.pager);
        PageIndicatorView pageIndicatorView = findViewById(R.id.pageIndicatorView);

        ImageView imgHeader = findViewById(R.id.imgHeader);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels / PART - MARGIN;

        mGridview = findViewById(R.id.gridView);

        // The footer is inflated without a parent and is only added to the grid further down.
        View footView = LayoutInflater.from(this).inflate(R.layout.view_footer, null);
        RelativeLayout footer = footView.findViewById(R.id.relativeLayout);
        TextView version = footView.findViewById(R.id.txtVersion);
        String versionName = "1.0.6";
        int versionCode = 9;
        version.setText(String.format("%s(%s)", versionName, versionCode));

        TextView title = footView.findViewById(R.id.txtTitle);
        title.setText("Sample City Council");

        footView.setOnClickListener(v -> ContainerActivity.startContact(this));

        // The color is looked up by name at runtime. getIdentifier returns 0 when no
        // "contactColor" resource exists, and in that case the footer keeps the colors from its
        // layout.
        int idContact = this.getResources().getIdentifier("contactColor", "color", getPackageName());
        if (idContact > 0) {
            footer.setBackgroundColor(getResources().getColor(idContact));
            ImageView imgContact = footView.findViewById(R.id.imgContact);
            // PCTUtils.isLight receives the resource id here. When it returns true, the title text
            // and the contact icon are turned black.
            boolean light = PCTUtils.isLight(idContact);
            if (light) {
                title.setTextColor(getResources().getColor(android.R.color.black));
                Drawable drawableMenu = DrawableCompat.wrap(imgContact.getDrawable());
                DrawableCompat.setTint(drawableMenu, ContextCompat.getColor(this, android.R.color.black));
            }
        }
        mGridview.addFooterView(footView);
        // The tapped Datum is stored as DataManager's selected data before any navigation,
        // including the case where the URL matches no known marker.
        mGridview.setOnItemClickListener((parent, view, position, id) -> {
            Datum data = mButtonAdapter.getItem(position);
            if (data != null) {
                DataManager.getInstance().setSelectedData(data);
                String url = data.getUrl();
                // Markers are matched with contains, not equality, so the first branch whose
                // marker appears in the URL wins. For example, "app:noticies" opens the NEWS list.
                // A URL that has "app:" but no listed marker does nothing.
                if (url.contains("app:")) {
                    if (url.contains("app:noticies")) {
                        ContainerActivity.start(this, RssItem.RssType.NEWS);
                    } else if (url.contains("app:agenda")) {
                        ContainerActivity.start(this, RssItem.RssType.CALENDAR);
                    } else if (url.contains("app:serveis")) {
                        ContainerActivity.startCustomWeb(this);
                    } else if (url.contains("app:bustia")) {
                        ContainerActivity.startSignIn(this, false);
                    } else if (url.contains("app:avisos")) {
                        ContainerActivity.startNotifications(this);
                    } else if (url.contains("app:contacte")) {
                        ContainerActivity.startContact(this);
                    } else if (url.contains("app:mapa")) {
                        ContainerActivity.startPois(this);
                    } else if (url.contains("app:entrapolis")) {
                        ContainerActivity.startTTT(this);
                    } else if (url.contains("app:rutes")) {
                        RoutesActivity.start(this);
                    } else if (url.contains("app:sos-mascotes")) {
                        String webUrl = "http://city.example/" + this.getString(R.string.pets_url);
                        ContainerActivity.startWeb(this, this.getString(R.string.pets), webUrl);
                    } else if (url.contains("app:alerta-ciutadana")) {
                        // For the citizen-alert marker, a logged-in user goes to the sign-in
                        // container with the flag set to true; anyone else goes to
                        // SecurityInfoActivity.
                        if (DataManager.getInstance().isUserLogged()) {
                            ContainerActivity.startSignIn(this, true);
                        } else {
                            SecurityInfoActivity.start(this, false);
                        }
                    }
                } else {
                    // For a URL without "app:", getOutside decides the target: true hands the URL
                    // to any app that handles ACTION_VIEW, and false opens the in-app web
                    // container with no title.
                    if (data.getOutside()) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } else {
                        ContainerActivity.startWeb(this, null, data.url);
                    }
                }
            }
        });

        Bundle args = getIntent().getExtras();
        // The Handler is created whether or not the extra is present, so onResume and onPause can
        // always use it. The runnable itself skips paging while there is no pager adapter.
        handler = new Handler();
        // Without the Home extra, neither adapter is created: the grid stays empty and the header
        // views keep their layout visibility.
        if (args != null && args.containsKey(ARG_HOME)) {
            Gson gson = new Gson();
            Home home = gson.fromJson(args.getString(ARG_HOME), Home.class);

            DataManager.getInstance().setCitizenAlerts(home.hasCitizenAlerts());

            mButtonAdapter = new HomeButtonAdapter(width, home.getData(), this);

            // With no featured list, the page indicator is hidden and the static header image is
            // shown instead.
            if (home.getDestacats() == null) {
                pageIndicatorView.setVisibility(View.GONE);
                imgHeader.setVisibility(View.VISIBLE);
            }

            if (home.getDestacats() != null) {
                mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), home.getDestacats());
                mPager.setAdapter(mPagerAdapter);

                // Only onPageSelected is used, to keep page in step with swipes.
                mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        page = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                pageIndicatorView.setViewPager(mPager);

                imgHeader.setVisibility(View.GONE);
                // An empty list or a single item leaves the indicator INVISIBLE, so it still takes
                // up its space, and shows the header image. With one page, the runnable keeps page
                // at 0, because getCount() − 1 = 0 <= page.
                if (home.getDestacats().size() > 1) {
                    pageIndicatorView.setVisibility(View.VISIBLE);
                } else {
                    pageIndicatorView.setVisibility(View.INVISIBLE);
                    imgHeader.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // Each time the activity becomes visible, it asks for notifications again and sets the
        // grid adapter again. Clearing the adapter first makes the grid rebuild its cells.
        super.onStart();
        NotificationService.retrieveNotifications(this);
        if (mButtonAdapter != null) {
            if (mGridview.getAdapter() != null) {
                mGridview.setAdapter(null);
            }
            mGridview.setAdapter(mButtonAdapter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler != null) {
            // The first tick runs one delay after resume. onPause removes the callback, so only
            // one loop is ever pending.
            handler.postDelayed(runnable, delay);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mShowReceiver);
    }

    /**
     * The Home travels as a JSON string extra, which onCreate parses back with Gson.
     */
    public static void start(Context context, Home data) {
        Gson gson = new Gson();
        String extraValue = gson.toJson(data);

        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(ARG_HOME, extraValue);
        context.startActivity(intent);
    }

}
