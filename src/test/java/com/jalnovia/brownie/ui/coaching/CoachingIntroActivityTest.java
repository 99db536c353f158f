/*
 * Signs in and waits for the video cacher to hold both the normal and the low copy of the first
 * coaching video, then compares the cached bytes with the resource they must match. It then walks
 * from the intro into the coaching pager and checks that the first page plays the cached file. On
 * the second page it fires the video's completion by hand to reveal Ready; pressing Ready must
 * finish the intro with RESULT_OK and set coaching_done in the account preferences.
 */
package com.jalnovia.brownie.ui.coaching;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.Host;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.SignedInBase;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * J14: the first page's video is cached from the cloud and played from the cache; the last page's
 * end offers Ready, which ends coaching as done.
 */
public class CoachingIntroActivityTest extends SignedInBase {

    @Test
    public void cachedVideosThenDone() throws Exception {
        signIn();
        // The low copy's URL is derived by inserting _low before the extension, so
        // .../coaching_1.mp4 becomes .../coaching_1_low.mp4.
        String url = Host.app().getString(R.string.coaching_base_url) + "/coaching_1.mp4";
        Host.idleUntil("videos cached", () -> VideoCacher.hasVideoInCache(url)
                && VideoCacher.hasVideoInCache(url.replace(".mp4", "_low.mp4")));
        // getVideoLocation gives a path relative to the app's files directory, where the cacher
        // stores the file.
        File cached = new File(Host.app().getFilesDir(), VideoCacher.getVideoLocation(url));
        // Byte-for-byte equality proves that the whole download was stored; try-with-resources
        // closes the resource stream.
        try (InputStream served = getClass().getResourceAsStream("/com/jalnovia/standin/cloud/coaching/coaching_1.mp4")) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(cached.toPath()));
        }

        CoachingIntroActivity intro = Host.launch(CoachingIntroActivity.class);
        intro.findViewById(R.id.coaching_intro_lets_go).performClick();
        CoachingActivity coaching = Host.await(CoachingActivity.class);
        ViewPager pager = coaching.findViewById(R.id.coaching_pager);
        // The URI ending in the cached file's name shows that the view plays the local copy and
        // not the remote URL.
        assertTrue(shadowOf(video(pager, 0)).getVideoURIString().endsWith(cached.getName()));

        // Passing false skips the page animation, so one idle is enough to lay out the second
        // page.
        pager.setCurrentItem(1, false);
        Host.idle();
        View ready = pager.getChildAt(1).findViewById(R.id.coaching_video_ready);
        // Ready stays INVISIBLE until the video has ended.
        assertEquals(View.INVISIBLE, ready.getVisibility());
        // Robolectric plays no video, so the completion listener is called directly; null is
        // enough because only its effect is checked.
        shadowOf(video(pager, 1)).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, ready.getVisibility());
        ready.performClick();
        Host.settle();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(ApplicationManager.getInstance().getAccountPreference().getPreference("coaching_done", false));
    }

    /**
     * Returns the VideoView that Host.find locates inside the pager child at the given index.
     */
    private static VideoView video(ViewPager pager, int page) {
        return Host.find(pager.getChildAt(page), VideoView.class);
    }
}
