/*
 * Lets the user pick one of the home's usable buttons and switch it to the "hk" mode through the
 * config manager, with a confirm dialog before the change and a result dialog after it. The screen
 * uses a ViewFlipper whose child 0 is the button list and child 1 an instructions page. It closes
 * itself when no accessory bridge address is provisioned and the instructions are not showing, or
 * when the filtered list comes up empty. A tap stores the button name in mSelectedPop, and a
 * confirmed choice shows progress and sends the update. onEventReceived handles both the update
 * reply and later provisioning changes, refreshing the list through the adapter's swapItems.
 */
package com.jalnovia.brownie.ui.settingMenu.homeapp;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.data.model.Provision;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.model.UIButton;

import java.util.ArrayList;
import java.util.List;

import logi.BrownieProgress;

public class SettingUseWithAppleHome extends BrownieActivity {

    private static final String TAG = "SettingUseWithAppleHome";
    private ViewFlipper mViewFlipper;
    /**
     * Child indices in the ViewFlipper: the list page and the instruction page.
     */
    private static final int VIEW_HOMEKIT_CONVERSION_LIST = 0;
    private static final int VIEW_HOMEKIT_INSTRUCTION = 1;

    private ConfigManager mConfigManager;
    private ArrayList<UIButton> mUiButtons;

    private BrownieDialog mAlertDialog;
    private BrownieProgress mBrownieProgress;

