/*
 * A ViewPager whose swiping can be switched off. Both touch paths decide at each ACTION_DOWN
 * whether the gesture may reach the pager, and keep that choice until the next down.
 */
package logi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class BrownieViewPager extends ViewPager {
	private boolean isPagingEnabled = true;
	private static final String TAG = "BrownieViewPager";
	private boolean handleTouch = false;

	public BrownieViewPager(Context context) {
		super(context);
	}

	public BrownieViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean val) {
		this.isPagingEnabled = val;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Reading the flag only at the start of a gesture means a setPagingEnabled call during a
		// swipe applies from the next touch onward.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			handleTouch = isPagingEnabled;
		}
		return handleTouch && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			handleTouch = isPagingEnabled;
		}
		return handleTouch && super.onInterceptTouchEvent(event);
	}
}
