/*
 * Drives the second onboarding page, fading it out and sliding it left as positionOffset grows,
 * and playing a tap-indicator sequence when the page settles. onEnterPage caches views and
 * margins, then starts the sequence. setPositionOffset cancels that sequence and forces its end
 * state, and run resets it once the offset returns to 0. lightGlow and tapIndicator are set only
 * in onEnterPage, so it must run before setPositionOffset.
 */
package com.jalnovia.brownie.ui.onboarding.animator;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalnovia.brownie.R;

public class OnboardingPage2 extends OnboardingAnimator {

    private ImageView table;
    private RelativeLayout.LayoutParams animationContainerLayoutParams;
    private RelativeLayout.LayoutParams tableLayoutParams;

    private View tapIndicator;
    private View lightGlow;
    private boolean isAnimating;
    private AnimatorSet animatorSet = new AnimatorSet();

    private int tableStartRightMargin;

    @Override
    public void run() {
        float targetValue = getTargetValue();
        // Alpha is 1 - offset, so the page is opaque at 0 and invisible at 1.
        animationContainer.setAlpha(targetValue);

        int targetMargin = getLeftMargin();

        // With homeControlWidth 300 and offset 0.5 the container shifts 150 px left while the
        // table's right margin grows by the same 150.
        animationContainerLayoutParams.leftMargin = -targetMargin;
        tableLayoutParams.rightMargin = tableStartRightMargin + targetMargin;
        table.setLayoutParams(tableLayoutParams);
        animationContainer.setLayoutParams(animationContainerLayoutParams);

        // Coming back to offset 0 re-caches the views and restarts the tap sequence.
        if (positionOffset == 0) {
            onEnterPage();
        }
    }

    private float getTargetValue() {
        return 1 - positionOffset;
    }

    private int getLeftMargin() {
        return Math.round(homeControlWidth * positionOffset);
    }

    @Override
    public void onEnterPage() {
        isAnimating = true;

        animationContainerLayoutParams = ((RelativeLayout.LayoutParams)animationContainer.getLayoutParams());
        table = animationContainer.findViewById(R.id.table);
        tableLayoutParams = ((RelativeLayout.LayoutParams)table.getLayoutParams());
        // Recorded on every entry so that the table margin is always measured from this value.
        tableStartRightMargin = tableLayoutParams.rightMargin;

        tapIndicator = animationContainer.findViewById(R.id.touch_indicator);
        tapIndicator.setVisibility(View.VISIBLE);

        lightGlow = animationContainer.findViewById(R.id.light_glow);
        lightGlow.setVisibility(View.VISIBLE);
        lightGlow.setAlpha(0);

        ObjectAnimator tapIndicatorAlphaAnimator = ObjectAnimator.ofFloat(tapIndicator, View.ALPHA, 0, 1);
        ObjectAnimator tapIndicatorScaleXAnimator = ObjectAnimator.ofFloat(tapIndicator, "scaleX", 1, 0.75f, 1);
        ObjectAnimator tapIndicatorScaleYAnimator = ObjectAnimator.ofFloat(tapIndicator, "scaleY", 1, 0.75f, 1);
        ObjectAnimator tapIndicatorHideAlphaAnimator = ObjectAnimator.ofFloat(tapIndicator, View.ALPHA, 1, 0);
        ObjectAnimator lightGlowAlphaAnimator = ObjectAnimator.ofFloat(lightGlow, View.ALPHA, 0, 1);

        // Order: the indicator fades in, then pulses in X and Y together, then the glow fades in
        // while the indicator fades out.
        animatorSet.play(tapIndicatorScaleXAnimator)
                .with(tapIndicatorScaleYAnimator)
                .after(tapIndicatorAlphaAnimator)
                .before(lightGlowAlphaAnimator)
                .before(tapIndicatorHideAlphaAnimator);
        // The duration applies to each child animator, so the three stages take about three
        // seconds.
        animatorSet.setDuration(1000);
        animatorSet.start();
    }

    @Override
    public void onExitPage() {
        // isAnimating guards against dereferencing views and cancelling twice.
        if (isAnimating) {
            isAnimating = false;
            tapIndicator.setAlpha(0);
            animatorSet.cancel();
        }
    }

    @Override
    public void setPositionOffset(float positionOffset) {
        super.setPositionOffset(positionOffset);
        // Any scroll cancels the running sequence.
        if (isAnimating) {
            onExitPage();
        }
        // Forces the sequence's final look: glow fully shown, indicator hidden.
        lightGlow.setVisibility(View.VISIBLE);
        lightGlow.setAlpha(1);
        tapIndicator.setVisibility(View.GONE);
        tapIndicator.setAlpha(0);
    }
}
