/*
 * Base fragment that keeps its instance across configuration changes, captures the host Activity
 * when attached, and logs attach, detach and destroy through LAP under the activity's class name.
 */
package com.jalnovia.brownie.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jalnovia.analytics.LAP;

/**
 * Class to handle the App Level Fragment
 */

public class BrownieFragment extends Fragment
{
    protected Activity activity;
    private String TAG;
    /**
     * Static, so it holds the simple name of whichever activity most recently attached any
     * BrownieFragment.
     */
    public static String activityName;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(context instanceof Activity)
        {
            activity = (Activity) context;
            // TAG stays null if the context is not an Activity, and the later onDetach and
            // onDestroy logs then pass a null tag.
            TAG = activity.getClass().getName();
            activityName = activity.getClass().getSimpleName();
            LAP.log(TAG, "onAttach", "in");
        }
    }

    @Override
    public void onDetach()
    {
        LAP.log(TAG, "onDetach", "in");
        super.onDetach();
    }

    @Override
    public void onDestroy()
    {
        LAP.log(TAG, "onDestroy", "in");
        super.onDestroy();
    }
}
