/*
 * Shows a three-page swipeable onboarding sequence whose illustrations and text are resized to the
 * current screen using inherited width and height scale factors. onCreate resizes the fixed
 * home-control illustration and the page indicators, starts the first page's animator, and then
 * attaches a ViewPager whose adapter inflates and scales each page. As the user swipes, the
 * page-change listener moves the highlighted indicator, swaps the current animator (creating each
 * one once and caching it per page) and posts it to the handler with the scroll offset. The video
 * view and placeholder image are created only when the third page is instantiated and reach the
 * animators through initAnimator. Tapping Next on the last page opens GetStartedActivity and
 * closes onboarding.
 */
package com.jalnovia.brownie.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.ui.appStart.GetStartedActivity;
import com.jalnovia.brownie.ui.onboarding.animator.OnboardingAnimator;
import com.jalnovia.brownie.ui.onboarding.animator.OnboardingPage1;
import com.jalnovia.brownie.ui.onboarding.animator.OnboardingPage2;
import com.jalnovia.brownie.ui.onboarding.animator.OnboardingPage3;

public class OnboardingActivity extends BrownieActivity {
    private static final String TAG = OnboardingActivity.class.getSimpleName();

    /**
     * Non-current indicators are drawn half transparent; the current one is fully opaque.
     */
    private static final float PAGE_INDICATOR_ALPHA = 0.5f;
    private static final float CURRENT_PAGE_INDICATOR_ALPHA = 1f;

    // Onboarding Page 3
    private static final int VIDEO_CONTAINER_WIDTH = 186;
    private static final int VIDEO_CONTAINER_MARGIN_TOP = 22;
    private static final int PHONE_PADDING_TOP_BOTTOM = 29;
    private static final int PHONE_PADDING_LEFT_RIGHT = 7;

    // Home Control
    private static final int TABLE_WIDTH = 293;
    private static final int TABLE_HEIGHT = 36;
    private static final int TABLE_MARGIN_RIGHT = -39;

    private static final int SPEAKER_WIDTH = 81;
    private static final int SPEAKER_HEIGHT = 65;
    private static final int SPEAKER_MARGIN_LEFT = 161;

    private static final int PLANT_WIDTH = 51;
    private static final int PLANT_HEIGHT = 96;
    private static final int PLANT_MARGIN_LEFT = 34;

    private static final int ARM_WIDTH = 94;
    private static final int ARM_HEIGHT = 62;
    private static final int ARM_MARGIN_LEFT = -30;
    private static final int ARM_MARGIN_BOTTOM = 170;

    private static final int LAMP_WIDTH = 96;
    private static final int LAMP_HEIGHT = 109;
    private static final int LAMP_MARGIN_LEFT = 112;
    private static final int LAMP_MARGIN_TOP = 100;

    private static final int GLOW_WIDTH = 48;
    private static final int GLOW_HEIGHT = 18;
    private static final int GLOW_MARGIN_LEFT = 136;

    private static final int TOUCH_INDICATOR_SIZE = 6;
    private static final int TOUCH_INDICATOR_MARGIN_RIGHT = -3;
    private static final int TOUCH_INDICATOR_MARGIN_BOTTOM = 214;

    private static final int POP_BUTTON_SIZE = 218;
    private static final int POP_BUTTON_LEFT_MARGIN = 51;
    private static final int POP_BUTTON_BOTTOM_MARGIN = 88;

    private static final int POP_LOGI_LOGO_WIDTH = 32;
    private static final int POP_LOGI_LOGO_HEIGHT = 20;
    private static final int POP_LOGI_LOGO_BOTTOM_MARGIN = 35;

    private static final int POP_CIRCLE_PADDING = 15;

    /**
     * Created when the activity is constructed on the main thread, so posted runnables run on the
     * UI thread after the current callback returns.
     */
    private Handler handler = new Handler();

    /**
     * The animator for the page currently shown; initAnimator always configures this one, so it
     * must be assigned before that call.
     */
    private OnboardingAnimator onboardingAnimator;

