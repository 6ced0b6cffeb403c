/*
 * Feeds a ViewPager with one ScreenSlidePageFragment for each featured item in the list. The
 * FragmentStatePagerAdapter base may destroy and rebuild pages, and getItem then builds a new
 * fragment again.
 */
package es.lannerio.appvisadorcity.ui.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import es.lannerio.appvisadorcity.models.Destacat;
import es.lannerio.appvisadorcity.ui.fragments.ScreenSlidePageFragment;

import java.util.List;

/**
 * One ScreenSlidePageFragment per featured item of the home.
 */
public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

    private final List<Destacat> mItems;

    public ScreenSlidePagerAdapter(FragmentManager fm, List<Destacat> items) {
        // With this behaviour, only the page on screen reaches the resumed state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mItems = items;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on every call.
        return ScreenSlidePageFragment.newInstance(mItems.get(position));
    }

    @Override
    public int getCount() {
        return mItems.size();
    }
}
