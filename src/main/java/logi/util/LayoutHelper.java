package logi.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Changes a view's layout size in pixels through its existing layout params.
 */
public class LayoutHelper {

    public static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }
}
