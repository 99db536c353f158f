/*
 * A ToggleButton whose typeface is replaced in every constructor with the one
 * TypefaceHelper.getBrownTypeface returns for its current typeface.
 */
package logi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import logi.util.TypefaceHelper;

public class BrownieToggleButton extends ToggleButton {

	public BrownieToggleButton(Context context) {
		super(context);
		setTypeface(TypefaceHelper.getBrownTypeface(context, getTypeface()));
	}

	public BrownieToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(TypefaceHelper.getBrownTypeface(context, getTypeface()));
	}

	public BrownieToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(TypefaceHelper.getBrownTypeface(context, getTypeface()));
	}
}
