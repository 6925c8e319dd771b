/*
 * Feeds a ViewPager a list of fragments with parallel titles. Both mutators call
 * notifyDataSetChanged, and item ids are offset by baseId so pages built after a clear get new
 * ids.
 */
package com.rallenix.edu.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of fragments, for the dashboard's schedule pages.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private long baseId = 0;

    public ViewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        // Example: pages 0 to 2 get ids 0 to 2; after removeFragments baseId is 3, so rebuilt
        // pages get ids 3 to 5 and are created anew rather than matched to old fragments by id.
        return baseId + position;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Makes each notifyDataSetChanged rebuild every page.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
        notifyDataSetChanged();
    }

    /**
     * Empties the pager before the pages are built again.
     */
    public void removeFragments() {
        // Advanced before clearing, while size still holds the old count.
        baseId += fragments.size();
        fragments.clear();
        titles.clear();
        notifyDataSetChanged();
    }
}
