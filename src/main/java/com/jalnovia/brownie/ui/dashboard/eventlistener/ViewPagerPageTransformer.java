package com.jalnovia.brownie.ui.dashboard.eventlistener;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0f);

        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            // Maps scale 0.85..1 onto alpha 0.5..1: position 0.1 gives scale 0.9 and alpha about
            // 0.67, and any |position| from 0.15 up gives 0.5.
            float alphaFactor = MIN_ALPHA + (1 - MIN_ALPHA) * (((1 - MIN_SCALE) - (1 - scaleFactor)) / (1 - MIN_SCALE));
            view.setAlpha(alphaFactor);
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0f);
        }
    }
}
