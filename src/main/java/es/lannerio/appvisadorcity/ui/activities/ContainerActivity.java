package es.lannerio.appvisadorcity.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.models.RssItem;
import es.lannerio.appvisadorcity.ui.fragments.LoginFragment;
import es.lannerio.appvisadorcity.ui.fragments.NotificationFragment;
import es.lannerio.appvisadorcity.ui.fragments.POIsFragment;
import es.lannerio.appvisadorcity.ui.fragments.RssItemListFragment;
import es.lannerio.appvisadorcity.ui.fragments.TicTacTiquetListFragment;
import es.lannerio.appvisadorcity.utils.PCTUtils;

/**
 * Shows one of the app's fragments in R.id.container, chosen by the starter that opened it. The
 * web starters open the in-app web view.
 */
public class ContainerActivity extends BaseMainActivity {
    private static final String ARG_SCREEN = "cat.llinarsdelvalles.app:Screen";
    private static final String ARG_RSSTYPE = "cat.llinarsdelvalles.app:RssType";
    private static final String ARG_CITIZEN = "cat.llinarsdelvalles.app:Citizen";

    private static final int RSS = 0;
    private static final int SIGN_IN = 1;
    private static final int NOTIFICATIONS = 2;
    private static final int POIS = 3;
    private static final int TTT = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        PCTUtils.loadFragment(this, newFragment(getIntent()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static Fragment newFragment(Intent intent) {
        switch (intent.getIntExtra(ARG_SCREEN, RSS)) {
            case SIGN_IN:
                return LoginFragment.newInstance(intent.getBooleanExtra(ARG_CITIZEN, false));
            case NOTIFICATIONS:
                return NotificationFragment.newInstance();
            case POIS:
                return POIsFragment.newInstance();
            case TTT:
                return TicTacTiquetListFragment.newInstance();
            default:
                return RssItemListFragment.newInstance((RssItem.RssType) intent.getSerializableExtra(ARG_RSSTYPE));
        }
    }

    private static void start(Context context, int screen, Intent intent) {
        intent.setClass(context, ContainerActivity.class);
        intent.putExtra(ARG_SCREEN, screen);
        context.startActivity(intent);
    }

    public static void start(Context context, RssItem.RssType type) {
        start(context, RSS, new Intent().putExtra(ARG_RSSTYPE, type));
    }

    public static void startSignIn(Context context, boolean citizen) {
        start(context, SIGN_IN, new Intent().putExtra(ARG_CITIZEN, citizen));
    }

    public static void startNotifications(Context context) {
        start(context, NOTIFICATIONS, new Intent());
    }

    public static void startPois(Context context) {
        start(context, POIS, new Intent());
    }

    public static void startTTT(Context context) {
        start(context, TTT, new Intent());
    }

    /**
     * Opens the url in the in-app web view; a null title leaves the default one.
     */
    public static void startWeb(Context context, String title, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    public static void startCustomWeb(Context context) {
        startWeb(context, context.getString(R.string.title_services), "http://city.example/serveis");
    }

    public static void startContact(Context context) {
        startWeb(context, context.getString(R.string.title_contact), "http://city.example/contacte");
    }
}
