/*
 * Lists the user's older buttons with their firmware, and lets a row open a firmware update screen
 * when an update applies. At creation the bridges are compared to decide whether they all offer
 * one common firmware version, which becomes the upgrade target. Each onResume reloads the buttons
 * from the shared UIAdapter and builds a fresh list adapter, and a transformation callback reloads
 * them again on the UI thread. The row adapter reads the activity's buttons list and flags
 * directly, and one dialog created in onCreate is reused for the lock messages and dismissed in
 * onDestroy.
 */
package com.jalnovia.brownie.ui.settingMenu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.data.model.Bridge;
import com.jalnovia.brownie.ui.OnConfigChangedListener;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.model.UIOldButton;
import com.jalnovia.brownie.ui.popSwitch.PopSwitchFWUpdateActivity;
import com.jalnovia.brownie.util.UiUtils;
import com.jalnovia.brownie.util.Utils;

import java.util.ArrayList;

import logi.BrownieTextView;

public class OldSwitchUpdateActivity extends BrownieActivity implements OnConfigChangedListener {

    private ListView switchList;
    private SwitchListAdapter switchListAdapter;
    /**
     * Shared singleton; the activity is registered as its listener only between onResume and
     * onPause.
     */
    private UIAdapter uiAdapter = UIAdapter.getInstance();

    /**
     * Replaced as a whole on each resume or transformation; the adapter reads this field directly,
     * so it must be reassigned before the adapter is notified.
     */
    private ArrayList<UIOldButton> buttons;

    /**
     * Assigned from checkIfBtnUpdateAvailable in onCreate; when false, no row offers an update.
     */
    private boolean isFWInBridgesEqual = false;
    /**
     * Firmware reported by the first bridge, used as the target that every button's firmware is
     * compared against.
     */
    private String fwUpgradeVersion;
    /**
     * Created once in onCreate and handed to UiUtils for the lock confirmation dialogs opened from
     * the rows.
     */
    private BrownieDialog brownieDialog;

