/*
 * A TextView that takes the typeface from TypefaceHelper.getBrownTypeface in each constructor and
 * can add the theme_light state to its drawable state via setTheme.
 */
package logi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalnovia.brownie.R;

import logi.util.TypefaceHelper;

public class BrownieTextView extends TextView {
	private static final int[] THEME_LIGHT = {R.attr.theme_light};
	private boolean themelight = false;

	public BrownieTextView(Context context) {
		super(context);
		setTypeface(TypefaceHelper.getBrownTypeface(context, getTypeface()));
	}

	public BrownieTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(TypefaceHelper.getBrownTypeface(context, getTypeface()));
	}

	public BrownieTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(TypefaceHelper.getBrownTypeface(context, getTypeface()));
	}

	public void setTheme(boolean value) {
		themelight = value;
		refreshDrawableState();
	}

	public int[] onCreateDrawableState(int extraSpace) {
		if (themelight) {
			// The requested space is one larger to hold the theme_light entry merged next.
			final int[] drawableState = super.onCreateDrawableState(extraSpace + (1));
			mergeDrawableStates(drawableState, THEME_LIGHT);
			return drawableState;
		} else {
			return super.onCreateDrawableState(extraSpace);
		}
	}
}
