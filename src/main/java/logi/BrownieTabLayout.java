package logi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import logi.util.TypefaceHelper;

/**
 * TabLayout whose tab titles can be switched to the Brown typeface.
 */
public class BrownieTabLayout extends TabLayout {

    public BrownieTabLayout(Context context) {
        super(context);
    }

    public BrownieTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrownieTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the Brown typeface on the title of every tab the layout holds now, so it must run
     * after the tabs are built (setupWithViewPager).
     */
    public void changeFontTabLayout(TabLayout tabLayout) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                applyBrownTypeface(tab.view);
            }
        }
    }

    private void applyBrownTypeface(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTypeface(TypefaceHelper.getBrownTypeface(getContext(), textView.getTypeface()));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyBrownTypeface(group.getChildAt(i));
            }
        }
    }
}
