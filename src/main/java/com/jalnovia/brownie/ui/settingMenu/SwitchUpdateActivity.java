/*
 * Lists the switches from UIAdapter with their firmware versions and opens a firmware update
 * screen for each switch that qualifies. In onCreate, checkIfBtnUpdateAvailable decides whether
 * every bridge reports the same firmware value and records that value as the upgrade target.
 * getView then chooses each row's click action in sequence: update, no update, reset, then locked.
 * Each later case replaces the listener set by an earlier one. onResume reloads the buttons and
 * registers as a config listener, and onPause unregisters. A result from the update screen shows a
 * success toast for the switch at the returned position.
 */
package com.jalnovia.brownie.ui.settingMenu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.Bridge;
import com.jalnovia.brownie.data.model.OldPopButton;
import com.jalnovia.brownie.ui.OnConfigChangedListener;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.model.UIButton;
import com.jalnovia.brownie.ui.popSwitch.PopSwitchFWUpdateActivity;
import com.jalnovia.brownie.util.UiUtils;
import com.jalnovia.brownie.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import logi.BrownieTextView;
import logi.CustomToast;

public class SwitchUpdateActivity extends BrownieActivity implements OnConfigChangedListener {

    private UIAdapter uiAdapter = UIAdapter.getInstance();
    private static final String TAG = SwitchUpdateActivity.class.getSimpleName();
    private SwitchListAdapter switchListAdapter;
    private ListView switchList;
    private ArrayList<UIButton> buttons;
    private String fwUpgradeVersion;
    private BrownieDialog brownieDialog;
    private static final int POP_SWITCH_UPDATE_REQUEST_CODE = 1001;
    /**
     * This keeps its previous value when a result arrives without data, so the toast may name the
     * switch used last time.
     */
    private int buttonPosition = 0;
    private CustomToast customToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showTitleBar = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_switch_activity);
        titleBar.setTitle(R.string.setting_menu_switch_updates).setBackgroundRes(R.color.lightBlack);
        titleBar.setLeftResource(R.drawable.back_icon, onLeftResourceClick);
        // The field initializer further down runs when the object is built, before onCreate, so
        // this assignment is the value getView reads.
        isFWInBridgesEqual = checkIfBtnUpdateAvailable(ApplicationManager.getInstance().getConfigManager());
        switchList = (ListView) findViewById(R.id.switch_list);

        HashMap<String, OldPopButton> oldButtonsHashMap = AppDataModerator.getInstance().getOldButtons();
        if (oldButtonsHashMap != null && oldButtonsHashMap.size()>0) {
            // The footer is added only when old buttons exist, so navigating to
            // OldSwitchUpdateActivity is offered only in that case. It is attached in onCreate,
            // before onResume sets the adapter.
            ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.swtich_list_footer, switchList, false);
            RelativeLayout navigate_nxt_layout = view.findViewById(R.id.navigate_nxt_layout);
            navigate_nxt_layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), OldSwitchUpdateActivity.class);
                    startActivity(intent);
                }
            });

            switchList.addFooterView(view);
        }
        onViewCreated();
    }

    private OnClickListener onLeftResourceClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private void onViewCreated(){
        brownieDialog = new BrownieDialog(this, new IDialogCallBack() {
            @Override
            public void triggerAction(int actionId) {
                // Action 0 only dismisses the dialog. Action 1 also opens the support URL, and any
                // other id just dismisses.
                if(actionId != 0){
                    if(actionId == 1){
                        Intent intent=new Intent(Intent.ACTION_VIEW).setData(UiUtils.getSupportUrl(getApplicationContext()));
                        startActivity(intent);
                    }
                }
                brownieDialog.dismiss();
            }
        });
        customToast = new CustomToast(this);
    }

    private boolean isFWInBridgesEqual = false;

    /**
     * Returns true when every bridge gives the same non-null value from getFW for the same
     * argument, or when there are no bridges. The first bridge's value becomes fwUpgradeVersion,
     * and with no bridges that stays null.
     */
    private boolean checkIfBtnUpdateAvailable(ConfigManager configManager) {

        ArrayList<Bridge> allBridges = configManager.getAllBridge();
        if (allBridges.size() > 0) {
            isFWInBridgesEqual = true;
            fwUpgradeVersion = allBridges.get(0).getFW("401");
            for (Bridge bridge : allBridges) {
                String fw = bridge.getFW("401");
                // For example, bridges reporting "2.1", "2.1" and "2.0" return false at the third
                // bridge. fwUpgradeVersion stays "2.1".
                if (fw == null || !fw.equals(fwUpgradeVersion)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onConfigChanged() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        uiAdapter.registerConfigChangedListener(this);
        // A new adapter is created on each resume so the list picks up the freshly loaded buttons.
        buttons = uiAdapter.getUiButtons(true);
        switchListAdapter = new SwitchListAdapter();
        switchList.setAdapter(switchListAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiAdapter.unregisterConfigChangedListener(this);
    }

    @Override
    public void onTransformationComplete() {
        refreshList();
    }

    void refreshList() {
        // The reload and the notify are posted together to the UI thread so the adapter never sees
        // a changed list without being told.
        this.runOnUiThread(new Runnable() {
            public void run() {
                buttons = uiAdapter.getUiButtons(true);
                switchListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LAP.log(TAG, "onActivityResult", "resultCode=" + resultCode);

        // Buttons are reloaded before being indexed, so the toast uses the current list and name.
        buttons = uiAdapter.getUiButtons(true);
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            buttonPosition = data.getIntExtra("Switch_position", 0);
        }

        // Only result code 3 for this request shows the success toast.
        if (requestCode == POP_SWITCH_UPDATE_REQUEST_CODE && resultCode == 3)
        {
            String update_message = getString(R.string.update_for_button_successfully, buttons.get(buttonPosition).getName().toUpperCase());
            Spanned spanned_message = UiUtils.getSpannedText(update_message);
            customToast.showToast(spanned_message);
        }
    }

    private void showPopSwitchUpdateActivity(int position) {
        // The target version passed on is the common bridge version found in onCreate. The
        // position is sent along and is read back as "Switch_position" in onActivityResult.
        Intent intent = new PopSwitchFWUpdateActivity.GetArgumentForIntent(buttons.get(position).getButtonId(), fwUpgradeVersion, position, buttons.get(position).getName().toUpperCase(), null).getStartIntent(getApplicationContext());
        startActivityForResult(intent, POP_SWITCH_UPDATE_REQUEST_CODE);
    }


    private class SwitchListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return buttons == null ? 0 : buttons.size();
        }

        @Override
        public UIButton getItem(int position) {
            return buttons == null ? null : buttons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = ((LayoutInflater) getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.switch_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.updateFW = convertView.findViewById(R.id.update_fw_view);
                viewHolder.switchFWVersion = convertView.findViewById(R.id.switch_fw_version);
                viewHolder.switchName = convertView.findViewById(R.id.switch_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A null entry keeps whatever text and listener the recycled row last had.
            if (buttons.get(position) == null) {
                return convertView;
            }
            // If the button has no status, "1.0.0" is shown and the reset check counts as not
            // reset.
            String fwVersion = "1.0.0";
            // 0 when the button reports a reset state, in which case no update is allowed
            int fw = 0;
            boolean isReset = false;
            if (buttons.get(position).getStatus() != null)
                fwVersion = buttons.get(position).getStatus().getFw();
            if (buttons.get(position).getStatus() != null)
                isReset = buttons.get(position).getStatus().isReset();
            if (!isReset)
                fw = 1;

            // Update is offered only when all bridges agree and compareVersions returns -1 for the
            // bridge version against the switch's version. Any other result gives the no-update
            // toast.
            if (isFWInBridgesEqual && Utils.compareVersions(fwUpgradeVersion, fwVersion) == -1) {
                viewHolder.updateFW.setActivated(true);

                viewHolder.updateFW.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopSwitchUpdateActivity(position);
                    }
                });
            } else {
                viewHolder.updateFW.setActivated(false);

                viewHolder.updateFW.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customToast.showToast(getString(R.string.no_update_for_button));
                    }
                });
            }

            // A reset switch overrides the choice above: the row is deactivated and tapping it
            // explains that an update is not allowed.
            if (fw == 0) {
                viewHolder.updateFW.setActivated(false);

                viewHolder.updateFW.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String update_message = getString(R.string.update_not_allowed_for_button, buttons.get(position).getName().toUpperCase());
                        Spanned spanned_message = UiUtils.getSpannedText(update_message);
                        customToast.showToast(spanned_message);
                    }
                });
            }

            // A locked switch or a disabled bridge replaces the click action once more but leaves
            // the activated state set above. The dialog then names whichever lock applies.
            if (buttons.get(position).isDisabled() || !uiAdapter.isBridgeEnable()) {
                viewHolder.updateFW.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!uiAdapter.isBridgeEnable() && buttons.get(position).isDisabled()){
                            UiUtils.showConformDialogForMultiBridgeAndButtonLock(brownieDialog, buttons.get(position).getName(), getApplicationContext());
                        }else if(buttons.get(position).isDisabled()){
                            UiUtils.showConformDialogForButtonLock(brownieDialog, buttons.get(position).getName().toUpperCase(), getApplicationContext());
                        }else if(!uiAdapter.isBridgeEnable()){
                            UiUtils.showConformDialogForLock(brownieDialog, buttons.get(position).getName().toUpperCase(), getApplicationContext());
                        }
                    }
                });
            }
            viewHolder.switchName.setText(buttons.get(position).getName());
            viewHolder.switchFWVersion.setText(fwVersion);

            return convertView;
        }
    }

    private static class ViewHolder {
        LinearLayout updateFW;
        BrownieTextView switchFWVersion;
        BrownieTextView switchName;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any open dialog and toast are dismissed so they do not outlive the activity.
        brownieDialog.dismiss();
        customToast.dismissToast();
    }
}
