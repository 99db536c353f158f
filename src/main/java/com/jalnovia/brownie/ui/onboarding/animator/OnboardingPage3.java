/*
 * Shows the third onboarding page as a looping-free video played from an app raw resource.
 * onEnterPage swaps the placeholder view for the VideoView, sets the source and starts playback
 * once it is prepared. On the first playback error the source switches to a lower-quality
 * resource. run does nothing, so this page does not react to scrolling.
 */
package com.jalnovia.brownie.ui.onboarding.animator;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.jalnovia.brownie.R;

public class OnboardingPage3 extends OnboardingAnimator {
    @Override
    public void run() { }

    @Override
    public void onEnterPage() {
        videoView.setVisibility(View.VISIBLE);
        dummyImageView.setVisibility(View.INVISIBLE);

        // The android.resource URI is built from the package name and the raw resource id.
        videoView.setVideoURI(Uri.parse(String.format("android.resource://%s/%d", videoView.getContext().getPackageName(), R.raw.coaching_2)));

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.start();
            }
        });

        // Fall back to the lower quality video if playback fails
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Each onEnterPage installs a new listener, so the fallback can be tried once per
            // entry.
            private boolean triedLowQuality;

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                if (triedLowQuality) {
                    // Returning true marks the error as handled, so VideoView does not show its
                    // error dialog.
                    return true;
                }
                triedLowQuality = true;
                videoView.setVideoURI(Uri.parse(String.format("android.resource://%s/%d", videoView.getContext().getPackageName(), R.raw.coaching_2_low)));
                return true;
            }
        });
    }

    @Override
    public void onExitPage() {
        videoView.setVisibility(View.INVISIBLE);
        dummyImageView.setVisibility(View.VISIBLE);
    }
}
