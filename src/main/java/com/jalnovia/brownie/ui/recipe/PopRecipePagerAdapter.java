package com.jalnovia.brownie.ui.recipe;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The three recipe pages of a switch: 0 single press, 1 double press, 2 long press. getItem
 * always returns the page's one fragment, so callers can read its recipe at any time.
 */
public class PopRecipePagerAdapter extends FragmentPagerAdapter {

    private final Fragment[] pages = new Fragment[]{
            new PopSinglePressFragment(), new PopDoublePressFragment(), new PopLongPressFragment()};

    public PopRecipePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return pages[position];
    }

    /**
     * Keeps getItem on the fragment the pager actually shows, should the manager hand back one
     * it already holds.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        pages[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return pages.length;
    }
}
