/*
 * An ImageView that can add the theme_light attribute to its drawable state, so state-list
 * drawables can switch to a light look when setTheme(true) is called.
 */
package logi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalnovia.brownie.R;

public class BrownieImageView extends ImageView {
	private static final int[] THEME_LIGHT = {R.attr.theme_light};
	private boolean themelight = false;

	public BrownieImageView(Context context) {
		super(context);
	}

	public BrownieImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BrownieImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTheme(boolean value) {
		themelight = value;
		refreshDrawableState();
	}

	public int[] onCreateDrawableState(int extraSpace) {
		if (themelight) {
			// One extra slot is requested for the merged theme_light state.
			final int[] drawableState = super.onCreateDrawableState(extraSpace + (1));
			mergeDrawableStates(drawableState, THEME_LIGHT);
			return drawableState;
		} else {
			return super.onCreateDrawableState(extraSpace);

		}
	}
}
