/*
 * Moves and resizes a view inside a RelativeLayout over 500 ms by blending its bounds from where
 * it is now to the target, and writing margins and size into its layout params each frame. The
 * start bounds are read in the constructor, so the view must already be laid out then.
 */
package logi;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class MoveAndResizeViewAnim extends Animation {
    View view;
    int fromLeft, fromTop, fromRight, fromBottom;
    int toLeft, toTop, toRight, toBottom;

    public MoveAndResizeViewAnim( View v, int toLeft, int toTop, int toRight, int toBottom )
    {
        super();
        this.view = v;
        this.toLeft = toLeft;
        this.toTop = toTop;
        this.toRight = toRight;
        this.toBottom = toBottom;
        this.fromLeft = v.getLeft();
        this.fromTop = v.getTop();
        this.fromRight = v.getRight();
        this.fromBottom = v.getBottom();

        setDuration( 500 );
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // Linear blend of each edge, e.g. fromLeft 0, toLeft 100 at time 0.25 gives 25.
        float left = fromLeft + (toLeft - fromLeft)*interpolatedTime;
        float top = fromTop + (toTop - fromTop)*interpolatedTime;
        float right = fromRight + (toRight - fromRight)*interpolatedTime;
        float bottom = fromBottom + (toBottom - fromBottom)*interpolatedTime;

        // The view's parent must be a RelativeLayout, or this cast fails.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)view.getLayoutParams();
        p.leftMargin = (int)left;
        p.topMargin = (int)top;
        // Right and bottom are exclusive: left 10 and right 20 give width 10.
        p.width = (int)(right - left);
        p.height = (int)(bottom - top);
        // Needed for the changed params to take effect on this frame.
        view.requestLayout();
    }
}
