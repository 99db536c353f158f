/*
 * Morphs the first onboarding illustration as positionOffset moves from 0 to 1. onEnterPage caches
 * the child views, their layout params and the square's drawable, and it must run before run. Each
 * run call interpolates every size, margin, padding, radius and scale between a start value and an
 * end value, then writes the results onto the cached views and params.
 */
package com.jalnovia.brownie.ui.onboarding.animator;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;

public class OnboardingPage1 extends OnboardingAnimator {

    /**
     * Design sizes are multiplied by the screen scale factors, so the interpolation works in
     * device pixels.
     */
    private final float START_VALUE  = 218 * BrownieActivity.widthScaleFactor;
    private final float END_VALUE = 28 * BrownieActivity.widthScaleFactor;

    private final float START_BOTTOM_MARGIN = 63 * BrownieActivity.heightScaleFactor;
    private final float PADDING_START_VALUE = 15 * BrownieActivity.widthScaleFactor;
    private final float PADDING_END_VALUE = 2.6f * BrownieActivity.widthScaleFactor;

    private final float CORNER_RADIUS_START_VALUE = 15 * BrownieActivity.widthScaleFactor;
    private final float CORNER_RADIUS_END_VALUE = 2.6f * BrownieActivity.widthScaleFactor;

    private final float LOGI_START_BOTTOM_MARGIN = 35 * BrownieActivity.heightScaleFactor;

    private final float LOGI_START_WIDTH = 32 * BrownieActivity.widthScaleFactor;
    private final float LOGI_START_HEIGHT = 20 * BrownieActivity.heightScaleFactor;

    private static final int HOME_CONTROL_END_SCALE = 1;
    /**
     * The home control shrinks from double size to its natural size as the offset goes from 0 to
     * 1.
     */
    private static final int HOME_CONTROL_START_SCALE = 2;

    private final float ARM_START_LEFT_MARGIN = -30 * BrownieActivity.widthScaleFactor;

    private View circle;

    private GradientDrawable squareDrawable;

    private RelativeLayout popIllustrationLayout;
    private RelativeLayout.LayoutParams popIllustrationLayoutParams;

    private View logi;
    private RelativeLayout.LayoutParams logiLayoutParams;

    private RelativeLayout homeControl;

    private View arm;
    private RelativeLayout.LayoutParams armLayoutParams;

    @Override
    public void run() {
        View lightGlow = homeControl.findViewById(R.id.light_glow);
        lightGlow.setVisibility(View.GONE);

        // All targets are computed first and applied afterwards, and int ones are rounded to whole
        // pixels.
        int targetValue = Math.round(getTargetValue(START_VALUE, END_VALUE));
        int targetMargin = Math.round(getTargetValue(leftMargin, endLeftMargin));
        // Moves from a fixed start margin to the bottomMargin that the caller set.
        int targetBottomMargin = Math.round(getTargetValue(START_BOTTOM_MARGIN, bottomMargin));
        float targetCornerRadius = getTargetValue(CORNER_RADIUS_START_VALUE, CORNER_RADIUS_END_VALUE);
        int targetPadding = Math.round(getTargetValue(PADDING_START_VALUE, PADDING_END_VALUE));
        // The logi's margin, width and height all reach 0 at offset 1, so it vanishes.
        int targetBrandMargin = Math.round(getTargetValue(LOGI_START_BOTTOM_MARGIN, 0));
        int targetLogiWidth = Math.round(getTargetValue(LOGI_START_WIDTH, 0));
        int targetLogiHeight = Math.round(getTargetValue(LOGI_START_HEIGHT, 0));
        float targetHomeControlScaleX = getTargetValue(HOME_CONTROL_START_SCALE, HOME_CONTROL_END_SCALE);
        float targetHomeControlScaleY = getTargetValue(HOME_CONTROL_START_SCALE, HOME_CONTROL_END_SCALE);
        int targetArmLeftMargin = Math.round(getTargetValue(ARM_START_LEFT_MARGIN, 0));

        // These layout params objects are the views' own, as cached in onEnterPage, so they are
        // edited in place.
        popIllustrationLayoutParams.bottomMargin = targetBottomMargin;
        popIllustrationLayoutParams.leftMargin = targetMargin;
        popIllustrationLayoutParams.height = targetValue;
        popIllustrationLayoutParams.width = targetValue;

        circle.setPadding(targetPadding, targetPadding, targetPadding, targetPadding);
        // Mutates the drawable cached in onEnterPage, rounding the square's corners less as the
        // offset grows.
        squareDrawable.setCornerRadius(targetCornerRadius);


        logiLayoutParams.bottomMargin = targetBrandMargin;
        logiLayoutParams.width = targetLogiWidth;
        logiLayoutParams.height = targetLogiHeight;

        armLayoutParams.leftMargin = targetArmLeftMargin;

        // The pivot sits at the control's left edge at a scaled height of 240, so scaling shrinks
        // it toward that point.
        homeControl.setPivotX(homeControlPivotX);
        homeControl.setPivotY(homeControlPivotY);
        homeControl.setScaleX(targetHomeControlScaleX);
        homeControl.setScaleY(targetHomeControlScaleY);
        // The home control fades in together with the offset: hidden at 0, opaque at 1.
        homeControl.setAlpha(positionOffset);

        arm.setAlpha(positionOffset);
        arm.setLayoutParams(armLayoutParams);
    }

    /**
     * Linear interpolation: with start 218, end 28 and offset 0.5 this gives 218 - 190 * 0.5 =
     * 123.
     */
    private float getTargetValue(float start, float end) {
        return start - (start - end) * positionOffset;
    }

    @Override
    public void onEnterPage() {
        circle = animationContainer.findViewById(R.id.circle);

        ImageView square = animationContainer.findViewById(R.id.square);
        // The cast requires the square's drawable to be a GradientDrawable, or it throws
        // ClassCastException.
        squareDrawable = (GradientDrawable) square.getDrawable();

        popIllustrationLayout = animationContainer.findViewById(R.id.pop_illustration);
        popIllustrationLayoutParams = (RelativeLayout.LayoutParams) popIllustrationLayout.getLayoutParams();

        logi = animationContainer.findViewById(R.id.logi);
        logiLayoutParams = (RelativeLayout.LayoutParams) logi.getLayoutParams();

        homeControl = animationContainer.findViewById(R.id.home_control);

        arm = animationContainer.findViewById(R.id.arm);
        armLayoutParams = (RelativeLayout.LayoutParams) arm.getLayoutParams();
    }

    @Override
    public void onExitPage() {

    }
}
