/*
 * Builds and shows a transient message view: a construct-then-configure sequence where setParams
 * must run before anything else touches the child views. setParams inflates either a supplied
 * custom view or the default layout, applies theme colours, then overrides them with any colours
 * in the params. It also records gravity and duration and schedules its own dismissal. onLayout
 * reads the stored gravity to pin a top-aligned toast to the top edge. dismiss notifies an
 * optional listener and detaches the view from its parent after a short delay.
 */
package com.garnelix.lip.ui.common.customToast;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.garnelix.lip.R;
import com.garnelix.lip.ui.common.CustomTextView;

/**
 * This class creates a cookie bar view.
 */

final class Toast extends LinearLayout {

  /**
   * Auto dismiss duration.
   */
  private long duration = 2000;
  /**
   * Both view references stay null until setParams calls initViews; every styling step
   * dereferences them.
   */
  private ViewGroup toastLayout;
  private CustomTextView toastMessage;
  /**
   * Bottom until setParams copies the value from the params; onLayout reads it on every layout
   * pass.
   */
  private int layoutGravity = Gravity.BOTTOM;

  public Toast(Context context) {
    this(context, null);
  }

  public Toast(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * No child views are created here, so a freshly constructed instance is empty until setParams
   * runs.
   */
  public Toast(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public int getLayoutGravity() {
    return layoutGravity;
  }

  /**
   * A custom view is added at full width and content height; otherwise the default layout is
   * inflated straight into this view. Either way the lookups below need ids toast_layout and
   * toast_Text, because initDefaultStyle uses both.
   */
  private void initViews(View customView) {

    if (customView != null) {
      ViewGroup.LayoutParams params =
          new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      addView(customView, params);
    } else {
      // Inflate the default layout
      inflate(getContext(), R.layout.lip_layout_toast, this);
    }

    // Setup views
    toastLayout = findViewById(R.id.toast_layout);
    toastMessage = findViewById(R.id.toast_Text);

    // Theme defaults go in first so the explicit colours in setParams can overwrite them.
    initDefaultStyle(getContext());
  }

  /**
   * Initialize cookie bar with default styles.
   *
   * @param context The Activity Context.
   */
  private void initDefaultStyle(Context context) {
    // Setup defaults
    int messageColorDef = ThemeResolver.getColor(context, R.attr.toastMessageColor, Color.WHITE);
    // Falls back to the library colour resource when the theme does not define the attribute.
    int backgroundColorDef = ThemeResolver.getColor(context, R.attr.toastBackgroundColor,
        ContextCompat.getColor(context, R.color.lip_toast_bg_color));
    // Apply defaults
    toastMessage.setTextColor(messageColorDef);
    toastLayout.setBackgroundColor(backgroundColorDef);
  }

  public void setParams(ToastBar.Params params) {

    initViews(params.customView);

    // Overwrites the 2000 ms default, so the delay posted below is always the caller's duration.
    duration = params.duration;
    layoutGravity = params.layoutGravity;

    // Setup message
    if (!TextUtils.isEmpty(params.message)) {
      toastMessage.setVisibility(View.VISIBLE);
      toastMessage.setText(params.message);

      // The colour fields hold resource ids; 0 means no override, so the theme default stays.
      if (params.messageColor != 0) {
        int messageColor = ContextCompat.getColor(getContext(), params.messageColor);
        toastMessage.setTextColor(messageColor);
      }
    }

    // Setup background
    if (params.backgroundColor != 0) {
      int backgroundColor = ContextCompat.getColor(getContext(), params.backgroundColor);
      toastLayout.setBackgroundColor(backgroundColor);
    }

    //if gravity is top, set top margin for title bar
    if (layoutGravity == Gravity.TOP && getResources().getBoolean(R.bool.lip_title_bar_title_required)) {
      int statusBarHeight = getContext().getResources()
          .getDimensionPixelSize(R.dimen.status_bar_height);
      LinearLayout.LayoutParams params1 =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
      params1.setMargins(0, statusBarHeight, 0, 0);
      toastLayout.setLayoutParams(params1);
    }

    // Delayed removal
    postDelayed(new Runnable() {
      @Override public void run() {
        dismiss();
      }
    }, duration);
  }

  /**
   * For top gravity the children are laid out in a band from y = 0 down to the message container's
   * measured height, whatever bounds the parent passed.
   */
  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    //if gravity is top, lay out from the top with the toast's own height
    if (layoutGravity == Gravity.TOP) {
      super.onLayout(changed, l, 0, r, toastLayout.getMeasuredHeight());
    } else {
      super.onLayout(changed, l, t, r, b);
    }
  }

  public void dismiss() {
    dismiss(null);
  }

  /**
   * The listener is called at once, before the delayed detach begins.
   */
  public void dismiss(final CookieBarDismissListener dismissListener) {
    if (dismissListener != null) {
      dismissListener.onDismiss();
    }
    removeFromParent();
  }

  /**
   * The parent check makes repeated dismissals harmless: once the first runnable detaches the
   * view, getParent is null for any later one.
   */
  private void removeFromParent() {
    postDelayed(new Runnable() {
      @Override public void run() {
        ViewParent parent = getParent();
        if (parent != null) {
          ((ViewGroup) parent).removeView(Toast.this);
        }
      }
    }, 200);
  }

  /**
   * Dismiss listener.
   */
  public interface CookieBarDismissListener {

    void onDismiss();
  }
}