    /**
     * One cached animator per page index, so returning to a page reuses its animator instead of
     * building a new one; slot 0 is filled in onCreate and the others on first visit.
     */
    private OnboardingAnimator[] onboardingAnimators = new OnboardingAnimator[CustomPagerAdapter.NO_OF_PAGES];

    /**
     * Null until the adapter instantiates the third page; initAnimator in onCreate runs before
     * setAdapter, so the first page's animator initially receives null here and gets the real view
     * only when a backward swipe calls initAnimator again.
     */
    private VideoView videoView;

    private ImageView dummyImageView;

    private ImageView[] pageIndicators = new ImageView[CustomPagerAdapter.NO_OF_PAGES];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the inherited flag already holds false while the base
        // class's onCreate runs.
        showTitleBar = false;

        super.onCreate(savedInstanceState);

        // Any recreation that brings saved state takes this path, not only a locale change: the
        // flow restarts from the splash screen instead of restoring onboarding.
        if (savedInstanceState != null) {
            LAP.log(TAG, "onCreate", "Locale Changed. Restarting the app.");
            startSplashActivity();
            finish();
            return;
        }

        setContentView(R.layout.activity_onboarding);

        pageIndicators[0] = (ImageView) findViewById(R.id.page1_indicator);
        pageIndicators[1] = (ImageView) findViewById(R.id.page2_indicator);
        pageIndicators[2] = (ImageView) findViewById(R.id.page3_indicator);

        adjustHomeControlDimensions(widthScaleFactor, heightScaleFactor);

        // Each dot is 8 by 8 with a bottom margin of 10; the first gets 4 on its right and the
        // last 4 on its left, leaving gaps between adjacent dots.
        adjustDimensions(pageIndicators[0], widthScaleFactor, heightScaleFactor, 8, 8, 0, 4, 0, 10);
        adjustDimensions(pageIndicators[1], widthScaleFactor, heightScaleFactor, 8, 8, 0, 0, 0, 10);
        adjustDimensions(pageIndicators[2], widthScaleFactor, heightScaleFactor, 8, 8, 4, 0, 0, 10);

        onboardingAnimator = new OnboardingPage1();
        onboardingAnimators[0] = onboardingAnimator;
        initAnimator(widthScaleFactor, heightScaleFactor);
        // The first page is shown without any swipe, so its animator is entered immediately.
        onboardingAnimator.onEnterPage();