    /**
     * Name of the button whose change is pending, set on tap; it fills the text of the confirm and
     * success dialogs.
     */
    private String mSelectedPop;
    private PopButtonAdaptor mAdaptor;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        showTitleBar = true;
        super.onCreate(savedInstanceState);
        // When the app needs a restart, control goes to the splash screen and returns before any
        // view is set up, so nothing below runs.
        if (needAppRestart()) {
            startSplashActivity();
            finish();
            return;
        }
        mConfigManager = ApplicationManager.getInstance().getConfigManager();
        setContentView(R.layout.settings_use_home_app);
        mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        titleBar.setTitle(R.string.setting_menu_use_home_app).setBackgroundRes(R.color.lightBlack);
        titleBar.setLeftResource(R.drawable.back_icon, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingUseWithAppleHome.this.onBackPressed();
            }
        });
        TextView textView = (TextView) findViewById(R.id.homekit_instructions);
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.homekit_accesory_ins1));
        sb.append("\n\n");
        sb.append(getString(R.string.homekit_accesory_ins2));
        textView.setText(sb.toString());
        initListView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a bridge the screen stays open only if the instruction page is showing;
        // otherwise it closes.
        int currentlyDisplayedChild = mViewFlipper.getDisplayedChild();
        if (isAccessoryBridgePresent()) {
            refreshListView();
        } else if (currentlyDisplayedChild != VIEW_HOMEKIT_INSTRUCTION) {
            onBackPressed();
        }
    }

    @Override
    public void onEventReceived(final short id, final short status, final Request request, final Response response, final Exception ex) {
        super.onEventReceived(id, status, request, response, ex);
        // The progress indicator is dismissed for every event, not only for the replies handled
        // below.
        dismissProgress();
        switch (id) {
            // button update reply
            case EventManager.HTTP_START_BUTTON_CHANGE_ECO:
                handleButtonUpdateResponse(status);
                break;
            // provisioning data reply
            case EventManager.APP_CONFIG_CHANGE_COMPLETE:
                int currentlyDisplayedChild = mViewFlipper.getDisplayedChild();
                // Same rule as onResume for a missing bridge; when a bridge appears while the
                // instructions are showing, the list page is brought back.
                if (!isAccessoryBridgePresent() && currentlyDisplayedChild != VIEW_HOMEKIT_INSTRUCTION) {
                    onBackPressed();
                } else if (isAccessoryBridgePresent() && currentlyDisplayedChild != VIEW_HOMEKIT_CONVERSION_LIST) {
                    mViewFlipper.setDisplayedChild(VIEW_HOMEKIT_CONVERSION_LIST);
                }
                // The list is refreshed here only while no button is selected. mSelectedPop is
                // cleared on cancel and when the update reply arrives; after a confirmed update
                // the success dialog also refreshes the list.
                if (TextUtils.isEmpty(mSelectedPop)) {
                    refreshListView();
                }
                break;
        }
    }

    private void initListView() {
        RecyclerView list = (RecyclerView) findViewById(R.id.use_home_pop_list);
        list.setItemAnimator(new DefaultItemAnimator());
        // getPopDisplayButtons also assigns mUiButtons, so the click handler's index into
        // mUiButtons matches the adapter's row order.
        mAdaptor = new PopButtonAdaptor(SettingUseWithAppleHome.this, getPopDisplayButtons());
        list.setAdapter(mAdaptor);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        linearLayoutManager.scrollToPosition(0);
        list.setLayoutManager(linearLayoutManager);
        mAdaptor.setOnItemClickListener(new PopButtonAdaptor.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // position is the adapter position, used as an index into mUiButtons.
                // refreshListView rebuilds mUiButtons with the same filter whose result the
                // adapter copies, so the two stay in the same order.
                mSelectedPop = mUiButtons.get(position).getName();
                showAlertDialog(getString(R.string.eco_change_are_you_sure), getSpannedText(getString(R.string.eco_change_desc, mSelectedPop)),
                        R.string.cancel, R.string.location_permission_continue, new IDialogCallBack() {
                            @Override
                            public void triggerAction(final int actionID) {
                                dismissAlertDialog();
                                // Only actionID 1 sends the update, with the progress indicator
                                // shown until the reply event; any other ID drops the selection.
                                if ( actionID == 1) {
                                    showProgress();
                                    mConfigManager.updateButtonEco(mUiButtons.get(position).getButtonId(),"hk");
                                } else {
                                    mSelectedPop = null;
                                }
                            }
                        });
            }
        });
    }

    /**
     * Keeps buttons that are neither disabled nor in reset status, in their source order. For
     * example, four buttons with one disabled and one reset give a list of two. Each call makes a
     * new list and stores it in mUiButtons.
     */
    private List<UIButton> getPopDisplayButtons() {
        List<UIButton> uiButtonList = UIAdapter.getInstance().getUiButtons();
        mUiButtons = new ArrayList<>();
        for (UIButton uiButton :uiButtonList) {
            if (!uiButton.isDisabled() && !uiButton.getStatus().isReset()) {
                mUiButtons.add(uiButton);
            }
        }
        return mUiButtons;
    }

    private void showProgress() {
        // Any earlier indicator is dismissed first, so only one is on screen.
        dismissProgress();
        mBrownieProgress = new BrownieProgress(this);
        mBrownieProgress.show();
    }

    private void dismissProgress() {
        if (mBrownieProgress != null) {
            mBrownieProgress.dismiss();
        }
    }

    /**
     * Statuses other than EVENT_ERROR and EVENT_COMPLETED leave the selection and the screen as
     * they are.
     */
    private void handleButtonUpdateResponse(final short status) {
        if (status == EventManager.EVENT_ERROR) {
            showToast(R.string.button_eco_failed);
            mSelectedPop = null;
        } else if (status == EventManager.EVENT_COMPLETED) {
            showAlertDialog(getString(R.string.eco_updated), getSpannedText(getString(R.string.eco_updated_success_info, mSelectedPop)),
                    -1, R.string.my_devices_got_it, new IDialogCallBack() {
                        @Override
                        public void triggerAction(final int actionID) {
                            if (actionID == 0 || actionID == 1) {
                                dismissAlertDialog();
                                refreshListView();
                            }
                        }
                    });
            // Cleared after the success text was built from it; the list refresh happens later,
            // when the dialog is answered.
            mSelectedPop = null;
        }
    }

    private void refreshListView() {
        List<UIButton> popDisplayButtons = getPopDisplayButtons();
        // An empty filtered list closes the screen instead of showing nothing.
        if (popDisplayButtons.size() < 1) {
            onBackPressed();
        } else {
            mAdaptor.swapItems(popDisplayButtons);
        }
    }

    private void showAlertDialog(final String header, final Spanned body, final int leftAction, final int rightAction,
                                 final IDialogCallBack dialogCallBack) {
        // Dismissing first keeps a single dialog open; mAlertDialog then refers to the newest one.
        dismissAlertDialog();
        mAlertDialog = new BrownieDialog(this, dialogCallBack);
        mAlertDialog.setHeader(header).setBody(body).setLeftAction(leftAction).setRightAction(rightAction);
        mAlertDialog.show();
    }

    private void dismissAlertDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    private Spanned getSpannedText(final String html) {
        final SpannableString spannableString = new SpannableString(html);
        // API 24 added the flags argument to Html.fromHtml; older releases use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= 24) return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else return Html.fromHtml(html);
    }

    private boolean isAccessoryBridgePresent() {
        Provision provision = UIAdapter.getInstance().getProvision();
        // A bridge counts as present only when provisioning data exists and its accessory bridge
        // address is non-empty.
        return provision != null && !TextUtils.isEmpty(provision.getAccessoryBridgeAddress());
    }
}
