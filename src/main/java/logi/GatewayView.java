/*
 * Shows one gateway row: tapping its name expands or collapses a list of GatewayItemView children,
 * a long press or swipe leads to a delete animation, and its refresh icon asks the listener to
 * refresh the gateway. A CustomOnTouchListener installed on the inflated layout drives the gesture
 * callbacks, which change the row background, run animator sets on the text and icons, and report
 * gesture start and end to the IGatewayViewListener. Expand state is kept per list position
 * through IGatewayViewQuery, so setGateway restores it when the view is rebound. onUnbinding puts
 * translations and icons back for reuse. The delete and margin dimensions are read once into
 * static fields shared by every instance.
 */
package logi;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.NetworkMonitor;
import com.jalnovia.brownie.ui.model.UIGateway;
import com.jalnovia.brownie.ui.model.UIIngredient;
import com.jalnovia.brownie.ui.util.CustomOnTouchListener;
import com.jalnovia.brownie.util.AppUtils;

import java.util.ArrayList;

import logi.util.AnimListener;

/**
 * Gateway View
 * <p/>
 * This renders a Gateway with its expandable list of child items
 */
public class GatewayView extends RelativeLayout implements GatewayItemView.IGatewayItemViewListener {

    private static final String TAG = GatewayView.class.getSimpleName();
    /**
     * Duration in milliseconds shared by the long-press, return-to-normal and delete animations.
     */
    private static final long DELETE_ANIM_DURATION = 500L;

    private NetworkMonitor networkMonitor;
    protected UIGateway gateway = null;
    protected LayoutInflater inflater = null;
    protected Context ctx;
    protected RelativeLayout root;
    protected RelativeLayout textTracker;
    protected RelativeLayout textContent;
    protected BrownieTextView name;
    protected LinearLayout childItems;
    /**
     * Holds only the child rows actually added, so it can be shorter than the ingredient list;
     * null while collapsed.
     */
    ArrayList<GatewayItemView> itemsList = null;
    protected ImageView refresh;
    protected ProgressBar refreshProgress;
    protected ImageView delete = null;
    /**
     * Boxed so that a null from query.getState, meaning nothing stored, can be told apart from a
     * stored false.
     */
    protected Boolean itemState;
    /**
     * True while the children are rendered; toggleGroup flips it after rendering, and setGateway
     * may overwrite it from the stored state.
     */
    boolean isGroupOpen;

    public UIGateway getGateway() {
        return this.gateway;
    }

    /**
     * Both are only set by the four-argument constructor; the other constructors leave them null.
     */
    protected IGatewayViewListener listener = null;
    protected IGatewayViewQuery query = null;
    /**
     * Static, so the value read by the first initialize call serves every later instance.
     */
    private static int deleteWidth;

    // Color variables
    int textMaskColor;
    /**
     * These colors are only loaded by the four-argument constructor; through the other
     * constructors they stay 0.
     */
    int delMaskStartColor;
    int delMaskEndColor;
    int transparentColor;

    // width of the view
    int controlWidth;

    /**
     * Guards the one-time read of dimension resources into the static fields; later instances
     * reuse the stored values.
     */
    private static boolean isInitialized;

    /**
     * Both are set to the same margin dimension on the first initialize call.
     */
    private static int textStartOffset, textEndOffset;

