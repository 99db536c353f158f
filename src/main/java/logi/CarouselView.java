/*
 * A row of page-indicator images built inside the inflated carousel_view layout. setPageCount and
 * setActivePage clamp their inputs, then initializeCarousel adds or removes image views until
 * their number equals count and moves the active image from the last highlighted index to the new
 * one. imgLst and the root LinearLayout's children stay in step, and prevActivePage records which
 * index shows the active image.
 */
package logi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalnovia.brownie.R;

import java.util.ArrayList;

public class CarouselView extends RelativeLayout {

    private static final String TAG = "CarouselView";
    protected Context ctx;
    protected LinearLayout root;
    protected LayoutInflater inflater = null;
    protected int count;
    protected int activeId;
    protected int inactiveId;
    protected int activePage;
    protected int prevActivePage;
    /**
     * Left margin in pixels between indicators; only images created after it is set use it.
     */
    int margin;
    ArrayList<ImageView> imgLst = new ArrayList<>();

    public CarouselView(Context context) {
        super(context);
        this.initialize(context);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public CarouselView(Context context, LayoutInflater infltr) {
        super(context);
        inflater = infltr;
        initialize(context);
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setImageIds(int activeId, int inactiveId) {
        this.activeId = activeId;
        this.inactiveId = inactiveId;
    }

    public void setPageCount(int count) {
        setPageCount(count, 0);
    }

    /**
     * Negative counts become 0; the active page is then clamped against the new count.
     */
    public void setPageCount(int count, int activePage) {
        if (count < 0) {
            count = 0;
        }
        this.count = count;

        setActivePage(activePage);
    }

    public void setActivePage(int activePage) {
        // For example, with count 3 an active page of 7 becomes 2; with count 0 it becomes -1 and
        // then 0.
        if (activePage > count - 1) {
            activePage = count - 1;
        }
        if (activePage < 0) {
            activePage = 0;
        }
        this.activePage = activePage;
        initializeCarousel();
    }

    /**
     * New images start with inactiveId, so images already created keep their old resource after
     * setImageIds until the highlight moves onto or off them.
     */
    private void initializeCarousel() {
        if (count > imgLst.size()) {
            //imgLst needs to add more imageViews
            int s = imgLst.size();
            for (int i = s; i < count; i++) {
                ImageView imgV = new ImageView(getContext());
                imgV.setImageResource(inactiveId);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The first image gets no margin, so gaps appear only between images.
                if (i != 0) {
                    lp.setMargins(margin, 0, 0, 0);
                }
                imgLst.add(imgV);
                this.root.addView(imgV, lp);
            }
        } else if (count < imgLst.size()) {
            //imgLst needs to remove n number views
            ImageView imgV;
            int s = imgLst.size();
            // Removes from the end. For example, going from 5 images to 3 removes indices 4 and 3.
            for (int i = s; i > count; i--) {
                imgV = imgLst.remove(i - 1);
                this.root.removeView(imgV);
            }
            // If the highlighted image was removed, -1 marks that no remaining image needs
            // resetting.
            if (prevActivePage > count - 1) {
                prevActivePage = -1;
            }
        }
        // With no pages there is nothing to highlight, and activePage, clamped to 0, would be out
        // of range.
        if (count < 1) {
            return;
        }

        // Only the old and new indices are updated, and nothing changes when the same page is set
        // again.
        if (prevActivePage != activePage) {
            if (prevActivePage != -1) {
                imgLst.get(prevActivePage).setImageResource(inactiveId);
            }
            imgLst.get(activePage).setImageResource(activeId);
            prevActivePage = activePage;
        }
    }

    protected void initialize(Context context) {
        this.ctx = context;
        // The four-argument constructor supplies its inflater before this runs; other constructors
        // use the system service.
        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        inflater.inflate(R.layout.carousel_view, this, true);

        this.root = (LinearLayout) this.findViewById(R.id.carousel_view_root);
        this.activeId = R.drawable.carousel_active;
        this.inactiveId = R.drawable.carousel_inactive;
        this.count = 0;
        this.activePage = 0;
        // -1 means no image is highlighted yet, so the first initializeCarousel call with pages
        // marks only the active one.
        this.prevActivePage = -1;
        this.margin = 0;
    }
}
