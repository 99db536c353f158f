/*
 * Builds a dialog with no title bar. Its content is a horizontal, vertically centred row holding a
 * spinning progress bar and a text label, and setProgressTitle sets the label's text.
 */
package com.garnelix.lip.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Dialog with a spinning progress bar and a title beside it.
 */
public class ProgressDialog extends Dialog {

    private final CustomTextView title;

    public ProgressDialog(Activity activity) {
        super(activity);
        // Must run before setContentView, because a window feature can't be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Converts 16 dp to pixels and rounds the result, so a density of 2.0 gives 32 px.
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.addView(new ProgressBar(activity));
        title = new CustomTextView(activity);
        title.setPadding(padding, 0, 0, 0);
        content.addView(title);
        setContentView(content);
    }

    public void setProgressTitle(String progressTitle) {
        title.setText(progressTitle);
    }
}
