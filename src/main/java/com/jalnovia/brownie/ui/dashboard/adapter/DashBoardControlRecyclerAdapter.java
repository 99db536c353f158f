package com.jalnovia.brownie.ui.dashboard.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.ui.model.BrownieButton;
import com.jalnovia.brownie.ui.model.UIButton;

import java.util.List;

import logi.BrownieTheme;

/**
 * Read-only list of dashboard buttons. Each tile shows the button's name and theme colours, plus
 * an alert or lock badge. Every element of the list must be a BrownieButton.
 */
public class DashBoardControlRecyclerAdapter
        extends RecyclerView.Adapter<DashBoardControlHolder> {
  private static final String TAG = "DashBoard Recycler view Adapter";

  private final List<UIButton> uiButtons;
  private final Context context;
  private final boolean isEditMode;
  private final int layoutWidth;

  /**
   * The list reference is stored rather than copied, so later changes the caller makes to it show
   * up on the next bind.
   */
  public DashBoardControlRecyclerAdapter(Context context, List<UIButton> uiButtons, int layoutWidth) {
    this.uiButtons = uiButtons;
    this.context = context;
    this.layoutWidth = layoutWidth;
    // Edit mode is fixed to false here, so tiles always take their height from the layout width.
    this.isEditMode = false;
  }

  /**
   * Called when RecyclerView needs a new {@link DashBoardControlHolder viewHolder} of the given type
   * to represent
   * an item.
   * <p>
   * This new ViewHolder should be constructed with a new View that can represent the items
   * of the given type. You can either create a new View manually or inflate it from an XML
   * layout file.
   * <p>
   * The new ViewHolder will be used to display items of the adapter using
   * {@link #onBindViewHolder(DashBoardControlHolder, int) onBindViewHolder(viewHolder, position)}.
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
  public DashBoardControlHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
    final View view = LayoutInflater.from(viewGroup.getContext())
            .inflate(R.layout.pop_control_layout, null);
    return new DashBoardControlHolder(view);
  }

  /**
   * Called by RecyclerView to display the data at the specified position. This method should
   * update the contents of the {@link DashBoardControlHolder viewHolder}.itemView to reflect
   * the item at the given
   * position.
   * <p>
   * Note that unlike {@link ListView}, RecyclerView will not call this method
   * again if the position of the item changes in the data set unless the item itself is
   * invalidated or the new position cannot be determined. For this reason, you should only
   * use the <code>position</code> parameter while acquiring the related data item inside
   * this method and should not keep a copy of it. If you need the position of an item later
   * on (e.g. in a click listener), use {@link DashBoardControlHolder#getAdapterPosition()} which
   * will
   * have the updated adapter position.
   * <p>
   * Note that it is important for applications to use
   * {@link ViewHolder#getAdapterPosition()} to get the adapter position of the View
   * rather than using the <code>position</code> parameter that is passed in this method.
   * <p>
   * Override {@link #onBindViewHolder(DashBoardControlHolder, int, List)} instead if Adapter
   * can handle efficient partial bind updates.
   *
   * @param dashBoardControlHolder The ViewHolder which should be updated to represent the contents
   *                               of the
   *                               item at the given position in the data set.
   * @param position               The position of the item within the adapter's data set.
   */
  @Override
  public void onBindViewHolder(@NonNull final DashBoardControlHolder dashBoardControlHolder,
                               final int position) {
    // The cast assumes every UIButton in the list is a BrownieButton. Any other type throws
    // ClassCastException.
    final UIButton uiButton = uiButtons.get(position);
    final BrownieButton brownieButton = (BrownieButton) uiButton;

    // A button with no name is shown with the inactive label instead of an empty tile.
    if (brownieButton.getName() != null) {
      dashBoardControlHolder.popName.setText(brownieButton.getName());
    } else {
      dashBoardControlHolder.popName.setText(context.getString(R.string.pop_control_inactive_name));
    }

    BrownieTheme.Theme theme = BrownieTheme.getTheme(brownieButton.getColor());

    dashBoardControlHolder.popControlLayout.setBackgroundColor(
            ContextCompat.getColor(context, theme.getBgColor()));
    dashBoardControlHolder.popName.setTextColor(
            ContextCompat.getColor(context, theme.getFontColor()));

    // Holders are recycled, so the badge is hidden first. Otherwise a badge from a previous item
    // would stay visible.
    dashBoardControlHolder.popSwitchResetLayout.setVisibility(View.GONE);

    // A reset status or a disabled button shows the badge. The lock image is set after the alert
    // image, so disabled takes precedence when both apply.
    if (brownieButton.getStatus().isReset() || brownieButton.isDisabled()) {
      dashBoardControlHolder.popSwitchResetLayout.setVisibility(View.VISIBLE);
      dashBoardControlHolder.popSwitchReset.setTheme(theme.isLightTheme());
      dashBoardControlHolder.popSwitchReset.setImageResource(R.drawable.pop_switch_alert_image);
      if (brownieButton.isDisabled()) {
        dashBoardControlHolder.popSwitchReset.setImageResource(R.drawable.pop_switch_lock_image);
      }
    }

    if (!isEditMode) {
      // The tile height is half the layout width. The integer division truncates before rounding,
      // so a width of 301 gives a height of 150.
      int height = Math.round(layoutWidth / 2);
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.MATCH_PARENT, height);
      dashBoardControlHolder.popName.setLayoutParams(layoutParams);
    } else {
      int height = Math.round(64.0f);
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT, height);
      dashBoardControlHolder.popName.setLayoutParams(layoutParams);
      dashBoardControlHolder.popName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }
    // The text size is set on every bind, so a recycled holder always ends up at 16dp whichever
    // branch ran.
    dashBoardControlHolder.popName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                               16.0f);
  }

  /**
   * Returns the total number of items in the data set held by the adapter.
   *
   * @return The total number of items in this adapter.
   */
  @Override
  public int getItemCount() {
    // A null list counts as empty, so no bind is requested and get() is never reached.
    return uiButtons != null ? uiButtons.size() : 0;
  }
}
