/*
 * Keeps an on-device cache of coaching videos and tracks each remote video URL in a JSON map that
 * is stored in app-private storage. initialize loads that map and adds an entry for the high and
 * low resolution video of each coaching page. It then starts a thread that calls processURL, which
 * starts a second thread to download every URL whose entry has no "local" file name. Each finished
 * download is saved under a random file name, recorded in the entry's "local" field, and the whole
 * map is written back to disk. Playback code reads the cache with hasVideoInCache and
 * getVideoLocation, and counts bad playbacks with setVideoFailedCount and
 * hasReachedFailureThreshold.
 */
package com.jalnovia.brownie.ui.coaching;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCacher {

    static private final String TAG = VideoCacher.class.getSimpleName();

    private final static String CONFIG_FILE_NAME = "coaching_config.json";
    static private final int MAX_NOT_WORKING_COUNT = 2;

    /**
     * Maps each video URL to an object with "nwCount", "isLowRes", and optionally "lowResUrl" and
     * "local". It is null until loadConfigFile runs, and the synchronized static methods share it
     * under the class lock.
     */
    static private JSONObject config;
    /**
     * Set before any work starts and cleared only by the download thread after its loop ends, so a
     * second initialize call during a run returns at once.
     */
    static private volatile boolean isInProgress = false;

    /**
     * Initializes the video cacher. Downloads all the coaching videos listed in the resources into local storage.
     * @param ctx
     * @param calledFrom
     */
    static public void initialize(final Context ctx, final String calledFrom) {
        LAP.log(TAG, "initialize", "calledFrom=%s", calledFrom);

        if (isInProgress) {
            LAP.log(TAG, "initialize", "Already running.");
            return;
        }

        isInProgress = true;

        loadConfigFile(ctx);

        final ArrayList<String> urlLst;
        Resources res = ctx.getResources();

        // Each item of this array is the resource id of a per-page typed array; coaching_page_2 is
        // the fallback id when an item holds no resource.
        TypedArray coaching = res.obtainTypedArray(R.array.coaching);

        urlLst = new ArrayList<>(coaching.length());

        //Build the list of URL that we need to have available for preloading the videos
        for (int i = 0; i < coaching.length(); i++) {
            TypedArray page = res.obtainTypedArray(coaching.getResourceId(i, R.array.coaching_page_2));
            // Pages whose index 3 is true are left out and get no cache entry.
            if (!page.getBoolean(3, false)) {
                //Index 4 holds the high resolution video, index 5 the low resolution one
                String fName = String.format("%s/%s", res.getString(R.string.coaching_base_url), page.getString(4));
                String fNameLowDensity = String.format("%s/%s", res.getString(R.string.coaching_base_url), page.getString(5));

                // The high resolution entry stores the low resolution URL under "lowResUrl", so a
                // caller can reach the low resolution entry from the high resolution one. Existing
                // entries are left untouched, so failure counts and local names survive a re-run.
                createFileNode(fName, false, fNameLowDensity);
                createFileNode(fNameLowDensity, true, null);

                urlLst.add(fName);
                urlLst.add(fNameLowDensity);

            }
            page.recycle();
        }

        coaching.recycle();

        // The download threads are started only when at least one URL was collected.
        if (urlLst.size() > 0) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    VideoCacher.processURL(ctx, urlLst, calledFrom);
                }
            });

            thread.start();
        }

    }

    static synchronized public boolean hasVideoInCache(String location) {
        try {
            if (config != null && config.has(location)) {
                if (config.getJSONObject(location).has("local"))
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    static synchronized public String getVideoLocation(String location) {
        try {
            if (config != null && config.has(location)) {
                if (config.getJSONObject(location).has("local"))
                    return config.getJSONObject(location).getString("local");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    static synchronized private void processURL(final Context ctx, final ArrayList<String> urlLst, final String calledFrom) {
        LAP.log(TAG, "processURL", "calledFrom=%s", calledFrom);

        // The loop runs on its own thread, so the class lock taken by this synchronized method is
        // held only while that thread is created and started.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int sz = urlLst.size();


                for (int i = 0; i < sz; i++) {
                    // A URL counts as cached once its entry has a "local" field. A URL that is
                    // already cached is skipped, so a later run downloads only what is still
                    // missing.
                    if (!hasVideoInCache(urlLst.get(i)))
                        manageVideoDownload(ctx, urlLst.get(i));
                    else
                        LAP.log(TAG, "run", "Video file %s already exists", urlLst.get(i));
                }

                isInProgress = false;

            }
        });

        thread.start();


    }


    static private void manageVideoDownload(Context ctx, String location) {

        // A fresh UUID file name keeps downloads from overwriting each other. If the download
        // fails, the partly written file is deleted.
        String fName = UUID.randomUUID().toString();
        if (!downloadFile(ctx, location, fName))
            ctx.deleteFile(fName);
    }


    static private boolean downloadFile(Context ctx, String location, String fName) {
        try {
            LAP.log(TAG, "downloadFile", "url=%s", location);
            URL url = new URL(location);
            url.openConnection();
            URLConnection con = url.openConnection();

            try (FileOutputStream os = ctx.openFileOutput(fName, Context.MODE_PRIVATE);
                 InputStream is = con.getInputStream()) {
                byte[] b = new byte[1024];
                int length;

                // read returns -1 at end of stream, which ends the loop; each pass copies at most
                // 1024 bytes.
                while ((length = is.read(b)) > 0) {
                    os.write(b, 0, length);
                }
            }

        } catch (MalformedURLException e) {
            LAP.log(TAG, "downloadFile", "MalformedURLException=" + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            LAP.log(TAG, "downloadFile", "IOException=" + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            LAP.log(TAG, "downloadFile", "Exception=" + e.getMessage());
            e.printStackTrace();
            return false;
        }

        // This point is reached only after try-with-resources has closed both streams without
        // error, so the entry points only to a complete file.
        LAP.log(TAG, "downloadFile", "File from " + location + " downloaded successfully and written to " + fName);
        // The local name is stored in memory first, and then the whole map is rewritten to disk.
        saveLocalLocation(location, fName);
        saveConfigFile(ctx);
        return true;
    }


    static synchronized public void setVideoFailedCount(String location) {
        //Count the amount of times that the video was marked as problematic
        if (config != null && config.has(location)) {
            try {
                // getInt throws if "nwCount" is missing. The exception is caught, and the count is
                // left unchanged.
                int cnt = config.getJSONObject(location).getInt("nwCount");

                // The count stops at MAX_NOT_WORKING_COUNT: 0 becomes 1, 1 becomes 2, and 2 stays
                // 2. The new value lives in memory until the next saveConfigFile.
                if (cnt<MAX_NOT_WORKING_COUNT) {
                    cnt++;
                    config.getJSONObject(location).put("nwCount", cnt);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    static synchronized public boolean hasReachedFailureThreshold(String location) {
        if (config != null && config.has(location)) {
            try {
                int cnt = config.getJSONObject(location).getInt("nwCount");

                // With a limit of 2, this returns true from the second recorded failure onward.
                if (cnt >= MAX_NOT_WORKING_COUNT ) {
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    static synchronized private void saveLocalLocation(String location, String fName) {
        try {
            config.getJSONObject(location).put("local", fName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs config to be loaded already, which initialize does first through loadConfigFile.
     */
    static private void createFileNode(String location, boolean isLowRes, String lowLocation) {
        if (config.has(location))
            return;

        JSONObject obj = new JSONObject();
        try {
            obj.put("nwCount", 0);
            obj.put("isLowRes", isLowRes);

            if (lowLocation != null)
                obj.put("lowResUrl", lowLocation);

            config.put(location, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static synchronized private void loadConfigFile(Context ctx) {

        try {
            // Reads the whole file as UTF-8 text in chunks of up to 4096 characters.
            char[] buffer = new char[4096];
            FileInputStream is = ctx.openFileInput(CONFIG_FILE_NAME);
            InputStreamReader isr = new InputStreamReader(is, "UTF8");
            StringWriter writer = new StringWriter();

            int n;
            while (-1 != (n = isr.read(buffer))) {
                writer.write(buffer, 0, n);
            }

            is.close();
            String text = writer.toString();

            // An empty or blank file gives an empty map instead of a parse error.
            if (text == null || text.trim().length() == 0)
                config = new JSONObject();
            else
                config = new JSONObject(text);


        } catch (FileNotFoundException ee) {
            LAP.log(TAG, "loadConfigFile", "File not found. We have to create the file. Msg=%s", ee.getMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing file or a read or parse error leaves config unset the first time, so it falls
        // back to an empty map here.
        if (config == null)
            config = new JSONObject();

        LAP.log(TAG, "loadConfigFile", "config=%s", config.toString());
    }

    static synchronized private void saveConfigFile(Context ctx) {
        try {
            // MODE_PRIVATE replaces the previous file contents, so each save writes the full map.
            FileOutputStream os = ctx.openFileOutput(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
            os.write(config.toString().getBytes());

            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
