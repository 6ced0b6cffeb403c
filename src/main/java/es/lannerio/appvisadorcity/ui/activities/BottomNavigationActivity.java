package es.lannerio.appvisadorcity.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import es.lannerio.appvisadorcity.R;
import es.lannerio.appvisadorcity.models.RssItem;
import es.lannerio.appvisadorcity.ui.fragments.AdvancedCalendarFragment;
import es.lannerio.appvisadorcity.ui.fragments.LoginFragment;
import es.lannerio.appvisadorcity.ui.fragments.NotificationFragment;
import es.lannerio.appvisadorcity.ui.fragments.POIsFragment;
import es.lannerio.appvisadorcity.ui.fragments.RssItemListFragment;
import es.lannerio.appvisadorcity.utils.PCTUtils;

/**
 * Main screen when the home has no buttons: a bottom navigation over news, agenda, complaints
 * mailbox, notices and map, each shown in R.id.container.
 */
public class BottomNavigationActivity extends BaseMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_navigation);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnItemSelectedListener(item -> {
            PCTUtils.loadFragment(this, newFragment(item.getItemId()));
            return true;
        });
        PCTUtils.loadFragment(this, newFragment(R.id.navigation_news));
    }

    private static Fragment newFragment(int itemId) {
        if (itemId == R.id.navigation_agenda) {
            return AdvancedCalendarFragment.newInstance();
        } else if (itemId == R.id.navigation_complaints) {
            return LoginFragment.newInstance(false);
        } else if (itemId == R.id.navigation_notices) {
            return NotificationFragment.newInstance();
        } else if (itemId == R.id.navigation_map) {
            return POIsFragment.newInstance();
        }
        return RssItemListFragment.newInstance(RssItem.RssType.NEWS);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, BottomNavigationActivity.class));
    }
}
