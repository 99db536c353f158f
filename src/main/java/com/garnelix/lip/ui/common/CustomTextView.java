/*
 * A TextView subclass that adds no behaviour of its own. Each of its three constructors passes its
 * arguments straight to the matching TextView constructor.
 */
package com.garnelix.lip.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The sign-in screens' text view.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