    private View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showTitleBar = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_switch_activity);

        titleBar.setTitle(R.string.setting_menu_old_switch_updates).setBackgroundRes(R.color.lightBlack);
        titleBar.setLeftResource(R.drawable.back_icon, onLeftResourceClick);

        // Must run before the list gets its adapter in onResume, because getView reads both this
        // flag and fwUpgradeVersion.
        isFWInBridgesEqual = checkIfBtnUpdateAvailable(ApplicationManager.getInstance().getConfigManager());

        switchList = (ListView) findViewById(R.id.switch_list);
        // Builds the shared dialog before any row can open it.
        onDialogCallBackCreated();
    }

    /**
     * Button id 1 opens the support URL in a browser, while id 0 or any other id only closes the
     * dialog; it is dismissed after every choice.
     */
    private void onDialogCallBackCreated() {
        brownieDialog = new BrownieDialog(this, new IDialogCallBack() {
            @Override
            public void triggerAction(int buttonId) {
                switch (buttonId) {
                    case 0:
                        break;
                    case 1:
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(UiUtils.getSupportUrl(getApplicationContext()));
                        startActivity(intent);
                        break;
                }
                brownieDialog.dismiss();
            }
        });
    }

    /**
     * Returns true only when every bridge reports the same firmware as the first bridge for the
     * same key, and returns false as soon as one is null or different. For example, bridges
     * reporting "2.1", "2.1", "2.0" return false at the third. With no bridges the loop is
     * skipped, true is returned and fwUpgradeVersion stays null. As a side effect it also writes
     * fwUpgradeVersion.
     */
    private boolean checkIfBtnUpdateAvailable(ConfigManager configManager) {
        ArrayList<Bridge> bridges = configManager.getAllBridge();
        if (bridges.size() > 0) {
            // check if all bridges has equal FW for all buttons
            isFWInBridgesEqual = true;
            fwUpgradeVersion = bridges.get(0).getFW("401");
            for (Bridge bridge : bridges) {
                String fw = bridge.getFW("401");
                if (fw == null || !fw.equals(fwUpgradeVersion)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        uiAdapter.registerConfigChangedListener(this);
        // Reloading on every resume means the list shows current firmware after returning from the
        // update screen.
        buttons = uiAdapter.getUiOldButtons();
        switchListAdapter = new SwitchListAdapter();
        switchList.setAdapter(switchListAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiAdapter.unregisterConfigChangedListener(this);
    }

    @Override
    public void onConfigChanged() {

    }

    @Override
    public void onTransformationComplete() {
        refreshList();
    }

    /**
     * Posts to the UI thread so the list is swapped and redrawn there, whichever thread delivered
     * the callback.
     */
    void refreshList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buttons = uiAdapter.getUiOldButtons();
                switchListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Keeps a row's views in the row's tag so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        BrownieTextView switchFWVersion;
        BrownieTextView switchName;
        LinearLayout updateFW;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        brownieDialog.dismiss();
    }

    /**
     * Row adapter over the activity's buttons field; a null list shows as empty.
     */
    private class SwitchListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return buttons == null ? 0 : buttons.size();
        }

        @Override
        public UIOldButton getItem(int position) {
            return buttons == null ? null : buttons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.switch_list_item, null);
                holder = new ViewHolder();

                holder.updateFW = (LinearLayout) convertView.findViewById(R.id.update_fw_view);
                holder.switchFWVersion = (BrownieTextView) convertView.findViewById(R.id.switch_fw_version);
                holder.switchName = (BrownieTextView) convertView.findViewById(R.id.switch_name);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            UIOldButton uiButton = buttons.get(position);
            String fw = buttons.get(position).getStatus().getFw();
            boolean isButtonIentable = !buttons.get(position).getStatus().isReset();

            // Only inequality is tested, so any difference from the target, older or newer, counts
            // as an update. For example, "1.2" against "1.3" activates the row, while "1.3"
            // against "1.3" does not.
            if (isFWInBridgesEqual && (Utils.compareVersions(fw, fwUpgradeVersion) != 0)) {
                holder.updateFW.setActivated(true);
                // A listener is set on every bind because recycled rows would otherwise keep the
                // handler of another position.
                holder.updateFW.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        PopSwitchFWUpdateActivity.GetArgumentForIntent arg = new PopSwitchFWUpdateActivity.GetArgumentForIntent(buttons.get(position).getButtonId(), fwUpgradeVersion, position, buttons.get(position).getName().toUpperCase(),buttons.get(position).getKey());
                        startActivity(arg.getStartIntent(getApplicationContext()));
                    }
                });
            } else {
                holder.updateFW.setActivated(false);
                holder.updateFW.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showToast(R.string.no_update_for_button);
                    }
                });
            }
            // A reset button overrides the update decision above: the row is deactivated, and a
            // click shows the not-allowed message instead.
            if(!isButtonIentable) {
                holder.updateFW.setActivated(false);
                holder.updateFW.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Spanned spannedSting = UiUtils.getSpannedText(getString(R.string.update_not_allowed_for_button, buttons.get(position).getName().toUpperCase()));
                        showToast(spannedSting);
                    }
                });
            }
            // Checked last, so a locked button or a disabled bridge replaces whichever listener
            // was set above, while the activated state set earlier is left unchanged.
            if(buttons.get(position).isDisabled() || !uiAdapter.isBridgeEnable()) {
                holder.updateFW.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // When both locks apply, the combined dialog is shown; otherwise the
                        // dialog for the single lock is shown.
                        if(!uiAdapter.isBridgeEnable() && buttons.get(position).isDisabled()) {
                            UiUtils.showConformDialogForMultiBridgeAndButtonLock(brownieDialog, buttons.get(position).getName(), getApplicationContext());
                        } else if (buttons.get(position).isDisabled()){
                            UiUtils.showConformDialogForButtonLock(brownieDialog, buttons.get(position).getName().toUpperCase(), getApplicationContext());
                        } else if(!uiAdapter.isBridgeEnable()) {
                            UiUtils.showConformDialogForLock(brownieDialog, buttons.get(position).getName().toUpperCase(), getApplicationContext());
                        }
                    }
                });
            }
            holder.switchName.setText(uiButton.getName().toUpperCase());
            holder.switchFWVersion.setText(uiButton.getStatus().getFw());

            return convertView;
        }
    }
}
