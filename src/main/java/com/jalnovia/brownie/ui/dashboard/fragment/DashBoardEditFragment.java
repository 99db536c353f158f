/*
 * Shows the dashboard's buttons in an editable single-column list and turns touch gestures on its
 * rows into edits. A tap opens the recipe editor or an explanatory dialog, and a long press slides
 * a row into delete mode. A drag hands the row to a shared drag listener, and onButtonCopy
 * confirms copying one button's recipe onto another. Button data comes from the UIAdapter
 * singleton and is copied into popButtons, which is rebuilt on resume and on the events passed to
 * onEventReceived. One BrownieDialog serves every confirmation, and boolean flags set before it is
 * shown decide what its callback does; a deleted row leaves the list first and the removal request
 * is sent only once Yes is chosen.
 */
package com.jalnovia.brownie.ui.dashboard.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.BrownieFragment;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.dashboard.adapter.DashBoardEditRecyclerAdapter;
import com.jalnovia.brownie.ui.dashboard.eventlistener.ItemOnDragListener;
import com.jalnovia.brownie.ui.dashboard.interfaces.IDashboard;
import com.jalnovia.brownie.ui.dashboard.interfaces.OnStartDragListener;
import com.jalnovia.brownie.ui.dashboard.interfaces.SimpleItemTouchHelperCallback;
import com.jalnovia.brownie.ui.model.BrownieButton;
import com.jalnovia.brownie.ui.model.UIButton;
import com.jalnovia.brownie.ui.popSwitch.PopSwitchDiscoveryActivity;
import com.jalnovia.brownie.ui.recipe.ManageRecipeActivity;
import com.jalnovia.brownie.util.UiUtils;

import java.util.ArrayList;

import logi.BrownieImageView;
import logi.BrownieProgress;
import logi.BrownieTextView;
import logi.BrownieTheme;
import logi.BrownieToast;

/**
 * Fragment to render PopControlView
 */
