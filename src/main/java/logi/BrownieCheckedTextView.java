/*
 * A CheckedTextView that, in each of its three constructors, swaps the typeface from the
 * superclass setup for the one TypefaceHelper.getBrownTypeface returns when given it.
 */
package logi;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import logi.util.TypefaceHelper;

public class BrownieCheckedTextView extends CheckedTextView {

	public BrownieCheckedTextView(Context ctx)
	{
		super(ctx);
		// Read after super(...) so the helper is given the typeface that the superclass applied,
		// not an unset one.
		Typeface tf = this.getTypeface();
		this.setTypeface(TypefaceHelper.getBrownTypeface(ctx, tf));
	}
	
	public BrownieCheckedTextView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		Typeface tf = this.getTypeface();
		this.setTypeface(TypefaceHelper.getBrownTypeface(ctx, tf));
	}
	
	public BrownieCheckedTextView(Context ctx, AttributeSet attrs, int defStyle)
	{
		super(ctx, attrs, defStyle);
		// Here the typeface may come from defStyle as well as attrs.
		Typeface tf = this.getTypeface();
		this.setTypeface(TypefaceHelper.getBrownTypeface(ctx, tf));
	}
	
}
