/*
 * Holds the shared state of one onboarding page animation: the views it drives, margins and sizes
 * handed in by setters, and a scroll fraction in positionOffset. Subclasses implement run to apply
 * the current positionOffset to their views, and onEnterPage and onExitPage to start and stop
 * page-specific effects. The subclasses here read these fields without null checks, so the
 * matching setters must be called before run or the page callbacks.
 */
package com.jalnovia.brownie.ui.onboarding.animator;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.jalnovia.brownie.common.BrownieActivity;

public abstract class OnboardingAnimator implements Runnable {

    protected RelativeLayout animationContainer;
    protected View dummyImageView;
    /**
     * Fraction that subclasses interpolate with, where 0 gives the start state and 1 the end
     * state.
     */
    protected float positionOffset;
    protected int bottomMargin;
    protected int leftMargin;
    protected int endLeftMargin;
    protected float homeControlWidth;
    protected float homeControlHeight;
    /**
     * Scaled by BrownieActivity's factors once, when the instance is created, so later changes to
     * those factors do not move the pivot.
     */
    protected float homeControlPivotX = 0 * BrownieActivity.widthScaleFactor;
    protected float homeControlPivotY = 240 * BrownieActivity.heightScaleFactor;

    protected VideoView videoView;

    public void setPositionOffset(float positionOffset) {
        this.positionOffset = positionOffset;
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setEndLeftMargin(int endLeftMargin) {
        this.endLeftMargin = endLeftMargin;
    }

    /**
     * The int is widened to float, because subclasses multiply it by fractional offsets.
     */
    public void setHomeControlWidth(int homeControlWidth) {
        this.homeControlWidth = homeControlWidth;
    }

    public void setHomeControlHeight(int homeControlHeight) {
        this.homeControlHeight = homeControlHeight;
    }

    public void setAnimationContainer(RelativeLayout animationContainer) {
        this.animationContainer = animationContainer;
    }

    public void setVideoView(VideoView videoView) {
        this.videoView = videoView;
    }

    public void setDummyImageView(View dummyImageView) {
        this.dummyImageView = dummyImageView;
    }

    abstract public void onEnterPage();
    abstract public void onExitPage();
}