public class DashBoardEditFragment extends BrownieFragment implements  IDashboard, OnStartDragListener,
                                                        DashBoardEditRecyclerAdapter.IDashBoardEdit, ItemOnDragListener.IItemOnDragListener
{
    private static final String TAG = "DashBoard Edit Fragment";

    /**
     * Singleton source of the button list, bridge state and recipe queries consulted throughout.
     */
    private final UIAdapter uiAdapter =UIAdapter.getInstance();

    private DashBoardEditRecyclerAdapter dashBoardEditRecyclerAdapter;
    private RecyclerView dashBoardRecyclerView;

    /**
     * Rows shown by the recycler adapter and handed to the drag listener; final, and refilled in
     * place by refreshDashboard and notifyDataSetChanged.
     */
    private final ArrayList<UIButton> popButtons = new ArrayList<>();
    /**
     * Set when a row drag starts and cleared by onButtonCopy or through the IDashboard callback;
     * while set, long presses and the swipe reset are skipped.
     */
    private boolean isDragEnable;
    /**
     * True while a row is open in delete mode; mirrors what was last passed to the touch helper
     * callback.
     */
    private boolean isSwipeEnable;
    private SimpleItemTouchHelperCallback callback;
    /**
     * Static, so it is shared by every instance of this fragment; holds the latest list read from
     * uiAdapter and is indexed directly by onLongPress and onButtonDelete.
     */
    private static ArrayList<UIButton> buttons;
    private int value;
    private BrownieDialog brownieDialog;
    private BrownieProgress brownieProgress;
    /**
     * Together with popButton, describes the row removed by onButtonDelete until the dialog
     * resolves.
     */
    private int adapterPosition;
    private UIButton popButton;
    private GestureDetector gestureDetector;
    /**
     * Adapter position of the row touched at ACTION_DOWN, -1 until the first touch.
     */
    private int swipedPosition = -1;
    private String emptyName;
    /**
     * Set while a confirmed copy awaits its result.
     */
    private boolean isCopyEnable = false;
    /**
     * The list's RecyclerView; dashBoardRecyclerView refers to the same view once GestureListener
     * has been built.
     */
    private RecyclerView dashBoardRecyclerViewLayout;
    /**
     * Dialog mode flags; the dialog callback acts on the first one it finds set.
     */
    private boolean isDeleteButtonDialogEnable =false;
    private boolean isCopyButtonDialogEnable =false;
    /**
     * The pending copy's source and target, kept between onButtonCopy and onCopyAccept.
     */
    private UIButton sourceButton;
    private UIButton targetButton;
    private boolean isAlertButtonDialogEnable =false;
    private ConfigManager configManager;
    private boolean isBridgeOrButtonLockDialogEnable=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // refreshDashboard runs two lines below, before the adapter exists, so popButtons already
        // holds the current buttons when the adapter is built.
        buttons = uiAdapter.getUiButtons();
        final View view = inflater.inflate(R.layout.dashborad_edit_fragment, container, false);
        refreshDashboard();
        dashBoardRecyclerViewLayout = view.findViewById(R.id.dashboard_edit_recycler_view);
        final StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        dashBoardRecyclerViewLayout.setLayoutManager(staggeredGridLayoutManager);
        getResources().getDimensionPixelSize(R.dimen.margin_1);
        dashBoardEditRecyclerAdapter = new DashBoardEditRecyclerAdapter(activity, popButtons,this,this);
        dashBoardRecyclerViewLayout.setAdapter(dashBoardEditRecyclerAdapter);
        // Building RecyclerTouchListener also creates the gesture detector and, through
        // GestureListener, assigns dashBoardRecyclerView; confirmed single taps come back here as
        // positions and go to onEditRecipe.
        dashBoardRecyclerViewLayout.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), dashBoardRecyclerViewLayout, new IPopControlViewListener() {

            @Override
            public void onControllerSingleTap(int position, MotionEvent e) {
               onEditRecipe(position, e);
            }

        }));
        // Swipe and move handling run through this callback, which isSwipeEnable and the gesture
        // listener update as rows enter and leave delete mode.
        callback = new SimpleItemTouchHelperCallback(dashBoardEditRecyclerAdapter, activity);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(dashBoardRecyclerViewLayout);

        ItemOnDragListener dragListenerInstance = ItemOnDragListener.getInstance();
        // dashBoardRecyclerView is non-null only after the RecyclerTouchListener above has been
        // built, so this line must stay after it; the shared drag listener receives drop events
        // for the whole list.
        dashBoardRecyclerView.setOnDragListener(dragListenerInstance);
        // First needed when a delete is confirmed or a copy fails, both of which happen after the
        // view exists.
        configManager = ApplicationManager.getInstance().getConfigManager();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Action 0 matters only for a pending delete, where it puts the removed row back; action 1
        // runs the operation of the first set flag, checked in the order delete, copy, alert,
        // lock. After either action the dialog closes and the delete, copy and alert flags are
        // cleared.
        brownieDialog = new BrownieDialog(activity, new IDialogCallBack() {
            @Override
            public void triggerAction(int actionID) {
                if (actionID == 0) {
                    if(isDeleteButtonDialogEnable) {
                        reRenderDeleteButton();
                    }
                } else if (actionID == 1) {
                        if(isDeleteButtonDialogEnable) {
                            // Only now is the removal sent; the progress stays up until one of the
                            // events handled in onEventReceived hides it.
                            configManager.removeButton(popButton.getButtonId(), emptyName);
                            brownieProgress.show();
                        }else if(isCopyButtonDialogEnable){
                            onCopyAccept();
                        }else if(isAlertButtonDialogEnable){
                            navigateToButtonAddition();
                        }else if(isBridgeOrButtonLockDialogEnable){
                            // Lock prompts lead to the support page, opened by whichever app
                            // handles ACTION_VIEW for that URI.
                            Intent supportLinkIntent = new Intent(Intent.ACTION_VIEW).setData(UiUtils.getSupportUrl(activity.getApplicationContext()));
                            startActivity(supportLinkIntent);
                        }
                    }
                brownieDialog.dismiss();
                isCopyButtonDialogEnable=false;
                isDeleteButtonDialogEnable =false;
                isAlertButtonDialogEnable=false;
                }
        });
        // Created here, before any action 1 can fire, since the dialog callbacks show it.
        brownieProgress = new BrownieProgress(activity);
    }

    /**
     * Copies uiAdapter's buttons into popButtons in order, clearing first so repeated calls do not
     * duplicate rows. It does not notify the recycler adapter, which lets it run before the
     * adapter exists; a null list leaves popButtons untouched and shows a debug toast.
     */
    private void refreshDashboard(){
        buttons = uiAdapter.getUiButtons();
        if (buttons != null){
            value = buttons.size() ;
            popButtons.clear();
            for (int i = 0; i < value; i++) {
                popButtons.add(buttons.get(i));
            }
        }else{
            BrownieToast.showDebugToast(activity, "Your config doesn't have buttons!!!", Toast.LENGTH_LONG);
        }
    }

    /**
     * The checks run in a fixed order: a disabled button with the bridge off gets the combined
     * lock dialog, a disabled button alone gets the button-lock dialog, and the bridge off alone
     * gets the lock dialog. Only with both clear does the button's reset status decide. For
     * example, with the bridge on, the button enabled and its status reset, the reset alert
     * appears and its right action opens button discovery; with the status not reset, the recipe
     * editor starts.
     */
    private void onEditRecipe(int edit_position, MotionEvent e) {
        LAP.log(TAG,"onEditRecipe", "edit_position : "+edit_position );
        UIButton uiButton = popButtons.get(edit_position);
            if(!uiAdapter.isBridgeEnable() && uiButton.isDisabled()){
                isBridgeOrButtonLockDialogEnable=true;
                UiUtils.showConformDialogForMultiBridgeAndButtonLock(brownieDialog, uiButton.getName(), getContext());
            }else if(uiButton.isDisabled()){
                isBridgeOrButtonLockDialogEnable=true;
                UiUtils.showConformDialogForButtonLock(brownieDialog, uiButton.getName(), getContext());
            }else if(!uiAdapter.isBridgeEnable()){
                isBridgeOrButtonLockDialogEnable=true;
                UiUtils.showConformDialogForLock(brownieDialog, uiButton.getName(), getContext());
            }else if (!uiButton.getStatus().isReset()) {
              startManageRecipe(edit_position, e);
                LAP.log(TAG,"onEditRecipe", "popButtons.get(edit_position).getButtonId() : "+popButtons.get(edit_position).getButtonId() );
           }else if(uiButton.getStatus().isReset()){
                isAlertButtonDialogEnable =true;
                showConformDialogForAlert(getString(R.string.string_hmm),getString(R.string.reset_button_alert));
            }
    }

    /**
     * Passes the on-screen bounds of the tapped row as left, top, width and height extras,
     * together with the row position and button id, then turns off the default transition. The
     * event coordinates are relative to the RecyclerView, matching findChildViewUnder, and a row
     * must lie under them.
     */
    private void startManageRecipe(int edit_position, MotionEvent e) {
        View child = dashBoardRecyclerViewLayout.findChildViewUnder(e.getX(), e.getY());
        int[] location = new int[2];
        child.getLocationOnScreen(location);
        Intent intent = ManageRecipeActivity.getStartIntent(getContext(), edit_position, popButtons.get(edit_position).getButtonId());
        intent.putExtra("left", location[0]);
        intent.putExtra("top", location[1]);
        intent.putExtra("width", child.getWidth());
        intent.putExtra("height", child.getHeight());
        startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onResume() {
        // The list is rebuilt before super.onResume, so returning from the recipe editor or button
        // discovery shows fresh data.
        notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void notifyDataSetChanged() {
        buttons = uiAdapter.getUiButtons();
        if (buttons != null) {
            value = buttons.size();
            popButtons.clear();
            for (int i = 0; i < value; i++) {
                popButtons.add(buttons.get(i));
            }
            dashBoardEditRecyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Stores the host in the inherited activity field, which is used to build the adapter,
            // dialog and progress and to start activities.
            this.activity = activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Rename results are judged from the response's status rather than the eventStatus argument.
     * The delete, connectivity, copy and reachability branches first hide the progress shown for a
     * pending operation, then resync the list where the outcome may differ from what is displayed.
     */
    public void onEventReceived(short eventType, short eventStatus, Request request, Response response) {
        switch(eventType){
            // button rename result
            case EventManager.HTTP_START_BUTTON_RENAME:
                if (response.getEventStatus() == EventManager.EVENT_ERROR) {
                    BrownieToast.showDebugToast(activity, "Button Naming Failed", Toast.LENGTH_LONG);
                } else if (response.getEventStatus() == EventManager.EVENT_COMPLETED) {
                    BrownieToast.showDebugToast(activity, "Button Naming Success", Toast.LENGTH_LONG);
                    notifyDataSetChanged();
                }
                 break;
            case EventManager.HTTP_DELETE_BUTTON:
                hideProgressBar();
                if(EventManager.EVENT_COMPLETED ==  eventStatus ) {
                    // Completion goes through reRenderDeleteButton, which ends by rebuilding
                    // popButtons from uiAdapter.
                    reRenderDeleteButton();
                }
                if(EventManager.EVENT_ERROR ==  eventStatus ) {
                    notifyDataSetChanged();
                }
                break;
            case EventManager.INTERNET_DOWN:
                hideProgressBar();
                // A copy still in flight is reported as failed through the config manager.
                if(isCopyEnable){
                    configManager.sendEvent(EventManager.HTTP_COPY_RECIPE, EventManager.EVENT_ERROR);
                }
                notifyDataSetChanged();
                break;
            case EventManager.HTTP_COPY_RECIPE:
                hideProgressBar();
                isCopyEnable =false;
                break;
            case EventManager.SERVER_NOT_REACHABLE:
                hideProgressBar();
                if(EventManager.EVENT_TIMEOUT ==  eventStatus) {
                    notifyDataSetChanged();
                }
                break;
        }
        // Checked after the switch, so it applies whatever the switch did.
        if(EventManager.APP_CONFIG_CHANGE_COMPLETE==eventType){
            if(EventManager.EVENT_COMPLETED == eventStatus){
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder,  UIButton srcButton, View dragSrcView) {
        isDragEnable(true);
        if(dragSrcView != null) {
            ClipData data = ClipData.newPlainText("", "");
            ImageDragShadowBuilder shadowBuilder = new ImageDragShadowBuilder(dragSrcView);
            shadowBuilder.onProvideShadowMetrics(new Point(dragSrcView.getMeasuredWidth(), dragSrcView.getMeasuredHeight()),
                    new Point(0, 0));
            dragSrcView.setAlpha(0.8f);
            ItemOnDragListener.getInstance().setDashBoardActivity((BrownieActivity) activity, this);
            ItemOnDragListener.getInstance().setDraggedView(dragSrcView);
            ItemOnDragListener.getInstance().setSourceButton(srcButton);
            ItemOnDragListener.getInstance().setUiButtons(popButtons);
            dragSrcView.startDrag(data, shadowBuilder, dragSrcView, 0);
        }
    }

    @Override
    public void isDragEnable(boolean isActivated) {
        isDragEnable = isActivated;
    }

    @Override
    public void isSwipeEnable(boolean isActivated, int color, boolean isDisableCopy, boolean isButtonHasAlert) {
        isSwipeEnable = isActivated;
        callback.isSwipeEnable(isActivated, color, isDisableCopy, isButtonHasAlert);
    }

    /**
     * Feeds touches over a row to the gesture detector. When a row is open in delete mode and no
     * drag is running, it restores rows to their normal look on release or cancel.
     * onInterceptTouchEvent returns false in every case, so it watches events without taking them
     * from the RecyclerView or the item touch helper.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private final IPopControlViewListener iPopControlViewListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final IPopControlViewListener iPopControlViewListener) {
            // Stored in the fragment field; building the GestureListener here also assigns
            // dashBoardRecyclerView.
            gestureDetector = new GestureDetector(context, new GestureListener(recyclerView, iPopControlViewListener));
            this.iPopControlViewListener = iPopControlViewListener;
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            LAP.log(TAG, "onInterceptTouchEvent","Event=%s; action=%d", e.toString(), e.getAction());
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Events outside every row are kept from the detector.
            if (child != null && iPopControlViewListener != null) {
                gestureDetector.onTouchEvent(e);
            }
            // The row under the first touch is remembered, so a later cancel knows which row to
            // restore.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                swipedPosition = rv.getChildAdapterPosition(child);
            } else if (!isDragEnable && isSwipeEnable && swipedPosition != -1 && e.getAction() == MotionEvent.ACTION_UP) {
                // On release every visible child is reset, not only the swiped one. The rearrange
                // icon returns, or is hidden when there is a single button or the button has no
                // recipe; the alert badge reappears for reset or disabled buttons, and the name
                // slides back. The swipe condition was tested once before the loop, so turning
                // swipe off inside it does not stop the loop.
                for (int i = 0; i < rv.getChildCount(); i++) {
                    View childView = rv.getChildAt(i);
                    if (childView != null) {
                        BrownieImageView rearrange = childView.findViewById(R.id.dashboard_rearrange);
                        RelativeLayout alertLayout = childView.findViewById(R.id.dashboard_alert_layout);
                        BrownieTextView editName = childView.findViewById(R.id.pop_edit_name);
                        if (popButtons.size() > 1) {
                            rearrange.setImageResource(R.drawable.dashboard_rearrange);
                        } else {
                            rearrange.setVisibility(View.GONE);
                        }
                        int position = rv.getChildAdapterPosition(childView);
                        // Children with no adapter position get no button and skip the alert and
                        // recipe checks.
                        UIButton button = position != RecyclerView.NO_POSITION ? popButtons.get(position) : null;
                        if(button != null && (button.getStatus().isReset() || button.isDisabled())) {
                            alertLayout.setVisibility(View.VISIBLE);
                        }
                        isSwipeEnable(false, 0, false, false);
                        editName.animate().translationX(0);
                        if (button != null && !uiAdapter.isButtonContainsRecipe(button)) {
                            rearrange.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (!isDragEnable && isSwipeEnable && swipedPosition != -1 && e.getAction() == MotionEvent.ACTION_CANCEL) {
                // On cancel only the row recorded at touch down is restored, found through the
                // layout manager; if it is off screen nothing changes and swipe mode stays on.
                View childView = rv.getLayoutManager().findViewByPosition(swipedPosition);
                if (childView != null) {
                    BrownieImageView rearrange = childView.findViewById(R.id.dashboard_rearrange);
                    RelativeLayout alertLayout = childView.findViewById(R.id.dashboard_alert_layout);
                    BrownieTextView editName = childView.findViewById(R.id.pop_edit_name);
                    if (popButtons.size() > 1) {
                        rearrange.setImageResource(R.drawable.dashboard_rearrange);
                    } else {
                        rearrange.setVisibility(View.GONE);
                    }
                    if(popButtons.get(swipedPosition).getStatus().isReset() || popButtons.get(swipedPosition).isDisabled()){
                        alertLayout.setVisibility(View.VISIBLE);
                    }
                    isSwipeEnable(false, 0, false, false);
                    editName.animate().translationX(0);
                    if (!uiAdapter.isButtonContainsRecipe(popButtons.get(swipedPosition))) {
                        rearrange.setVisibility(View.GONE);
                    }
                }
            }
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
     * Receives confirmed single taps as a layout position plus the event that produced them.
     */
    public interface IPopControlViewListener {
        public void onControllerSingleTap(int position, MotionEvent e);

    }

    /**
     * Turns gestures on rows into taps, tap-ups and long presses. onDown caches the touched row
     * and its rearrange layout because onLongPress uses them instead of looking the row up again.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private View child;
        private RelativeLayout rearrangeLayout;
        private final IPopControlViewListener iPopControlViewListener;

        public GestureListener(final RecyclerView recyclerView, final IPopControlViewListener iPopControlViewListener) {
            this.iPopControlViewListener = iPopControlViewListener;
            // Assigns the fragment's dashBoardRecyclerView, which onCreateView relies on when
            // attaching the drag listener.
            dashBoardRecyclerView = recyclerView;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            child = dashBoardRecyclerView.findChildViewUnder(e.getX(), e.getY());
            rearrangeLayout = child.findViewById(R.id.dashboard_rearrange_layout);
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            View child = dashBoardRecyclerView.findChildViewUnder(e.getX(), e.getY());
            BrownieImageView rearrange = child.findViewById(R.id.dashboard_rearrange);
             // A tap during a drag puts the rearrange icon back; the touch helper callback is told
             // which row was tapped either way.
             if (isDragEnable) {
                rearrange.setImageResource(R.drawable.dashboard_rearrange);
            }
            callback.selectedView(child);
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {

            // Getting the view and setting the properties such as visibility
            BrownieImageView rearrange = child.findViewById(R.id.dashboard_rearrange);
            BrownieTextView editName = child.findViewById(R.id.pop_edit_name);
            RelativeLayout alertLayout = child.findViewById(R.id.dashboard_alert_layout);
            int currentPopButtonItem = dashBoardRecyclerView.getChildLayoutPosition(child);
            boolean isButtonHasAlert = false;
            if (!deletePopButtonClick(e, rearrangeLayout, dashBoardRecyclerView) && !isDragEnable) {
                LAP.log(TAG, "onLongPress", "buttons.size()=%d", buttons.size());
                if(buttons.size() >0) {
                    // The row's layout position indexes the static buttons list directly, so that
                    // list must be in the same order as the rows; the element must be a
                    // BrownieButton to give its colour.
                    BrownieButton button = (BrownieButton) buttons.get(currentPopButtonItem);
                    BrownieTheme.Theme brownieTheme = BrownieTheme.getTheme(button.getColor());
                    rearrange.setTheme(brownieTheme.isLightTheme());
                    rearrange.setVisibility(View.VISIBLE);
                    rearrange.setImageResource(R.drawable.pop_switch_delete_image);
                    if(alertLayout.getVisibility() == View.VISIBLE){
                        alertLayout.setVisibility(View.INVISIBLE);
                        isButtonHasAlert = true;
                    }
                    editName.animate().translationX(-150);
                    isSwipeEnable(true, button.getColor(), !uiAdapter.isButtonContainsRecipe(button), isButtonHasAlert);
                    callback.selectedView(child);
                } else {
                    refreshDashboard();
                }
            }
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event) {
            LAP.log(TAG, "onSingleTapConfirmed", "x=" + event.getX() + "; y=" + event.getY());
            View child = dashBoardRecyclerView.findChildViewUnder(event.getX(), event.getY());
            RelativeLayout rearrangeImageLayout = child.findViewById(R.id.dashboard_rearrange_layout);
            if (deletePopButtonClick(event, rearrangeImageLayout, dashBoardRecyclerView)) {
                return false;
            } else if (child != null && iPopControlViewListener != null) {
                iPopControlViewListener.onControllerSingleTap(dashBoardRecyclerView.getChildLayoutPosition(child), event);
            }
            return true;
        }

    }

    /**
     * Builds a drag shadow twice the size of the row, with the touch point at the centre of that
     * doubled area; for a 300 by 80 row the shadow is 600 by 160 and the touch point sits at 300,
     * 80.
     */
    public class ImageDragShadowBuilder extends View.DragShadowBuilder {

        public ImageDragShadowBuilder(View v) {
            super(v);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            super.onDrawShadow(canvas);
        }

        @Override
        public void onProvideShadowMetrics(final Point shadowSize, final Point touchPoint) {
            shadowSize.set(getView().getWidth() * 2, getView().getHeight() * 2);
            touchPoint.set(getView().getWidth(), getView().getHeight());
        }
    }


    /**
     * Tells whether an event falls on a row's rearrange or delete image area; the event's
     * coordinates are relative to the RecyclerView, so the area's rectangle is first shifted into
     * that space.
     */
    private boolean deletePopButtonClick(MotionEvent e, RelativeLayout brownieDeleteImageLayout, RecyclerView recyclerView) {
        Rect delRect = getGloableRectOfImageLayout(recyclerView, brownieDeleteImageLayout);
        LAP.log(TAG, "getNameGlobalRect", "delRect", delRect.left + " " + delRect.top + " " + delRect.right + " " + delRect.bottom);
        LAP.log(TAG, "getNameGlobalRect", "(int)e.getX()" + (int) e.getX(), "(int)e.getY() " + (int) e.getY());
        return delRect.contains((int) e.getX(), (int) e.getY());
    }

    /**
     * Subtracts the RecyclerView's screen top from the layout's top and bottom, while left and
     * right stay in screen terms, which line up with event x only while the RecyclerView starts at
     * screen x 0. For example, with the list top at 300 and the layout spanning 420 to 480 on
     * screen, the result spans 120 to 180, so a touch at y 150 counts as a hit.
     */
    private Rect getGloableRectOfImageLayout(RecyclerView recyclerView, RelativeLayout rearrangeImageLayout) {
        Rect recyclerViewRect = new Rect();
        Rect rearrangeImageRect = new Rect();
        recyclerView.getGlobalVisibleRect(recyclerViewRect);
        LAP.log(TAG, "recyclerViewRect", "rearrangeImageRect", recyclerViewRect.left + " " + recyclerViewRect.top + " " + recyclerViewRect.right + " " + recyclerViewRect.bottom);
        rearrangeImageLayout.getGlobalVisibleRect(rearrangeImageRect);
        LAP.log(TAG, "rearrangeImageRect", "rearrangeImageRect", rearrangeImageRect.left + " " + rearrangeImageRect.top + " " + rearrangeImageRect.right + " " + rearrangeImageRect.bottom);
        rearrangeImageRect.top -= recyclerViewRect.top;
        rearrangeImageRect.bottom -= recyclerViewRect.top;
        LAP.log(TAG, "rearrangeImageRect- Modified", "rearrangeImageRect", rearrangeImageRect.left + " " + rearrangeImageRect.top + " " + rearrangeImageRect.right + " " + rearrangeImageRect.bottom);
        return rearrangeImageRect;
    }

    @Override
    public void onButtonDelete(RecyclerView.ViewHolder viewHolder, int deletePosition) {
        if(buttons.size() >0) {
            UIButton item = buttons.get(deletePosition);
            adapterPosition = viewHolder.getAdapterPosition();
            popButton = buttons.get(adapterPosition);
            String name = item.getName() !=null ? item.getName() : getString(R.string.pop_control_inactive_name);
            Spanned body = UiUtils.getSpannedText(getString(R.string.pop_control_delete_body, name.toUpperCase().trim()));
            popButtons.remove(adapterPosition);
            dashBoardEditRecyclerAdapter.notifyItemRemoved(adapterPosition);
            isDeleteButtonDialogEnable =true;
            showConformDialog(body);
        }
    }

    @Override
    public void onButtonCopy(UIButton sourceButton, UIButton targetButton) {
        if(!targetButton.isDisabled()) {
            this.sourceButton = sourceButton;
            this.targetButton = targetButton;
            isCopyButtonDialogEnable = true;
            showConformDialog(UiUtils.getSpannedText(activity.getString(R.string.copy_recipe_confirmation, sourceButton.getName().toUpperCase(), targetButton.getName().toUpperCase())));
        }else{
            isBridgeOrButtonLockDialogEnable = true;
            UiUtils.showConformDialogForButtonLock(brownieDialog, targetButton.getName(), getContext());
        }
        isDragEnable(false);
    }

    private void copyButtonFormTo(UIButton srcButton, UIButton trgButton) {
        UIAdapter.getInstance().copyRecipe(srcButton.getButtonId(), trgButton.getButtonId());
    }

    private void showConformDialog( CharSequence body) {
        // Shows the shared dialog with No on the left and Yes on the right; the flag set
        // beforehand decides what Yes does.
        brownieDialog.setBody(body)
                .setLeftAction(R.string.no)
                .setRightAction(R.string.yes);
        brownieDialog.show();
    }

    private void showConformDialogForAlert(String title,String body) {
        brownieDialog.setHeader(title)
                .setBody(body)
                .setLeftAction(R.string.reset_button_left)
                .setRightAction(R.string.reset_button_right);
        brownieDialog.show();
    }

    private void reRenderDeleteButton() {
        // Puts popButton back at adapterPosition when uiAdapter's list ends there or holds a
        // different button id at that index. For example, with adapterPosition 2 and uiAdapter
        // holding 2 buttons, the row is re-added. The closing notifyDataSetChanged rebuilds
        // popButtons from uiAdapter, so the final rows follow uiAdapter's list.
        if(uiAdapter.getUiButtons().size() == adapterPosition ||  !uiAdapter.getUiButtons().get(adapterPosition).getButtonId().equalsIgnoreCase(popButton.getButtonId())){
            popButtons.add(adapterPosition, popButton);
        }
        dashBoardEditRecyclerAdapter.notifyItemInserted(adapterPosition);
        dashBoardRecyclerViewLayout.scrollToPosition(adapterPosition);
        notifyDataSetChanged();
    }

    private void onCopyAccept() {
        // Marks a copy in flight so INTERNET_DOWN can report it as failed. The mark is cleared
        // when HTTP_COPY_RECIPE arrives, or right away when the source has no recipe, in which
        // case nothing is copied.
        isCopyEnable = true;
        if(uiAdapter.isButtonContainsRecipe(sourceButton)){
            copyButtonFormTo(sourceButton,targetButton);
            brownieDialog.dismiss();
            brownieProgress.show();
        }else{
            brownieDialog.dismiss();
            isCopyEnable = false;
        }
    }

    private void hideProgressBar() {
        // The check lets events with no pending operation pass without touching the progress.
        if(brownieProgress.isShowing()) {
            brownieProgress.dismiss();
        }
    }

    private void navigateToButtonAddition() {
        Intent intent = new Intent(activity, PopSwitchDiscoveryActivity.class);
        startActivity(intent);
        // Slides the discovery screen in from the right.
        activity.overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
    }

    private void dismissDialog() {
        if (brownieDialog.isShowing()) {
           brownieDialog.dismiss();
        }
    }
}