    /**
     * Inflates the layout and sets up the touch and refresh handling
     */
    protected void initialize(Context context) {
        this.ctx = context;

        if (null == inflater) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // With attachToRoot true, inflate returns this view itself, so the touch listener below
        // covers the whole row.
        View view = inflater.inflate(R.layout.gateway_view, this, true);
        name = (BrownieTextView) findViewById(R.id.gateway_view_name);
        refresh = (ImageView) findViewById(R.id.gateway_view_refresh_indicator);
        refreshProgress = (ProgressBar) findViewById(R.id.gateway_view_progress_indicator);
        delete = (ImageView) findViewById(R.id.gateway_view_delete);
        root = (RelativeLayout) findViewById(R.id.gateway_view_root);
        textTracker = (RelativeLayout) findViewById(R.id.gateway_view_textTracker);
        textContent = (RelativeLayout) findViewById(R.id.gateway_view_textContent);

        childItems = (LinearLayout) findViewById(R.id.gateway_view_child_items);

        networkMonitor = NetworkMonitor.getInstance(context);

        if (!isInitialized) {
            isInitialized = true;
            Resources res = getResources();
            deleteWidth = res.getDimensionPixelSize(R.dimen.gateway_view_delete_width);
            textEndOffset = textStartOffset = res.getDimensionPixelSize(R.dimen.gateway_view_margin);
        }
        // The touch listener receives deleteWidth along with the view and reports gestures to
        // gatewayViewCallback.
        CustomOnTouchListener syncListener = new CustomOnTouchListener(view, deleteWidth);
        syncListener.setCallback(gatewayViewCallback);
        view.setOnTouchListener(syncListener);

        refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A local gateway with Wi-Fi off gets the listener's alert and no refresh; in
                // every other case a refresh is attempted.
                if (!networkMonitor.isWifiEnable() && gateway.isLocal()) {
                    listener.showWifiAlertDialog();
                } else {
                    onRefreshItem();
                }
            }
        });

        isGroupOpen = false;
    }

    // renders the child items when open, clears them when closed
    private void renderGroupItems(boolean show) {
        itemState = show;
        if (query != null)
            query.setState(getPosition(), itemState);
        // Old rows are removed on both paths, so repeated calls never leave duplicate rows.
        childItems.removeAllViews();
        if (show) {
            if (gateway.getIngredients().size() > 0) {
                ArrayList<UIIngredient> ingredients = gateway.getIngredients();
                int total = ingredients.size();
                itemsList = new ArrayList<>(total);
                GatewayItemView view;
                UIIngredient ingredient;
                for (int pos = 0; pos < total; pos++) {
                    // Passing this as the listener routes each row's delete tap to onDeleteItem
                    // below.
                    view = new GatewayItemView(getContext(), inflater, this);
                    ingredient = ingredients.get(pos);
                    // An ignored ingredient still creates a view, but the view is never added;
                    // with three ingredients of which one is ignored, itemsList and childItems
                    // hold two rows.
                    if (!ingredient.isIgnoreIngredient()) {
                        // Each row is tagged with type "I", which comes back unchanged through
                        // onDeleteItem.
                        view.setGatewayItem(ingredient.getIngredientId(), ingredient.getName(), "I");
                        this.itemsList.add(view);
                        childItems.addView(view);
                    }

                }
            }
        } else {
            itemsList = null;
        }
    }

    /**
     * Only opens: on an open group it does nothing, and toggleGroup may still refuse for a gateway
     * with no content.
     */
    public void expandGroup() {
        if (isGroupOpen == false) {
            toggleGroup();
        }
    }

    private void toggleGroup() {
        if (null == gateway) {
            return;
        }
        // The group toggles only when the gateway has ingredients or scenes; with scenes but no
        // ingredients, isGroupOpen still flips but no rows are rendered, since only ingredients
        // are listed.
        if (gateway.getIngredients().size() == 0) {
            if (gateway.getScenes().size() == 0) {
                return;
            }
        }

        // Renders for the target state before flipping the flag, because renderGroupItems takes
        // that target as its argument.
        renderGroupItems(!isGroupOpen);
        isGroupOpen = !isGroupOpen;

        itemState = isGroupOpen ? true : false;
        if (query != null)
            query.setState(getPosition(), itemState);

        // Requests a new layout pass so the row is measured again with its changed children.
        requestLayout();
    }


    /* *****************
     * GATESTURE LOGIC *
     * *****************
     */
    private final CustomOnTouchListener.ITouchCallback gatewayViewCallback = new CustomOnTouchListener.ITouchCallback() {

        // Set at gesture start and read by the click and long-click callbacks, so only gestures
        // that began on the name label toggle the group or animate the long press.
        boolean gestureOnName = false;


        @Override
        public boolean onItemGesture(int pressX, int pressY) {
            LAP.log(TAG, "onItemGesture", "in");

            int position = getPosition();
            if (listener != null) {
                // When the listener forbids operating on this position, the gesture is refused
                // before any hit test.
                if (!listener.canOperateGateway(position)) {
                    return false;
                }
            }

            // getRectForView gives the label's bounds relative to its parent, so a press elsewhere
            // in the row refuses the gesture.
            gestureOnName = getRectForView(name).contains(pressX, pressY);
            if (!gestureOnName) {
                return false;
            }

            // if listener is not null - notifies the listener that a gesture has begun
            if (listener != null) {
                listener.onGesture(position, true);
            }
            // The mask color marks the row as pressed; the click and reset callbacks set it back
            // to transparent.
            root.setBackgroundColor(textMaskColor);
            return true;
        }

        @Override
        public void onItemClick() {
            LAP.log(TAG, "onItemClick", "in");
            root.setBackgroundColor(transparentColor);
            if (!gestureOnName) {
                return;
            }

            if (listener != null) {
                int position = getPosition();
                listener.onGesture(position, false);
            }

            toggleGroup();
        }

        @Override
        public boolean onItemLongClick() {

            // Runs before the name check, so the parent stops intercepting touches on every long
            // click; the reset paths release it again.
            getParent().requestDisallowInterceptTouchEvent(true);

            if (!gestureOnName) {
                return false;
            }
            animLongPress();
            return true;

        }

        @Override
        public void onItemDelete() {
            animDelete();
        }

        @Override
        public void onItemReset(boolean performedLongClick) {
            // After a long click the row animates back, and the gesture end is reported when that
            // animation finishes; otherwise the background, listener and parent are reset at once.
            if (performedLongClick) {
                animToNormalMode();
            } else {
                root.setBackgroundColor(transparentColor);
                // if listener is not null - notifies the listener that the gesture is complete
                if (listener != null) {
                    int position = getPosition();
                    listener.onGesture(position, false);
                }
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }

        @Override
        public void onItemSwiped(int diff) {
            // Moves the text tracker by the swipe distance; animDelete later starts its slide from
            // this translation.
            textTracker.setTranslationX(diff);
        }
    };

    public GatewayView(Context context) {
        super(context);
        initialize(context);
    }

    public GatewayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public GatewayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Fields are assigned before initialize so it uses the supplied inflater; the colors below
     * need ctx, which initialize sets.
     */
    public GatewayView(Context context, LayoutInflater inflater, IGatewayViewListener listener,
                       IGatewayViewQuery query) {
        super(context);
        this.listener = listener;
        this.query = query;
        this.inflater = inflater;
        initialize(context);

        textMaskColor = ContextCompat.getColor(ctx, R.color.instruction_text_mask);
        delMaskStartColor = ContextCompat.getColor(ctx, R.color.instruction_delete_mask_start);
        delMaskEndColor = ContextCompat.getColor(ctx, R.color.instruction_delete_mask_end);
        transparentColor = ContextCompat.getColor(ctx, R.color.transparent);

        textTracker.setBackgroundColor(transparentColor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cached for animDelete, which slides the text past the full row width.
        controlWidth = w;

        refresh.setAlpha(1f);
    }

    /**
     * Without a query, every position-based listener call in this class reports position 0.
     */
    public int getPosition() {
        if (query == null) {
            LAP.log(TAG, "getPosition", "query is null");
            return 0;
        }
        // Looked up on each call rather than stored, so it follows the gateway's current slot in
        // the query's listing.
        return query.getCurrentPosition(gateway);
    }

    /**
     * Reverses the icon swap made in onRefreshItem.
     */
    public void onRefreshComplete() {
        refresh.setVisibility(View.VISIBLE);
        refreshProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDeleteItem(String id, String type, String name) {

        // A child deletion is forwarded with this gateway and position only when the listener
        // allows operating on it; otherwise the tap is dropped.
        if (listener != null) {
            int position = getPosition();
            if (listener.canOperateGateway(position))
                listener.onChildDeletedFromGateway(position, gateway, id, type, name);
        }
    }

    /* *********
     * RESETS
     * *********
     */

    public void onUnbinding() {
        // Restores the name, translations and icons so a reused view shows no leftover swipe or
        // delete state; child rows and the background are not touched here.
        name.setText(" ");
        textTracker.setX(0);
        textContent.setTranslationX(0);
        refresh.setAlpha(1f);
        delete.setX(0);
        delete.setTranslationX(0);
        delete.setVisibility(GONE);
    }

    /* *************
     * EVENT LOGIC
     * *************
     */

    private void onRefreshItem() {

        LAP.log(TAG, "onRefreshItem", "in");

        if (listener != null) {
            int position = getPosition();
            if (listener.canOperateGateway(position)) {
                // The refresh icon is swapped for the progress bar before the listener call;
                // onRefreshComplete swaps them back.
                refresh.setVisibility(View.INVISIBLE);
                refreshProgress.setVisibility(View.VISIBLE);
                listener.onGatewayRefresh(position, gateway);
            }
        }
    }

    /**
     * Property names passed to ObjectAnimator, which maps them to the View's setTranslationX and
     * setAlpha.
     */
    private static final String X_PROPERTY = "translationX";
    private static final String ALPHA_PROPERTY = "alpha";

    /* ********************
     * ANIMATION listeners
     * ********************
     */

    /**
     * Animates the first phase of the Long Press
     */
    private void animLongPress() {

        Context ctx = this.getContext();
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        AnimatorSet set = new AnimatorSet();
        // Slides the text content 60dp left, converted to pixels with the display metrics (120px
        // at a density of 2.0), while fading the delete icon in and the refresh icon out.
        set
                .playTogether(
                        ObjectAnimator.ofFloat(textContent, X_PROPERTY, -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics)),
                        ObjectAnimator.ofFloat(delete, ALPHA_PROPERTY, 1f),
                        ObjectAnimator.ofFloat(refresh, ALPHA_PROPERTY, 0f)
                );
        set.setDuration(DELETE_ANIM_DURATION);
        set.addListener(new AnimListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // delete is GONE after onUnbinding, so it is made visible when the animation
                // starts; otherwise the alpha change would not show.
                delete.setVisibility(VISIBLE);
            }
        });
        set.start();

    }

    /**
     * Animates the back to the Normal Modes
     */
    private void animToNormalMode() {
        AnimatorSet set = new AnimatorSet();
        // Returns both text layers to translation 0 and restores the icon alphas, undoing
        // animLongPress and any swipe offset.
        set
                .playTogether(
                        ObjectAnimator.ofFloat(textContent, X_PROPERTY, 0f),
                        ObjectAnimator.ofFloat(textTracker, X_PROPERTY, 0f),
                        ObjectAnimator.ofFloat(delete, ALPHA_PROPERTY, 0f),
                        ObjectAnimator.ofFloat(refresh, ALPHA_PROPERTY, 1f)
                );
        set.setDuration(DELETE_ANIM_DURATION);
        set.addListener(new AnimListener() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // The gesture end is reported and parent interception released only when the
                // animation completes, not when the touch ends.
                root.setBackgroundColor(transparentColor);
                // if listener is not null - notifies the listener that the gesture is complete
                if (listener != null) {
                    int position = getPosition();
                    listener.onGesture(position, false);
                }
                getParent().requestDisallowInterceptTouchEvent(false);
            }

        });
        set.start();
    }

    /**
     * Animates the item deletion
     */
    private void animDelete() {

        // Target lies a full row width plus the delete width to the left, so the text leaves the
        // row completely; with controlWidth 1080 and deleteWidth 200, newX is -1280.
        int newX = 0 - controlWidth - deleteWidth;
        AnimatorSet set = new AnimatorSet();
        // Starts from the current translation so the slide continues from wherever the swipe left
        // the text.
        set
                .playTogether(
                        ObjectAnimator.ofFloat(textTracker, X_PROPERTY, textTracker.getTranslationX(), newX)
                );
        set.setDuration(DELETE_ANIM_DURATION);
        set.addListener(new AnimListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Sent as the slide starts, before onGatewayDelete at its end.
                if (listener != null)
                    listener.onGatewayPreDelete(getPosition());
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                root.setBackgroundColor(transparentColor);
                // When the gateway's plugin equals a fixed value, ignoring case, a fixed label
                // replaces the name from AppUtils.getName.
                String name = ("insteon".equalsIgnoreCase(gateway.getPlugin())) ? "Insteon Hub" : AppUtils.getName(gateway);
                // The listener learns of the delete first; then the view is reset for reuse, and
                // only after that is the gesture end reported.
                if (listener != null)
                    listener.onGatewayDelete(getPosition(), gateway, name);
                // After animating - reset the View for recycling
                onUnbinding();
                // if listener is not null - notifies the listener that the gesture is complete
                if (listener != null) {
                    int position = getPosition();
                    listener.onGesture(position, false);
                }
                getParent().requestDisallowInterceptTouchEvent(false);
            }

        });
        set.start();
    }

    /* **********
     * UTILITIES
     * **********
     */

    /**
     * Returns the bounds of the given view in its parent's coordinates
     */
    private Rect getRectForView(View v) {
        // Layout bounds in the parent's coordinates, not on screen, so only points in that same
        // frame can be compared with it.
        return new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    /**
     * Binds the given Gateway to this View, restoring its stored expand state and
     * showing the error icon if the Gateway is in error.
     */
    public void setGateway(UIGateway gateway) {
        this.gateway = gateway;
        name.setVisibility(View.VISIBLE);
        // Old children are cleared before the stored state is read; renderGroupItems rebuilds them
        // if the group is open.
        childItems.removeAllViews();
        name.setText(AppUtils.getName(gateway));
        if (query != null) {
            // Looked up by the current position; when nothing is stored, isGroupOpen keeps
            // whatever value this view already had.
            itemState = (Boolean) query.getState(getPosition());
            if (itemState != null) isGroupOpen = itemState;
        }
        renderGroupItems(isGroupOpen);
        // Only the error case changes the refresh icon image here.
        if (gateway.isError()) {
            refresh.setImageResource(R.drawable.error_icon);
        }
    }

    /* *********
     * DEBUG TOOLS
     * *********
     */
    @Override
    public String toString() {
        String objString = "";
        if (gateway != null)
            objString = "gateway=" + gateway.toString() + "; ";
        else
            objString = "instruction=null; ";
        return objString + super.toString();
    }

    /* *********
     * EVENTS  *
     * *********
     */
    public interface IGatewayViewListener {

        /**
         * Listener receives notification that your item has been deleted
         */
        void onGatewayDelete(int position, UIGateway Gateway, String name);

        /**
         * Invoked when the delete animation starts, before onGatewayDelete
         */
        void onGatewayPreDelete(int position);

        /**
         * Inform your listener that a gesture has begun OR has ended
         *
         * @param isStart - TRUE to indicate that a gesture has begun; FALSE to indicate that a gesture has ended
         */
        void onGesture(int position, boolean isStart);

        /**
         * Refresh the Gateway
         */
        void onGatewayRefresh(int position, UIGateway Gateway);

        /**
         * Stops or starts Load indicator animation
         */
        void onGatewayAnimationStateChange(int position, boolean isAnimating);

        /**
         * Can the Gateway be operated on?
         */
        boolean canOperateGateway(int position);

        /**
         * A child item of the Gateway has been deleted
         */
        void onChildDeletedFromGateway(int position, UIGateway instr, String childId, String type, String name);

        /**
         * Shows the Wifi dialog when Item is a local gateway
         */
        void showWifiAlertDialog();
    }

    /**
     * States travel as Object; this class writes Boolean values and casts getState's result back
     * to Boolean in setGateway, so any other stored type would fail that cast.
     */
    public interface IGatewayViewQuery {

        /**
         * Returns the stored expand state for the given position
         */
        Object getState(int id);

        /**
         * Returns an int value containing the current Position of the given Gateway
         */
        int getCurrentPosition(UIGateway Gateway);

        /**
         * Stores the expand state for the given position
         */
        void setState(int position, Object data);
    }

}
