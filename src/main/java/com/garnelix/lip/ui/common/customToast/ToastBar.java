package com.garnelix.lip.ui.common.customToast;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Puts one Toast view, set up from its Params, over an activity: a top toast over the whole
 * window, a bottom one over the content.
 */
public final class ToastBar {

    private final Activity activity;
    private final Params params;
    private final Toast toast;

    public ToastBar(Activity activity, Params params) {
        this.activity = activity;
        this.params = params;
        this.toast = new Toast(activity);
    }

    /**
     * The listener, if not null, runs when the toast is tapped. The toast removes itself after
     * params.duration.
     */
    public void show(View.OnClickListener onClickListener) {
        toast.setParams(params);
        if (onClickListener != null) {
            toast.setOnClickListener(onClickListener);
        }
        ViewGroup parent = (params.layoutGravity == Gravity.TOP)
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        parent.addView(toast, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, params.layoutGravity));
    }

    public void dismiss() {
        toast.dismiss();
    }

    /**
     * What the Toast view shows. Colours are colour resource ids; 0 keeps the theme default.
     */
    public static class Params {

        public View customView;
        public long duration = 2000;
        public int layoutGravity = Gravity.BOTTOM;
        public CharSequence message;
        public int messageColor;
        public int backgroundColor;
    }
}
