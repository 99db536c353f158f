/*
 * Binds each UIBridge in the settings list to a SettingBridgeHolder row showing its name,
 * firmware, Wi-Fi name, a locked icon and a not-reachable icon, and handles renaming the bridge in
 * place. A long press on the name makes it editable and opens the soft keyboard. Done or the back
 * key ends the edit through checkAndUpdateBridgeName, which reverts empty or unchanged text,
 * checks the name against all bridges from UIAdapter, then either reports it to the host or shows
 * a dialog that reopens editing. The shared isKeyboardVisible flag blocks a second edit or a Wi-Fi
 * change while an edit is open.
 */
package com.jalnovia.brownie.ui.settingMenu.SettingBridge.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.IDialogCallBack;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.model.UIBridge;
import com.jalnovia.brownie.ui.settingMenu.SettingBridge.interfaces.SettingBridgeItemTouchHelperAdapter;
import com.jalnovia.brownie.util.UiUtils;
import com.jalnovia.brownie.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import logi.BrownieEditText;

/**
 * Custom adapter class for the bridge settings list
 */
public class SettingBridgeRecyclerAdapter extends RecyclerView.Adapter<SettingBridgeHolder> implements SettingBridgeItemTouchHelperAdapter {

    private static final String TAG = "Setting Bridge Adapter";

    /**
     * List of bridges shown in the settings list
     */
    private final List<UIBridge> uiBridges;

    /**
     * Activity that supplies colours, drawables, strings, the focused view and the input method
     * service.
     */
    private final Activity context;

    /**
     * Host callbacks that receive deletion, Wi-Fi change, rename, row locking and lock-dialog
     * requests.
     */
    private final ISettingBridge iSettingBridge;

    /**
     * Set when an edit opens the keyboard and cleared when the edit ends or onHideKeyboard runs;
     * while true, long presses and Wi-Fi taps are ignored.
     */
    private boolean isKeyboardVisible = false;

    /**
     * Result of the most recent duplicate-name check, overwritten on each call.
     */
    private boolean isBridgeNameAlreadyExists = false;

    /**
     * Result of the most recent change check; it is passed to onEditBridgeName as the updated
     * flag.
     */
    private boolean isBridgeNameUpdated = false;

    private BrownieDialog bridgeNameAlreadyExistDialog;

    /**
     * Id of the bridge marked as not reachable, compared ignoring case with each bridge's id at
     * bind time; null marks no bridge.
     */
    private String bridgeMacAddress;


    /**
     * Keeps the caller's list reference as is; this adapter never adds or removes items itself.
     */
    public SettingBridgeRecyclerAdapter(final Activity context, final List<UIBridge> uiBridges, final ISettingBridge iSettingBridge) {
        this.uiBridges = uiBridges;
        this.context = context;
        this.iSettingBridge = iSettingBridge;
    }

