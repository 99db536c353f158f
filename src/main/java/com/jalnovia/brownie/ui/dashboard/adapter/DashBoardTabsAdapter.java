package com.jalnovia.brownie.ui.dashboard.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jalnovia.brownie.ui.dashboard.fragment.DashBoardControlFragment;
import com.jalnovia.brownie.ui.dashboard.fragment.DashBoardEditFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Two fixed pages: index 0 is the edit fragment and index 1 is the control fragment. getPageTitle
 * needs dashBoardTitle to hold at least two entries.
 */
public class DashBoardTabsAdapter extends FragmentPagerAdapter {

    private final Fragment[] pages = new Fragment[2];
    private final ArrayList<String> dashBoardTitle;
    private Fragment mCurrentFragment;

    public DashBoardTabsAdapter(FragmentManager fragmentManager, ArrayList<String> dashBoardTitle) {
        super(fragmentManager);
        this.dashBoardTitle = dashBoardTitle;

        // When the manager already holds exactly two fragments, as after recreation, those
        // fragments are reused instead of creating duplicates. This assumes the manager lists them
        // in edit-then-control order.
        List<Fragment> f = fragmentManager.getFragments();

        if (f == null || f.isEmpty() || f.size() != 2) {
            pages[0] = new DashBoardEditFragment();
            pages[1] = new DashBoardControlFragment();
        } else {
            pages[0] = f.get(0);
            pages[1] = f.get(1);
        }
    }

    /**
     * Return the Fragment associated with a specified position.
     *
     * @param position Position in DashBoard Tab layout
     */
    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Only 0 and 1 are valid positions. Any other value throws ArrayIndexOutOfBoundsException.
        return pages[position];
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * Called to inform the adapter of which item is currently considered to be the "primary", that is the one shown
     * to the user as the current page.
     *
     * @param container   The containing View from which the page will be removed.
     * @param position    The page position that is now the primary.
     * @param object      The same object that was returned by {@link #instantiateItem(View, int)}.
     */
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Records the page now shown, so getCurrentFragment returns the visible fragment.
        if (getCurrentFragment() != object) {
            mCurrentFragment = (Fragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    /**
     * This method may be called by the ViewPager to obtain a title
     * string to describe the specified page. This method may return
     * null indicating no title for this page. The default implementation
     * returns null.
     *
     * @param position The position of the title requested
     * @return A title for the requested page
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return dashBoardTitle.get(position);
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        // Always 2, matching the size of the pages array.
        return pages.length;
    }
}
