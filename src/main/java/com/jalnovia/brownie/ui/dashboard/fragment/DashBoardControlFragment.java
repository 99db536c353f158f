/*
 * Shows the configured buttons in a two-column staggered grid and turns single taps, double taps
 * and long presses on a cell into recipe runs. onCreateView copies the buttons from UIAdapter into
 * popButtons, then builds the recycler adapter and attaches a RecyclerTouchListener. That listener
 * feeds touch events to a GestureDetector, whose GestureListener maps the touch point to a child
 * position and calls the IPopControlViewListener callbacks. Each callback either shows one of
 * three lock dialogs through brownieDialog, or posts a ShrinkGrowAnimation on the cell and calls
 * executeRecipe with "sp", "dp" or "lp". onResume and received events refill popButtons in place
 * and notify the recycler adapter.
 */
package com.jalnovia.brownie.ui.dashboard.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.Bridge;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.dashboard.adapter.DashBoardControlRecyclerAdapter;
import com.jalnovia.brownie.ui.dashboard.adapter.DashBoardItemSpace;
import com.jalnovia.brownie.ui.dashboard.interfaces.IDashboard;
import com.jalnovia.brownie.ui.model.UIBridge;
import com.jalnovia.brownie.ui.model.UIButton;
import com.jalnovia.brownie.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DashBoardControlFragment extends BrownieFragment implements IDashboard {

    private static final String TAG = "DashBoard Control Fragment";

    /**
     * The same list object is handed to the recycler adapter, and refreshes clear and refill it
     * rather than assigning a new list, so the adapter built once in updatePopListView is the one
     * that gets notified.
     */
    private final ArrayList<UIButton> popButtons = new ArrayList<>();
    private final UIAdapter uiAdapter = UIAdapter.getInstance();
    /**
     * Latest list returned by uiAdapter; the gesture callbacks only use it to check that at least
     * one button exists before running a recipe.
     */
    private ArrayList<UIButton> buttons;
    private int value;
    private DashBoardControlRecyclerAdapter dashBoardControlRecyclerAdapter;
    private RecyclerView dashBoardRecyclerViewLayout;
    private BrownieDialog brownieDialog;
    /**
     * Text size in scaled pixels, measured from the first cell that animates and then shared by
     * every later ShrinkGrowAnimation; 0 means not measured yet.
     */
    private float startSize;

    /**
     * Assigned by the RecyclerTouchListener constructor and fed by its onInterceptTouchEvent.
     */
    private GestureDetector gestureDetector;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dashborad_control_fragment, container, false);
        dashBoardRecyclerViewLayout = view.findViewById(R.id.my_recycler_view);
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        dashBoardRecyclerViewLayout.setLayoutManager(staggeredGridLayoutManager);
        // The dimension resource is converted to whole pixels before it is given to the item
        // decoration that spaces the grid cells.
        final int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.margin_1);
        dashBoardRecyclerViewLayout.addItemDecoration(new DashBoardItemSpace(spacingInPixels));
        // Must run before updatePopListView so that popButtons is already filled when the recycler
        // adapter is built around it.
        refreshDashboard();

        if (popButtons != null) {
            updatePopListView();
        }

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Action 0 only closes the dialog, action 1 opens the support URL with ACTION_VIEW, and
        // any other id does nothing; in every case the dialog is dismissed afterwards.
        brownieDialog = new BrownieDialog(activity, new IDialogCallBack() {
            @Override
            public void triggerAction(int actionID) {
                switch (actionID) {
                    case 0:
                        break;
                    case 1:
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setData(UiUtils.getSupportUrl(activity.getApplicationContext()));
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                dismissDialog();
            }
        });
    }

    /**
     * Copies the buttons one by one into popButtons; when UIAdapter returns null it only logs, and
     * popButtons keeps its earlier contents, which are empty on the first call.
     */
    private void refreshDashboard() {
        buttons = uiAdapter.getUiButtons();
        if (buttons != null) {
            value = buttons.size();
            popButtons.clear();
            for (int i = 0; i < value; i++) {
                popButtons.add(buttons.get(i));
            }
        } else {
            LAP.log(TAG, "refreshDashboard", "Config doesn't have buttons!!!");
        }
    }

    private void updatePopListView() {
        if (popButtons != null) {
            // The screen width in pixels from layoutWidth is passed so the adapter can size its
            // cells.
            dashBoardControlRecyclerAdapter = new DashBoardControlRecyclerAdapter(activity, popButtons, layoutWidth());
            dashBoardRecyclerViewLayout.setAdapter(dashBoardControlRecyclerAdapter);

            // Each call adds another item touch listener; in this class updatePopListView is
            // called only from onCreateView, so once per created view.
            dashBoardRecyclerViewLayout.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), dashBoardRecyclerViewLayout, new IPopControlViewListener() {
                @Override
                public void onControllerSingleTap(View view, int position) {
                    // -1 is the value getChildLayoutPosition gives for a child with no valid
                    // layout position, and it would be out of range for popButtons.
                    if (position == -1){
                        return;
                    }

                    // The combined case must be tested first: a disabled button while bridges are
                    // not enabled shows the multi-bridge-and-button dialog, and would otherwise
                    // fall into the button-lock branch.
                    if (!uiAdapter.isBridgeEnable() && popButtons.get(position).isDisabled()) {
                        UiUtils.showConformDialogForMultiBridgeAndButtonLock(brownieDialog, popButtons.get(position).getName(),getContext());
                    } else if (popButtons.get(position).isDisabled()) {
                        UiUtils.showConformDialogForButtonLock(brownieDialog, popButtons.get(position).getName(),getContext());
                    } else if (!uiAdapter.isBridgeEnable()) {
                        UiUtils.showConformDialogForLock(brownieDialog, popButtons.get(position).getName(),getContext());
                    } else {
                        // The animation and the recipe run only when both the button and the
                        // bridge checks pass.
                        final ShrinkGrowAnimation shrinkGrowAnimation = new ShrinkGrowAnimation();
                        shrinkGrowAnimation.setGridViewCell(view);
                        shrinkGrowAnimation.setGestureResourceId(R.id.single_tap);
                        if (view != null) {
                            view.post(shrinkGrowAnimation);
                        }

                        // position indexes popButtons, which was copied from buttons, so a
                        // non-empty buttons list is required before a recipe is run.
                        if (buttons != null && buttons.size() > 0) {
                            LAP.log(TAG, "onControllerSingleTap", "action=dp; MAC=" + popButtons.get(position).getButtonId());
                            executeRecipe(popButtons.get(position), "sp");
                        }
                    }
                }


                // Uses the same order of lock checks as the single tap, but animates the
                // double-tap indicator and runs the "dp" recipe.
                @Override
                public void onControllerDoubleTap(View view, int position) {
                    if (position == -1){
                        return;
                    }
                    if (!uiAdapter.isBridgeEnable() && popButtons.get(position).isDisabled()) {
                        UiUtils.showConformDialogForMultiBridgeAndButtonLock(brownieDialog, popButtons.get(position).getName(),getContext());
                    } else if (popButtons.get(position).isDisabled()) {
                        UiUtils.showConformDialogForButtonLock(brownieDialog, popButtons.get(position).getName(),getContext());
                    } else if (!uiAdapter.isBridgeEnable()) {
                        UiUtils.showConformDialogForLock(brownieDialog, popButtons.get(position).getName(),getContext());
                    } else {
                        final ShrinkGrowAnimation shrinkGrowAnimation = new ShrinkGrowAnimation();
                        shrinkGrowAnimation.setGridViewCell(view);
                        shrinkGrowAnimation.setGestureResourceId(R.id.double_tap);
                        if (view != null) {
                            view.post(shrinkGrowAnimation);
                        }

                        if (buttons != null && buttons.size() > 0) {
                            LAP.log(TAG, "onControllerDoubleTap", "action=dp; MAC=" + popButtons.get(position).getButtonId());
                            executeRecipe(popButtons.get(position), "dp");
                        }
                    }
                }

                // Uses the same order of lock checks as the single tap, but animates the
                // long-press indicator and runs the "lp" recipe.
                @Override
                public void onControllerLongPress(View view, int position) {
                    if (position == -1){
                        return;
                    }

                    if (!uiAdapter.isBridgeEnable() && popButtons.get(position).isDisabled()) {
                        UiUtils.showConformDialogForMultiBridgeAndButtonLock(brownieDialog, popButtons.get(position).getName(),getContext());
                    } else if (popButtons.get(position).isDisabled()) {
                        UiUtils.showConformDialogForButtonLock(brownieDialog, popButtons.get(position).getName(),getContext());
                    } else if (!uiAdapter.isBridgeEnable()) {
                        UiUtils.showConformDialogForLock(brownieDialog, popButtons.get(position).getName(),getContext());
                    } else {
                        final ShrinkGrowAnimation shrinkGrowAnimation = new ShrinkGrowAnimation();
                        shrinkGrowAnimation.setGridViewCell(view);
                        shrinkGrowAnimation.setGestureResourceId(R.id.long_press);
                        if (view != null) {
                            view.post(shrinkGrowAnimation);
                        }

                        if (buttons != null && buttons.size() > 0) {
                            LAP.log(TAG, "onControllerLongTap", "action=dp; MAC=" + popButtons.get(position).getButtonId());
                            executeRecipe(popButtons.get(position), "lp");
                        }
                    }
                }
            }));
        }
    }

    /**
     * internal class that represents the animation that occurs when a view in the {@link #dashBoardRecyclerViewLayout} is tapped or long pressed.
     * This animation shrinks the text in the table cell until it reaches its 'collapsed' state. It then briefly reveals the cell's
     * gesture indicator, which is initially hidden, hides it again and grows the text back to its original size. This subclass of
     * {@link Runnable} must be posted to the appropriate {@link View} in order for its animation to take place.
     */
    private class ShrinkGrowAnimation implements Runnable {

        /**
         * Used both as the length of the shrink and as the pause before the grow; the grow runs
         * through reverse() and so uses the same length.
         */
        private static final int ANIMATION_DURATION = 200;
        private static final float END_SIZE = 0.0f;
        private View gridViewCell;
        private int gestureResourceId;
        /**
         * Makes sure the indicator is shown and the reverse is started only once; it is never
         * reset, so each instance runs a single shrink-and-grow cycle.
         */
        private boolean startedReverseAnimation;

        /**
         * Sets the table cell of the {@link #dashBoardRecyclerViewLayout} whose animation is in progress
         * @param gridViewCell must be a valid child of the {@link #dashBoardRecyclerViewLayout}
         */
        public void setGridViewCell(View gridViewCell) {
            this.gridViewCell = gridViewCell;
        }

        /**
         * Sets the resource id of the {@link View} that will be displayed
         * once the text has collapsed
         * @param gestureResourceId resource id of the gesture indicator view
         * to display once the text has collapsed
         */
        public void setGestureResourceId(int gestureResourceId) {
            this.gestureResourceId = gestureResourceId;
        }

        @Override
        public void run() {
            // The cell must contain both the name text and the view with gestureResourceId, or the
            // lookups return null.
            final TextView tv = (TextView) gridViewCell.findViewById(R.id.pop_control_name);
            final View gestureIndicator = gridViewCell.findViewById(gestureResourceId);

            if (startSize == 0.0f) {
                // Converts the pixel text size to a value in scaled pixel units, for example
                // 48 px at scaled density 3.0 gives 16, which is then fed back to setTextSize(float).
                startSize = tv.getTextSize() / tv.getResources().getDisplayMetrics().scaledDensity;
            }

            // Animates from the measured size down to 0, for example from 16 sp to 0 sp in 200 ms.
            final ValueAnimator animator = ValueAnimator.ofFloat(startSize, END_SIZE);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float newSize = (float) valueAnimator.getAnimatedValue();
                    tv.setTextSize(newSize);

                    // A rounded size of 0 means the value has dropped below 0.5 sp. At that point
                    // the indicator is shown, and after 200 ms it is hidden and the animation
                    // plays back from 0 toward startSize.
                    if (!startedReverseAnimation && Math.round(newSize) == 0) {
                        startedReverseAnimation = true;
                        gestureIndicator.setVisibility(View.VISIBLE);
                        tv.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gestureIndicator.setVisibility(View.GONE);
                                animator.reverse();
                            }
                        }, ANIMATION_DURATION);
                    } else if (startedReverseAnimation && Math.round(newSize) == Math.round(startSize)) {
                        animator.cancel();
                        animator.removeAllUpdateListeners();
                    }
                }
            });
            animator.start();
        }
    }

    @Override
    public void onResume() {
        // The data is refreshed before super.onResume so the grid shows the current buttons on
        // return.
        notifyDataSetChanged();
        super.onResume();

    }

    /**
     * Same copy as refreshDashboard, followed by a notify. It expects onCreateView to have created
     * dashBoardControlRecyclerAdapter, and it does nothing when UIAdapter returns null.
     */
    @Override
    public void notifyDataSetChanged() {
        buttons = uiAdapter.getUiButtons();
        if (buttons != null) {
            value = buttons.size();
            popButtons.clear();
            for (int i = 0; i < value; i++) {
                popButtons.add(buttons.get(i));
            }
            dashBoardControlRecyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The inherited activity field is later used for the dialog, the support URL, the
            // recycler adapter and the window metrics.
            this.activity = activity;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closes any dialog that is showing so it does not stay open after the fragment leaves its
        // activity.
        dismissDialog();
    }

    /**
     * Executes a recipe for a specified controller and state.
     * @param controller {@link UIButton} instance to execute recipe for
     * @param state String representation of the {@link #gestureDetector} event corresponding to the recipe
     *              that needs to be executed.
     */
    private void executeRecipe(UIButton controller, String state) {
        // A button without a recipe for the given gesture state only produces a log line.
        if (controller.getRecipe(state) != null) {

            HashMap<String, Bridge> bridges = AppDataModerator.getInstance().getBridges();

            // With no bridges known, nothing is executed; only an analytics event with the button
            // id and state is sent.
            if (bridges.size() == 0) {
                JSONObject gaMetaData = new JSONObject();
                try {
                    gaMetaData.put("MACAddress", controller.getButtonId());
                    gaMetaData.put("recipe", state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LAP.event(TAG, "executeRecipe", this.getString(R.string.event_execute_recipe_no_bridge), gaMetaData);
            } else {
                // A negative index means no bridge was selected, and then nothing is executed or
                // reported.
                int selectedBridge = uiAdapter.getLastSeenBridge();

                if (selectedBridge >= 0) {
                    UIBridge uiBridge = uiAdapter.getUiBridges().get(selectedBridge);

                    LAP.log(TAG, "Execute Recipe", "Bridge Name", uiBridge.getBridgeId());

                    // The same index picks the UIBridge and the key at that position in the key
                    // set's iteration order. For example, index 1 uses the second key returned by
                    // the HashMap.
                    ApplicationManager.getInstance().getConfigManager()
                            .executeRecipe((String) bridges.keySet().toArray()[selectedBridge],
                                    uiBridge.getName(), controller.getButtonId(), state);


                    // Sent only after the recipe call has returned.
                    JSONObject gaMetaData = new JSONObject();
                    try {
                        gaMetaData.put("BridgeName", uiBridge.getName());
                        gaMetaData.put("MACAddress", controller.getButtonId());
                        gaMetaData.put("recipe", state);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    LAP.event(TAG, "executeRecipe", this.getString(R.string.event_execute_recipe), gaMetaData);
                }
            }
        } else {
            LAP.log(TAG, "executeRecipe", "Pop Switch \\'\"" + controller.getName() + "\"\\' does n'\\'t have recipe for \\'\" " + state + "\"\\'\"");
        }
    }

    /**
     * @return a {@link Integer} that represents the width of the screen in pixels
     */
    private int layoutWidth() {
        //Get the width of the window
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Relies on the activity stored in onAttach. The result is the full display width, for
        // example 1080 on a 1080x1920 screen.
        Activity host = activity;
        WindowManager windowManager = host.getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    /**
     * The rename branch reads the status from response, while the config-change branch uses the
     * eventStatus argument. Only a completed status refreshes the list.
     */
    public void onEventReceived(short event, short eventStatus, Response response) {
        if (event == EventManager.HTTP_START_BUTTON_RENAME) {
            if (response.getEventStatus() == EventManager.EVENT_ERROR) {
                LAP.log(TAG, "onEventReceived", "Button Naming Failed");
            }
            if (response.getEventStatus() == EventManager.EVENT_COMPLETED) {
                LAP.log(TAG, "onEventReceived", "Button Naming Success");
                notifyDataSetChanged();
            }
        } else if (EventManager.APP_CONFIG_CHANGE_COMPLETE == event &&  EventManager.EVENT_COMPLETED == eventStatus) {
            notifyDataSetChanged();
        }
    }

    /**
     * Dismiss dialog if dialog is visible.
     */
    private void dismissDialog(){
        if (brownieDialog != null && brownieDialog.isShowing()){
            brownieDialog.dismiss();
        }
    }

    /**
     * Positions come from getChildLayoutPosition and can be -1, which every implementation in this
     * class checks for first.
     */
    public interface IPopControlViewListener {
        void onControllerSingleTap(View view, int position);
        void onControllerDoubleTap(View view, int position);
        void onControllerLongPress(View view, int adapterPosition);
    }

    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{

        private final IPopControlViewListener iPopControlViewListener;

        public RecyclerTouchListener(Context context, RecyclerView recyclerView, IPopControlViewListener iPopControlViewListener) {
            // Replaces the fragment's gestureDetector field, so the most recently created touch
            // listener owns the detector.
            gestureDetector = new GestureDetector(context,
                    new GestureListener(recyclerView, iPopControlViewListener));
            this.iPopControlViewListener = iPopControlViewListener;
        }


        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            LAP.log(TAG, "OnIntercept Touch Event", e.toString());
            // Only events that land on a child reach the detector, so a gesture started in the gap
            // between cells is not seen by it.
            View childView = rv.findChildViewUnder(e.getX(),e.getY());

            if (childView != null && iPopControlViewListener != null){
                gestureDetector.onTouchEvent(e);
            }
            // return false so the touch is not intercepted from the recycler view
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            LAP.log(TAG, "OnTouch Event", e.toString());
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Finds the cell under each confirmed gesture and reports its layout position to the listener;
     * touches outside any child are ignored.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private final RecyclerView dashBoardRecyclerView;
        private final IPopControlViewListener iPopControlViewListener;

        public GestureListener(RecyclerView recyclerView, IPopControlViewListener iPopControlViewListener){
            this.iPopControlViewListener = iPopControlViewListener;
            dashBoardRecyclerView = recyclerView;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            LAP.log(TAG, "onLongTapConfirmed", "x=" + e.getX() + "; y=" + e.getY());
            // The child lookup uses the coordinates of the event that started the press.
            View view = dashBoardRecyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view != null && iPopControlViewListener != null){
                iPopControlViewListener.onControllerLongPress(view,dashBoardRecyclerView.getChildLayoutPosition(view));
            }
        }

        /**
         * GestureDetector reports the double tap on the second touch. Because onSingleTapConfirmed
         * fires only when no second tap follows within the double-tap timeout, a double tap is not
         * also reported as a single tap.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            LAP.log(TAG, "onDoubleTapConfirmed", "x=" + e.getX() + "; y=" + e.getY());
            View view = dashBoardRecyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view != null && iPopControlViewListener != null){
                iPopControlViewListener.onControllerDoubleTap(view,dashBoardRecyclerView.getChildLayoutPosition(view));
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            LAP.log(TAG, "onSingleTapConfirmed", "x=" + e.getX() + "; y=" + e.getY());
            View view = dashBoardRecyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view != null && iPopControlViewListener != null){
                iPopControlViewListener.onControllerSingleTap(view,dashBoardRecyclerView.getChildLayoutPosition(view));
            }
            return true;
        }

    }
}