        // Deferred so the resize runs after onCreate returns, and the illustration is made visible
        // only once it has been resized.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adjustPopButton(widthScaleFactor, heightScaleFactor);
                findViewById(R.id.pop_illustration).setVisibility(View.VISIBLE);
            }
        });

        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With three pages, a limit of 2 keeps every page alive once created, so the third page is
        // not rebuilt and videoView and dummyImageView are not replaced behind the cached
        // animators.
        viewPager.setOffscreenPageLimit(2);
        CustomPagerAdapter customPagerAdapter = new CustomPagerAdapter();
        viewPager.setAdapter(customPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Index of the page the listener considers current; starts at 0, matching the animator
            // set up in onCreate.
            private int currentPage;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (position > currentPage) {
                    pageIndicators[position].setAlpha(CURRENT_PAGE_INDICATOR_ALPHA);
                    pageIndicators[currentPage].setAlpha(PAGE_INDICATOR_ALPHA);
                    currentPage = position;

                    // Only cases 1 and 2 are needed: position exceeds currentPage, which is at
                    // least 0.
                    switch (position) {
                        case 1:
                            if (onboardingAnimators[1] != null) {
                                onboardingAnimator = onboardingAnimators[1];
                            } else {
                                onboardingAnimator = new OnboardingPage2();
                                onboardingAnimators[1] = onboardingAnimator;
                                initAnimator(widthScaleFactor, heightScaleFactor);
                            }
                            break;
                        case 2:
                            if (onboardingAnimators[2] != null) {
                                onboardingAnimator = onboardingAnimators[2];
                            } else {
                                onboardingAnimator = new OnboardingPage3();
                                onboardingAnimators[2] = onboardingAnimator;
                                initAnimator(widthScaleFactor, heightScaleFactor);
                            }
                            break;
                    }

                    // The new animator is entered and the method returns, so no offset is sent on
                    // the frame of a forward page change.
                    onboardingAnimator.onEnterPage();
                    return;
                } else if (position < currentPage) {
                    pageIndicators[position].setAlpha(CURRENT_PAGE_INDICATOR_ALPHA);
                    pageIndicators[currentPage].setAlpha(PAGE_INDICATOR_ALPHA);
                    currentPage = position;
                    onboardingAnimator.onExitPage();

                    // Only cases 0 and 1 are reachable here, because position is below
                    // currentPage, which is at most 2.
                    switch (position) {
                        case 0:
                            if (onboardingAnimators[0] != null) {
                                onboardingAnimator = onboardingAnimators[0];
                            } else {
                                onboardingAnimator = new OnboardingPage1();
                                onboardingAnimators[0] = onboardingAnimator;
                            }
                            break;
                        case 1:
                            if (onboardingAnimators[1] != null) {
                                onboardingAnimator = onboardingAnimators[1];
                            } else {
                                onboardingAnimator = new OnboardingPage2();
                                onboardingAnimators[1] = onboardingAnimator;
                            }
                            break;
                    }

                    // Re-initialising on every backward change hands over the current videoView
                    // and dummyImageView, which may not have existed when this animator was first
                    // created.
                    initAnimator(widthScaleFactor, heightScaleFactor);
                    // Starts the newly selected left-hand page at offset 1 (fully scrolled away);
                    // later callbacks keep the same position and pass offsets falling towards 0 as
                    // it slides back into view.
                    positionOffset = 1;
                }

                // While dragging within one page pair the offset runs from 0 to 1 going forward
                // and from 1 to 0 going back; the animator is posted as a Runnable on each
                // callback.
                onboardingAnimator.setPositionOffset(positionOffset);
                handler.post(onboardingAnimator);
            }
        });
    }

    /**
     * Sizes the pop illustration to the screen, then scales the circle's padding, the square's
     * corner radius and the logo.
     */
    private void adjustPopButton(float widthScaleFactor, float heightScaleFactor) {
        adjustDimensions(findViewById(R.id.pop_illustration), widthScaleFactor, heightScaleFactor,
                POP_BUTTON_SIZE, POP_BUTTON_SIZE, POP_BUTTON_LEFT_MARGIN, 0, 0,
                POP_BUTTON_BOTTOM_MARGIN);

        // Scale the Pop circle padding and corner radius with the screen width
        int padding = Math.round(POP_CIRCLE_PADDING * widthScaleFactor);

        // With a width scale factor of 1.5, padding is Math.round(22.5) = 23, used for all four
        // sides and as the corner radius; the square's drawable must be a GradientDrawable or the
        // cast throws.
        findViewById(R.id.circle).setPadding(padding, padding, padding, padding);
        ((GradientDrawable) ((ImageView) findViewById(R.id.square)).getDrawable())
                .setCornerRadius(padding);

        // The logo gets only a scaled size and bottom margin; its other margins are 0.
        adjustDimensions((ImageView) findViewById(R.id.logi), widthScaleFactor, heightScaleFactor,
                POP_LOGI_LOGO_WIDTH, POP_LOGI_LOGO_HEIGHT, 0, 0, 0, POP_LOGI_LOGO_BOTTOM_MARGIN);
    }

    /**
     * Resizes each piece of the home-control scene by the screen scale factors; arguments follow
     * the constant names (width, height, then left, right, top and bottom margins), and the
     * negative margins are passed through and scaled like the rest.
     */
    private void adjustHomeControlDimensions(float widthScaleFactor, float heightScaleFactor) {
        adjustDimensions(findViewById(R.id.table), widthScaleFactor, heightScaleFactor, TABLE_WIDTH,
                TABLE_HEIGHT, 0, TABLE_MARGIN_RIGHT, 0, 0);

        adjustDimensions(findViewById(R.id.speaker), widthScaleFactor, heightScaleFactor,
                SPEAKER_WIDTH, SPEAKER_HEIGHT, SPEAKER_MARGIN_LEFT, 0, 0, 0);

        adjustDimensions(findViewById(R.id.plant), widthScaleFactor, heightScaleFactor, PLANT_WIDTH,
                PLANT_HEIGHT, PLANT_MARGIN_LEFT, 0, 0, 0);

        adjustDimensions(findViewById(R.id.arm), widthScaleFactor, heightScaleFactor, ARM_WIDTH,
                ARM_HEIGHT, ARM_MARGIN_LEFT, 0, 0, ARM_MARGIN_BOTTOM);

        adjustDimensions(findViewById(R.id.lamp), widthScaleFactor, heightScaleFactor, LAMP_WIDTH,
                LAMP_HEIGHT, LAMP_MARGIN_LEFT, 0, LAMP_MARGIN_TOP, 0);

        adjustDimensions(findViewById(R.id.light_glow), widthScaleFactor, heightScaleFactor,
                GLOW_WIDTH, GLOW_HEIGHT, GLOW_MARGIN_LEFT, 0, 0, 0);

        adjustDimensions(findViewById(R.id.touch_indicator), widthScaleFactor, heightScaleFactor,
                TOUCH_INDICATOR_SIZE, TOUCH_INDICATOR_SIZE, 0, TOUCH_INDICATOR_MARGIN_RIGHT, 0,
                TOUCH_INDICATOR_MARGIN_BOTTOM);
    }

    /**
     * Hands the current animator its container, the third page's media views and scaled margins.
     * With a width factor of 1.5, the start left margin is round(76.5) = 77 and the end left
     * margin round(118.5) = 119; the bottom margin is 178 scaled by height.
     */
    private void initAnimator(float widthScaleFactor, float heightScaleFactor) {
        onboardingAnimator
                .setAnimationContainer((RelativeLayout) findViewById(R.id.animation_container));
        onboardingAnimator.setVideoView(videoView);
        onboardingAnimator.setDummyImageView(dummyImageView);

        int marginLeft = Math.round(51f * widthScaleFactor);
        onboardingAnimator.setLeftMargin(marginLeft);

        marginLeft = Math.round(79f * widthScaleFactor);
        onboardingAnimator.setEndLeftMargin(marginLeft);

        int marginBottom = Math.round(178f * heightScaleFactor);
        onboardingAnimator.setBottomMargin(marginBottom);

        // The home-control area is given the full inherited screen width and height, not a scaled
        // design size.
        onboardingAnimator.setHomeControlWidth(screenWidth);
        onboardingAnimator.setHomeControlHeight(screenHeight);
    }

    public class CustomPagerAdapter extends PagerAdapter {
        /**
         * Also sizes the activity's animator and indicator arrays; onCreate looks up exactly three
         * indicator views, so changing this needs matching views and switch cases.
         */
        private static final int NO_OF_PAGES = 3;

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            Context context = OnboardingActivity.this;
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewGroup layout = null;

            switch (position) {
                case 0:
                    layout = (ViewGroup) inflater.inflate(R.layout.onboarding_page1,
                            collection, false);
                    adjustDimensions((TextView) layout.findViewById(R.id.page1_title), 48, 16, 20,
                            19, 0);
                    adjustDimensions((TextView) layout.findViewById(R.id.page1_instruction), 24, 16,
                            35, 9, 0);
                    break;
                case 1:
                    layout = (ViewGroup) inflater.inflate(R.layout.onboarding_page2,
                            collection, false);
                    adjustDimensions((TextView) layout.findViewById(R.id.page2_instruction), 16, 18,
                            18, 21, 0);
                    break;
                case 2:
                    layout = (ViewGroup) inflater.inflate(R.layout.onboarding_page3,
                            collection, false);
                    adjustDimensions((TextView) layout.findViewById(R.id.page3_instruction), 16, 18,
                            18, 21, 0);

                    // At scale factors of 1: top padding 29, side padding 7, video width 186 - 14
                    // = 172, video height round(172 * 16 / 9) = 306, so the container is 186 wide
                    // and 306 + 58 = 364 high.
                    int phonePaddingTop = Math.round(PHONE_PADDING_TOP_BOTTOM * heightScaleFactor);
                    int phonePaddingLeft = Math
                            .round(PHONE_PADDING_LEFT_RIGHT * widthScaleFactor);
                    int videoWidth = Math.round(VIDEO_CONTAINER_WIDTH * widthScaleFactor)
                            - phonePaddingLeft * 2;
                    // Portrait video area: height is 16/9 of the width
                    int videoHeight = Math.round(videoWidth * (16f / 9));

                    // The container's padding forms the phone frame around the video, which is why
                    // that padding is subtracted from the width and added back to the height.
                    RelativeLayout videoContainer = (RelativeLayout) layout
                            .findViewById(R.id.video_container);
                    RelativeLayout.LayoutParams videoContainerLp = (RelativeLayout.LayoutParams) videoContainer
                            .getLayoutParams();
                    videoContainerLp.topMargin = Math.round(VIDEO_CONTAINER_MARGIN_TOP
                            * heightScaleFactor);
                    videoContainerLp.width = Math.round(VIDEO_CONTAINER_WIDTH * widthScaleFactor);
                    videoContainerLp.height = videoHeight + phonePaddingTop * 2;
                    videoContainer.setLayoutParams(videoContainerLp);
                    videoContainer.setPadding(phonePaddingLeft, phonePaddingTop, phonePaddingLeft,
                            phonePaddingTop);

                    // Built in code and kept in a field so initAnimator can pass it to the
                    // animators; setZOrderOnTop places this view's surface above the window's
                    // other content.
                    videoView = new VideoView(context);
                    videoView.setZOrderOnTop(true);
                    videoView.setBackgroundResource(R.drawable.coaching_2);

                    RelativeLayout.LayoutParams videoLp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    videoLp.addRule(RelativeLayout.ALIGN_PARENT_END);
                    videoContainer.addView(videoView, videoLp);

                    // A placeholder image with the same drawable, filling the container like the
                    // video and added after it.
                    dummyImageView = new ImageView(context);
                    dummyImageView.setImageResource(R.drawable.coaching_2);
                    dummyImageView.setScaleType(ImageView.ScaleType.FIT_START);

                    RelativeLayout.LayoutParams dummyLp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    videoContainer.addView(dummyImageView, dummyLp);

                    // No playback controls are attached to the video.
                    videoView.setMediaController(null);

                    TextView tvNext = (TextView) layout.findViewById(R.id.next);
                    tvNext.setMinHeight(Math.round(15f * heightScaleFactor));
                    // The minimum height of 15 is scaled by the height factor before the text
                    // adjustment.
                    adjustDimensions(tvNext, 12, 0, 8, 0, 13);

                    // The arrow is 12 by 12, with a right margin of 12 and a top margin of 3.
                    adjustDimensions(layout.findViewById(R.id.arrow_next), widthScaleFactor,
                            heightScaleFactor, 12, 12, 0, 12, 3, 0);

                    // Open GetStartedActivity when Next is tapped.
                    View nextButton = layout.findViewById(R.id.next_container);
                    // Calling finish after starting the next screen removes onboarding, so
                    // pressing back there does not return here.
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getApplicationContext(), GetStartedActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    break;
            }
            // The page is inflated without attaching it, so it has to be added here; destroyItem
            // removes the same view.
            collection.addView(layout);

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return NO_OF_PAGES;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned from instantiateItem is the page view itself, so identity
            // comparison matches a page to its key.
            return view == object;
        }
    }
}
