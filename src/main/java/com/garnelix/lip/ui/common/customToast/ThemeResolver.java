package com.garnelix.lip.ui.common.customToast;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads colours from the current theme.
 */
public class ThemeResolver {

    /**
     * The colour the theme gives attr, or defaultColor if the theme does not set it.
     */
    public static int getColor(Context context, int attr, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
