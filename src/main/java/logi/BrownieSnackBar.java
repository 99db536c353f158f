/*
 * Fluent builder for a Material Snackbar with custom colours, height, duration, action text, font
 * and callback. Calls chain on the same instance; view() must come first because text(int, int)
 * and getSnackBar read the stored Context. getSnackBar builds and styles a new Snackbar each time,
 * and show() keeps the last one so dismiss() can hide it.
 */
package logi;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.jalnovia.brownie.R;

public class BrownieSnackBar {
	private View snackBarView;
	private SnackBarDuration mSnackBarDuration = SnackBarDuration.SHORT;
	private CharSequence snackBarContent;
	private String snackBarActionContent;
	/**
	 * The colours are resource ids resolved through ContextCompat when the bar is built, not
	 * colour values; a height of 0 means wrap content.
	 */
	private int height, snackBarTitleTextColor = R.color.white, snackBarActionTextColor = R.color.brightYellow, snackBarBackgroundColor = R.color.translucentLightBlack;
	private Snackbar.Callback snackBarCallBack;
	private Snackbar visibleSnackBar;
	private boolean isNeedClickEvent;
	private SnackBarActionClickListener mOnActionClickListener;
	private Context context;

	public BrownieSnackBar view(View view, Context context) {
		this.snackBarView = view;
		this.context = context;
		return this;
	}

	public BrownieSnackBar text(CharSequence snackBarContent, String snackBarActionContent) {
		this.snackBarContent = snackBarContent;
		this.snackBarActionContent = snackBarActionContent;
		// A null action label becomes empty, so setAction gets a non-null string.
		if (snackBarActionContent == null) {
			this.snackBarActionContent = "";
		}
		return this;
	}

	public BrownieSnackBar text(int snackBarContent, int snackBarActionContent) {
		// Uses the Context from view(), which must already have been called.
		this.snackBarContent = context.getString(snackBarContent);
		// Passing -1 means no action label.
		if (snackBarActionContent == -1) {
			this.snackBarActionContent = null;
		} else {
			this.snackBarActionContent = context.getString(snackBarActionContent);
		}
		return this;
	}

	public BrownieSnackBar height(int height) {
		this.height = height;
		return this;
	}

	public BrownieSnackBar textColors(int snackBarTVColor, int snackBarActionColor) {
		this.snackBarTitleTextColor = snackBarTVColor;
		this.snackBarActionTextColor = snackBarActionColor;
		return this;
	}

	public BrownieSnackBar backgroundColor(int backgroundColor) {
		this.snackBarBackgroundColor = backgroundColor;
		return this;
	}

	public BrownieSnackBar duration(SnackBarDuration snackBarDuration) {
		this.mSnackBarDuration = snackBarDuration;
		return this;
	}

	public BrownieSnackBar snackBarCallBack(Snackbar.Callback snackBarCallBack) {
		this.snackBarCallBack = snackBarCallBack;
		return this;
	}

	public Snackbar getSnackBar() {
		// LONG keeps this starting 0, which is the value of Snackbar.LENGTH_LONG.
		int snackDurationType = 0;
		switch (mSnackBarDuration) {
			case SHORT:
				snackDurationType = Snackbar.LENGTH_SHORT;
				break;
			case LONG:
				break;
			case INDEFINITE:
				snackDurationType = Snackbar.LENGTH_INDEFINITE;
				break;
		}

		Snackbar snackbar = Snackbar.make(snackBarView, snackBarContent, snackDurationType).setAction(snackBarActionContent, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action only forwards taps when setOnClickListener enabled it; otherwise
				// tapping just runs the Snackbar's own action handling.
				if (isNeedClickEvent) {
					mOnActionClickListener.onClick(v);
				}
			}
		});
		snackbar.setCallback(snackBarCallBack);

		View sbView = snackbar.getView();

		// Looks up the Material library's own text and action views by id to restyle them.
		TextView snackBarContent = sbView.findViewById(R.id.snackbar_text);
		snackBarContent.setMaxLines(3);
		TextView snackBarAction = sbView.findViewById(R.id.snackbar_action);
		snackBarContent.setTextColor(ContextCompat.getColor(context, this.snackBarTitleTextColor));
		snackBarAction.setTextColor(ContextCompat.getColor(context, this.snackBarActionTextColor));
		sbView.setBackgroundColor(ContextCompat.getColor(context, this.snackBarBackgroundColor));
		snackBarContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		snackBarAction.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sbView.getLayoutParams();
		params.width = FrameLayout.LayoutParams.MATCH_PARENT;
		// For example, height(0) or no height call gives WRAP_CONTENT, while height(120) fixes the
		// bar at 120 pixels.
		if (this.height == 0) {
			params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		} else {
			params.height = this.height;
		}

		// The font is loaded from app assets on each build.
		Typeface type = Typeface.createFromAsset(this.context.getAssets(), "fonts/BrownProTT-Regular.ttf");
		snackBarContent.setTypeface(type);
		snackBarAction.setTypeface(type);
		sbView.setLayoutParams(params);
		return snackbar;
	}

	/**
	 * Builds the snack bar and shows it.
	 */
	public void show() {
		// Keeps the built instance so dismiss() can reach it later.
		visibleSnackBar = getSnackBar();
		visibleSnackBar.show();
	}

	/**
	 * Dismisses the snack bar if it is showing.
	 */
	public void dismiss() {
		if (visibleSnackBar != null && visibleSnackBar.isShown()) {
			visibleSnackBar.dismiss();
		}
	}

	public BrownieSnackBar setOnClickListener(boolean isNeedClickEvent, SnackBarActionClickListener snackBarActionClickListener) {
		this.isNeedClickEvent = isNeedClickEvent;
		this.mOnActionClickListener = snackBarActionClickListener;
		return this;
	}

	public enum SnackBarDuration {
		SHORT,
		LONG,
		INDEFINITE
	}
}
