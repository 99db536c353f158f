/*
 * A measured size from a helper overrides the normal measure result, within the limits the
 * parent's spec allows. Without a helper it measures exactly like RelativeLayout.
 */
package logi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

// Custom relative layout that allows the measured desired height and width
// to be changed at runtime.
public class SizableRelativeLayout extends RelativeLayout {
    private ILayoutSizeHelper layoutHelper=null;

    public SizableRelativeLayout(Context ctx) {
        super(ctx);
    }

    public SizableRelativeLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public SizableRelativeLayout(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured here against the original spec; they are not measured again for
        // the size set below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);     // Give parent a chance

        // No helper means the standard measured size is kept.
        if( layoutHelper==null ) return;

        int currentWidth=getMeasuredWidth();
        int currentHeight=getMeasuredHeight();
        int desiredWidth=layoutHelper.getDesiredWidth();
        int desiredHeight=layoutHelper.getDesiredHeight();

        // A negative desired value means keep the size just measured on that axis.
        if( desiredWidth<0 ) desiredWidth=currentWidth;
        if( desiredHeight<0 ) desiredHeight=currentHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int desiredStatusWidth=desiredWidth;
        int desiredStatusHeight=desiredHeight;

        // EXACTLY always wins, AT_MOST clamps, e.g. desired 300 with a limit of 200 gives 200, and
        // UNSPECIFIED keeps the desired value.
        if( widthMode==MeasureSpec.EXACTLY ) {
            desiredStatusWidth=widthSize;
        }
        else if( widthMode==MeasureSpec.AT_MOST ) {
            desiredStatusWidth=Math.min(desiredWidth,widthSize);
        }

        if( heightMode==MeasureSpec.EXACTLY ) {
            desiredStatusHeight=heightSize;
        }
        else if( heightMode==MeasureSpec.AT_MOST ) {
            desiredStatusHeight=Math.min(desiredHeight,heightSize);
        }

        this.setMeasuredDimension(desiredStatusWidth,desiredStatusHeight);
    }

    /**
     * The helper is asked on every measure pass, so a change shows up at the next layout request.
     */
    public void setLayoutSizeHelper(ILayoutSizeHelper helper) {
        layoutHelper=helper;
    }

    public interface ILayoutSizeHelper {
        /**
         * Returning a negative value keeps the normally measured size.
         */
        int getDesiredWidth();
        int getDesiredHeight();
    }
}
