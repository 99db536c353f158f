package com.jalnovia.brownie.ui.dashboard.interfaces;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.dashboard.adapter.DashBoardEditRecyclerAdapter;

import logi.BrownieImageView;
import logi.BrownieTheme;

/**
 * Swipe-to-delete for the dashboard edit list. A row can be swiped left only while swipe mode is
 * on (set by a long press, see DashBoardEditFragment) and only if it is the selected row; the
 * swipe hands the row to the adapter's onItemDismiss. Reordering runs through View drag and drop
 * (OnStartDragListener), so the helper starts no drags.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final DashBoardEditRecyclerAdapter adapter;
    private final Activity activity;
    private final Paint paint = new Paint();

    private boolean swipeEnable = false;
    private int color;
    private boolean disableCopy;
    private boolean buttonHasAlert;
    private View selectedView;

    public SimpleItemTouchHelperCallback(DashBoardEditRecyclerAdapter adapter, Activity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    /**
     * Turns swipe mode on or off for the selected row. color is the button's colour code;
     * isDisableCopy says the button has no recipe, so its rearrange handle is hidden again when
     * the row is restored; isButtonHasAlert says its alert badge was hidden for the delete icon.
     */
    public void isSwipeEnable(boolean isSwipeEnable, int color, boolean isDisableCopy, boolean isButtonHasAlert) {
        this.swipeEnable = isSwipeEnable;
        this.color = color;
        this.disableCopy = isDisableCopy;
        this.buttonHasAlert = isButtonHasAlert;
    }

    public void selectedView(View view) {
        selectedView = view;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnable;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int swipeFlags = (swipeEnable && viewHolder.itemView == selectedView) ? ItemTouchHelper.LEFT : 0;
        return makeMovementFlags(0, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder, viewHolder.getAdapterPosition());
    }

    /**
     * The strip the row uncovers while it is swiped is filled with the button's background colour.
     */
    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            View item = viewHolder.itemView;
            paint.setColor(ContextCompat.getColor(activity, BrownieTheme.getTheme(color).getBgColor()));
            c.drawRect(item.getRight() + dX, item.getTop(), item.getRight(), item.getBottom(), paint);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * A swipe that ends puts the row back as it was before the long press and leaves swipe mode.
     */
    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        View item = viewHolder.itemView;
        BrownieImageView rearrange = item.findViewById(R.id.dashboard_rearrange);
        if (adapter.getItemCount() > 1 && !disableCopy) {
            rearrange.setImageResource(R.drawable.dashboard_rearrange);
        } else {
            rearrange.setVisibility(View.GONE);
        }
        if (buttonHasAlert) {
            item.findViewById(R.id.dashboard_alert_layout).setVisibility(View.VISIBLE);
        }
        item.findViewById(R.id.pop_edit_name).animate().translationX(0);
        swipeEnable = false;
    }
}