    @Override
    public SettingBridgeHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bridge_list_item, null);
        return new SettingBridgeHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SettingBridgeHolder settingBridgeHolder, final int position) {
        // Holders are recycled, so each bind first resets the name text, makes it read-only with a
        // transparent background and hides the lock icon before applying this bridge's own state.
        final UIBridge uiBridge = uiBridges.get(position);
        settingBridgeHolder.bridgeName.setText(uiBridge.getName());
        updateBridgeNameState(settingBridgeHolder, false);
        settingBridgeHolder.bridgeName.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        settingBridgeHolder.lockedIconLayout.setVisibility(View.GONE);

        // Listeners are replaced on every bind and capture this row's bridge, so a recycled row
        // never acts on the bridge it showed before.
        settingBridgeHolder.bridgeName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Only Done ends the edit; other IME actions return false so the default handling
                // still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkAndUpdateBridgeName(settingBridgeHolder, uiBridge);
                    return true;
                }
                return false;
            }
        });
        settingBridgeHolder.bridgeName.setEditTextImeBackListener(new BrownieEditText.EditTextImeBackListener() {
            @Override
            public void onImeBack(final BrownieEditText editText) {
                checkAndUpdateBridgeName(settingBridgeHolder, uiBridge);
            }
        });
        // setFilters replaces the earlier filter array, so rebinding the same holder does not
        // stack filters.
        settingBridgeHolder.bridgeName.setFilters(Utils.getMaxLength(30));
        settingBridgeHolder.bridgeFWVersion.setText(uiBridge.getFw());
        settingBridgeHolder.bridgeWifiName.setText(uiBridge.getSsid());
        settingBridgeHolder.changeWifiIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A tap during an open edit is dropped.
                if (!isKeyboardVisible) {
                    // Passes the current adapter position, as rows may have moved since binding.
                    iSettingBridge.onChangeWifi(settingBridgeHolder.getAdapterPosition(), uiBridge);
                }
            }
        });
        settingBridgeHolder.bridgeName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                allowToBridgeNameEdit(settingBridgeHolder, uiBridge);
                return true;
            }
        });

        // The lock icon was hidden above, so it only shows for a disabled bridge.
        if (uiBridge.isDisabled()) {
            settingBridgeHolder.lockedIconLayout.setVisibility(View.VISIBLE);
        }
        // Both branches set the visibility, because a recycled holder may still show the icon from
        // another bridge.
        if (bridgeMacAddress != null && bridgeMacAddress.equalsIgnoreCase(uiBridge.getBridgeId())) {
            settingBridgeHolder.bridgeNotDisplayIcon.setVisibility(View.VISIBLE);
        } else {
            settingBridgeHolder.bridgeNotDisplayIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the edit gate and asks the host to re-enable the rows, reversing what
     * allowToBridgeNameEdit set.
     */
    public void onHideKeyboard() {
        isKeyboardVisible = false;
        iSettingBridge.disableEnableListViewItems(false);
    }

    @Override
    public int getItemCount() {
        return uiBridges != null ? uiBridges.size() : 0;
    }

    @Override
    public void onItemDismiss(RecyclerView.ViewHolder dashBoardHolder, int position) {
        // Only forwards the swipe with the bridge at that position; the list is left unchanged
        // here.
        iSettingBridge.onBridgeDelete(dashBoardHolder, position, uiBridges.get(position));
    }


    private void showKeyboard(final SettingBridgeHolder settingBridgeHolder) {
        // The flag is set at once so that taps arriving before the posted work runs are already
        // blocked.
        isKeyboardVisible = true;
        // Posting defers the work until the current event has been handled; then the keyboard is
        // forced open, the field is made editable and focused, and the caret is placed at the end,
        // e.g. at 6 for "Office".
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInputFromWindow(settingBridgeHolder.bridgeName.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                updateBridgeNameState(settingBridgeHolder, true);
                settingBridgeHolder.bridgeName.requestFocus();
                settingBridgeHolder.bridgeName.setSelection(settingBridgeHolder.bridgeName.getText().length());
            }
        });
    }

    /**
     * Only records the id; the icon changes the next time rows are bound.
     */
    public void bridgeNotReachable(String mac) {
        this.bridgeMacAddress = mac;
    }

    public interface ISettingBridge {
        void onBridgeDelete(RecyclerView.ViewHolder dashBoardHolder, int position, UIBridge uiBridge);

        void onChangeWifi(int position, UIBridge uiBridge);

        void onEditBridgeName(int position, UIBridge uiBridge, boolean isBridgeNameUpdated, String bridgeName);

        void disableEnableListViewItems(boolean isDisableItems);

        void showBridgeLockDialog(UIBridge uiBridge);
    }

    /**
     * Hides the keyboard if a view has focus, reverts text that is not a real change, locks the
     * field again, and then either reports the name or shows the duplicate dialog.
     */
    private void checkAndUpdateBridgeName(final SettingBridgeHolder settingBridgeHolder, final UIBridge uiBridge) {
        final View view = context.getCurrentFocus();
        if (view != null && view.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        isKeyboardVisible = false;

        // For example, stored "Kitchen" and typed "  kitchen " trims to an equal name ignoring
        // case, so the field goes back to "Kitchen".
        if (!checkBridgeNameUpdate(settingBridgeHolder, uiBridge)) {
            settingBridgeHolder.bridgeName.setText(uiBridge.getName());
        }

        updateBridgeNameState(settingBridgeHolder, false);
        settingBridgeHolder.bridgeName.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        // The duplicate check uses the text as it stands after any revert, and onEditBridgeName is
        // called even when the name did not change, with the flag false.
        if (!checkButtonNameAlreadyExists(uiBridge, settingBridgeHolder.bridgeName.getText().toString().trim())) {

            iSettingBridge.onEditBridgeName(settingBridgeHolder.getAdapterPosition(), uiBridge, isBridgeNameUpdated, settingBridgeHolder.bridgeName.getText().toString().trim());


        } else {
            showBridgeNameAlreadyExitDialog(settingBridgeHolder.bridgeName.getText().toString().trim(), settingBridgeHolder, uiBridge);
        }
    }

    private boolean checkBridgeNameUpdate(final SettingBridgeHolder settingBridgeHolder, final UIBridge uiBridge) {

        isBridgeNameUpdated = false;
        // Empty or whitespace-only text, or text equal to the stored name ignoring case, does not
        // count as an update.
        if (!TextUtils.isEmpty(settingBridgeHolder.bridgeName.getText().toString().trim()) && !settingBridgeHolder.bridgeName.getText().toString().trim().equalsIgnoreCase(uiBridge.getName())) {
            isBridgeNameUpdated = true;
        }
        return isBridgeNameUpdated;
    }

    /**
     * Applies one flag to all of the field's edit-related properties, so the field is either fully
     * editable or fully read-only.
     */
    private void updateBridgeNameState(final SettingBridgeHolder settingBridgeHolder, boolean canUpdateState) {
        settingBridgeHolder.bridgeName.setFocusableInTouchMode(canUpdateState);
        settingBridgeHolder.bridgeName.setFocusable(canUpdateState);
        settingBridgeHolder.bridgeName.setClearable(canUpdateState);
        settingBridgeHolder.bridgeName.setClickable(canUpdateState);
        settingBridgeHolder.bridgeName.addImageInEditText(canUpdateState);

    }

    private boolean checkButtonNameAlreadyExists(final UIBridge uiBridge, final String bridgeName) {
        isBridgeNameAlreadyExists = false;
        UIAdapter mUIAdapter = UIAdapter.getInstance();
        final ArrayList<UIBridge> allBridges = mUIAdapter.getUiBridges();
        if (allBridges.size() > 0) {
            for (UIBridge bridge : allBridges) {
                // Skips null or unnamed entries and the bridge being edited, matched by id
                // ignoring case; "OFFICE" clashes with another bridge named "office".
                if (bridge != null && bridge.getName() != null && !bridge.getBridgeId().equalsIgnoreCase(uiBridge.getBridgeId()) && bridge.getName().equalsIgnoreCase(bridgeName)) {
                    isBridgeNameAlreadyExists = true;
                    break;
                }
            }
        }
        return isBridgeNameAlreadyExists;
    }

    private void showBridgeNameAlreadyExitDialog(final String titleName, final SettingBridgeHolder settingBridgeHolder, final UIBridge uiBridge) {
        bridgeNameAlreadyExistDialog = new BrownieDialog(context, new IDialogCallBack() {
            @Override
            public void triggerAction(int actionID) {
                // On action id 1 the dialog closes and editing reopens so that another name can be
                // entered.
                if (actionID == 1) {
                    bridgeNameAlreadyExistDialog.dismiss();
                    allowToBridgeNameEdit(settingBridgeHolder, uiBridge);

                }
            }
        });
        // The clashing name is shown in upper case inside the formatted message.
        Spanned spannedText = UiUtils.getSpannedText(context.getString(R.string.button_name_already_exists, titleName.toUpperCase()));
        bridgeNameAlreadyExistDialog.setHeader(context.getString(R.string.string_hmm)).setBody(spannedText).setRightAction(R.string.pair_bridge_got_it);
        bridgeNameAlreadyExistDialog.show();
    }

    private void allowToBridgeNameEdit(final SettingBridgeHolder settingBridgeHolder, final UIBridge uiBridge) {
        // Does nothing while an edit is already open; a disabled bridge gets the lock dialog
        // instead of an editable field.
        if (!isKeyboardVisible) {
            if (!uiBridge.isDisabled()) {
                settingBridgeHolder.bridgeName.setBackground(ContextCompat.getDrawable(context, R.drawable.edit_textview_background));
                updateBridgeNameState(settingBridgeHolder, true);
                iSettingBridge.disableEnableListViewItems(true);
                showKeyboard(settingBridgeHolder);
            } else {
                iSettingBridge.showBridgeLockDialog(uiBridge);
            }
            iSettingBridge.disableEnableListViewItems(true);
        }
    }
}
