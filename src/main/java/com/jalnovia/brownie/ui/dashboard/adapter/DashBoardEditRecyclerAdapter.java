package com.jalnovia.brownie.ui.dashboard.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.dashboard.interfaces.ItemTouchHelperAdapter;
import com.jalnovia.brownie.ui.dashboard.interfaces.OnStartDragListener;
import com.jalnovia.brownie.ui.model.BrownieButton;
import com.jalnovia.brownie.ui.model.UIButton;
import com.jalnovia.brownie.util.Utils;

import java.util.Collections;
import java.util.List;

import logi.BrownieTheme;

/**
 * Editable list of dashboard buttons. Items can be reordered by a drag started from the handle,
 * and deletion is handed to IDashBoardEdit. The list is shared with the caller, so swaps change it
 * in place.
 */
public class DashBoardEditRecyclerAdapter extends RecyclerView.Adapter<DashBoardEditHolder> implements
        ItemTouchHelperAdapter {

  private static final String TAG = "DashBoard Recycler view Adapter";

  private final Context context;
  private final List<UIButton> uiButtons;
  private final OnStartDragListener mDragStartListener;
  private final IDashBoardEdit iDashBoardEdit;
  private ImageView handleView;

  public DashBoardEditRecyclerAdapter(Context context, List<UIButton> uiButtons,
                                      OnStartDragListener dragStartListener, IDashBoardEdit iDashBoardEdit) {
    this.uiButtons = uiButtons;
    this.context = context;
    mDragStartListener = dragStartListener;
    this.iDashBoardEdit = iDashBoardEdit;
  }

  /**
   * Called when RecyclerView needs a new {@link DashBoardEditHolder viewHolder} of the given
   * type to represent
   * an item.
   * <p>
   * This new ViewHolder should be constructed with a new View that can represent the items
   * of the given type. You can either create a new View manually or inflate it from an XML
   * layout file.
   * <p>
   * The new ViewHolder will be used to display items of the adapter using
   * {@link #onBindViewHolder(DashBoardEditHolder, int) onBindViewHolder(viewHolder, position)}.
   * Since it will be re-used to display different items in the data set, it is a good idea to
   * cache
   * references to sub views of the View to avoid unnecessary {@link View#findViewById(int)}
   * calls.
   *
   * @param viewGroup The ViewGroup into which the new View will be added after it is bound to
   *                  an adapter position.
   * @param viewType  The view type of the new View.
   * @return A new ViewHolder that holds a View of the given view type.
   */
  @NonNull
  @Override
  public DashBoardEditHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
    final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pop_edit_layout, null);
    return new DashBoardEditHolder(view);
  }

  /**
   * Called by RecyclerView to display the data at the specified position. This method should
   * update the contents of the {@link DashBoardEditHolder viewHolder}.itemView to reflect the
   * item at the given
   * position.
   * <p>
   * Note that unlike {@link ListView}, RecyclerView will not call this method
   * again if the position of the item changes in the data set unless the item itself is
   * invalidated or the new position cannot be determined. For this reason, you should only
   * use the <code>position</code> parameter while acquiring the related data item inside
   * this method and should not keep a copy of it. If you need the position of an item later
   * on (e.g. in a click listener), use {@link DashBoardEditHolder#getAdapterPosition()} which
   * will
   * have the updated adapter position.
   * <p>
   * Note that it is important for applications to use
   * {@link ViewHolder#getAdapterPosition()} to get the adapter position of the View
   * rather than using the <code>position</code> parameter that is passed in this method.
   * <p>
   * Override {@link #onBindViewHolder(DashBoardEditHolder, int, List)} instead if Adapter
   * can handle efficient partial bind updates.
   *
   * @param dashBoardEditHolder The ViewHolder which should be updated to represent the contents of
   *                            the
   *                            item at the given position in the data set.
   * @param position            The position of the item within the adapter's data set.
   */
  @Override
  public void onBindViewHolder(@NonNull final DashBoardEditHolder dashBoardEditHolder,
                               final int position) {

    final UIButton uiButton = uiButtons.get(position);

    BrownieButton brownieButton = (BrownieButton) uiButtons.get(position);
    // The next button is null for the last position. It is only used to decide the separator
    // margin below.
    BrownieButton nextButton = (position + 1 < getItemCount()) ? (BrownieButton)
            uiButtons.get(position + 1) : null;

    BrownieButton button = (BrownieButton) uiButton;

    if (button.getName() != null) {
      dashBoardEditHolder.popName.setText(button.getName());
    } else {
      dashBoardEditHolder.popName.setText(context.getString(R.string.pop_control_inactive_name));
    }
    BrownieTheme.Theme theme = BrownieTheme.getTheme(button.getColor());

    dashBoardEditHolder.popEditLayout.setBackgroundColor(ContextCompat.getColor(context,
                                                                                theme.getBgColor()));
    dashBoardEditHolder.popName.setTextColor(
            ContextCompat.getColor(context, theme.getFontColor()));

    // Fresh LayoutParams with zero margins are set on every bind. This clears a separator margin
    // left by an earlier binding of a recycled holder, so it must stay before the margin step.
    int height = Utils.dpToPixels(64.0f);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, height);
    dashBoardEditHolder.popEditLayout.setLayoutParams(layoutParams);

    dashBoardEditHolder.popName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                            16.0f);
    dashBoardEditHolder.popName.setGravity(Gravity.LEFT);

    // The handle and badge visibilities are reset before the conditions below, because holders are
    // reused across items.
    handleView = dashBoardEditHolder.handleView;
    dashBoardEditHolder.handleView.setVisibility(View.VISIBLE);
    dashBoardEditHolder.alertView.setVisibility(View.GONE);

    if (brownieButton.getStatus().isReset() || brownieButton.isDisabled()) {
      dashBoardEditHolder.alertView.setVisibility(View.VISIBLE);
      dashBoardEditHolder.alertView.setTheme(theme.isLightTheme());
      dashBoardEditHolder.alertView.setImageResource(R.drawable.pop_switch_alert_image);
      // Disabled overrides the alert image with the lock image.
      if (brownieButton.isDisabled()) {
        dashBoardEditHolder.alertView.setImageResource(R.drawable.pop_switch_lock_image);
      }
    }

    // The handle shows only when there is something to reorder: more than one button, and this
    // button contains a recipe.
    if (uiButtons.size() > 1) {
      if (UIAdapter.getInstance().isButtonContainsRecipe(uiButton)) {
        dashBoardEditHolder.handleView.setImageResource(R.drawable.dashboard_rearrange);
      } else {
        dashBoardEditHolder.handleView.setVisibility(View.GONE);
      }
    } else {
      dashBoardEditHolder.handleView.setVisibility(View.GONE);
    }

    // Enlarge the touch area of the rearrange handle
    final View rearrangeHandlerLayout = (View) dashBoardEditHolder.handleView.getParent();
    // Posted so that it runs after layout, when getHitRect returns real bounds. The touch area
    // grows by 20 px on the top, left and bottom, and the right edge is unchanged.
    rearrangeHandlerLayout.post(new Runnable() {
      public void run() {
        Rect delegateArea = new Rect();
        dashBoardEditHolder.handleView.getHitRect(delegateArea);
        delegateArea.top -= 20;
        delegateArea.left -= 20;
        delegateArea.bottom += 20;
        delegateArea.right += 0;
        rearrangeHandlerLayout.setTouchDelegate(new TouchDelegate(delegateArea,
                                                                  dashBoardEditHolder.handleView));
      }
    });

    dashBoardEditHolder.handleView
            .setOnLongClickListener(new View.OnLongClickListener() {
              @Override
              public boolean onLongClick(final View v) {
                // A drag is started only when there are at least two buttons, 100 ms after the
                // long press.
                if (uiButtons.size() > 1) {
                  new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      mDragStartListener.onStartDrag(dashBoardEditHolder, uiButton,
                                                     (View) rearrangeHandlerLayout.getParent());
                    }
                  }, 100);
                }
                // Returning false leaves the long press unconsumed.
                return false;
              }
            });

    // Two adjacent buttons of the same colour get a 1dp bottom margin so their tiles stay visually
    // separate.
    if (brownieButton != null && nextButton != null &&
            (brownieButton.getColor() == nextButton.getColor())) {
      RelativeLayout.LayoutParams params
              = (RelativeLayout.LayoutParams) dashBoardEditHolder.popEditLayout.getLayoutParams();
      params.setMargins(0, 0, 0, Utils.dpToPixels(1.0f));
      dashBoardEditHolder.popEditLayout.setLayoutParams(params);
    }
  }

  /**
   * Returns the total number of items in the data set held by the adapter.
   *
   * @return The total number of items in this adapter.
   */
  @Override
  public int getItemCount() {
    // A null list counts as empty.
    return uiButtons != null ? uiButtons.size() : 0;
  }

  @Override
  public boolean onItemMove(int fromPosition, int toPosition) {
    handleView.setImageResource(R.drawable.dashboard_rearrange);
    // Swaps the two entries in the shared list and reports the move as accepted.
    Collections.swap(uiButtons, fromPosition, toPosition);
    return true;
  }

  @Override
  public void onItemDismiss(RecyclerView.ViewHolder dashBoardHolder, int position) {
    // Deletion is left to the listener, which receives the holder and its position.
    iDashBoardEdit.onButtonDelete(dashBoardHolder, position);
  }

  @Override
  public void onUpdateIcon() {
    handleView.setImageResource(R.drawable.dashboard_rearrange);
  }

  /**
   * Callback used to delete the button that was swiped away in the edit list.
   */
  public interface IDashBoardEdit {
    public void onButtonDelete(RecyclerView.ViewHolder dashBoardHolder, int position);
  }
}
