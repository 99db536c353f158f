/*
 * Shows the help menu as a list built from two parallel resource arrays of labels and ids. Tapping
 * an item runs the action for its id: coaching, a HomeKit support page, bridge log submission or
 * the support site. Log submission sets isSubmitLog and shows a progress indicator;
 * onEventReceived later clears the flag, reports success or failure with a toast and closes the
 * indicator. If the app needs a restart, onCreate hands off to the splash screen and returns
 * before any of this is set up.
 */
package com.jalnovia.brownie.ui.settingMenu;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.coaching.CoachingActivity;
import com.jalnovia.brownie.ui.model.UIButton;
import com.jalnovia.brownie.util.UiUtils;

import java.util.ArrayList;

import logi.BrownieProgress;
import logi.BrownieTextView;
import logi.CustomToast;

public class SettingHelpActivity extends BrownieActivity {

    private static final String TAG = "SettingHelpActivity";
    private ListView settingMenuListView;
    private SettingHelpAdapter settingMenuAdapter;
    private ArrayList<SettingHelpList> settingHelpList;

    private BrownieProgress brownieProgress;
    /**
     * Set when log submission is tapped; an HTTP_LOG event produces a result toast only while this
     * is true.
     */
    public boolean isSubmitLog;
    private CustomToast customToast;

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

        // Returning here leaves the list, the progress indicator and customToast unset, which is
        // why onDestroy checks customToast for null.
        if (needAppRestart()) {
            startSplashActivity();
            finish();
            return;
        }
        setContentView(R.layout.setting_help_activity);
        initItems();

        brownieProgress = new BrownieProgress(this);

        titleBar.setTitle(R.string.setting_menu_help_title).setBackgroundRes(R.color.lightBlack);
        titleBar.setLeftResource(R.drawable.back_icon, onLeftResourceClick);

        settingMenuAdapter = new SettingHelpAdapter();
        settingMenuListView = (ListView) findViewById(R.id.setting_menu_list);
        settingMenuListView.setAdapter(settingMenuAdapter);

        settingMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The id comes from getItemId and is the resource id, not the position, so removing an
            // entry in initItems does not shift which action runs.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ids come from R.array.SETTING_MENU_HELP_ID
                switch ((int) id) {
                    case 100:
                        // Starts coaching at the second entry of the coaching start list.
                        startActivity(CoachingActivity.getStartIntent(getApplicationContext(), CoachingActivity.getCoachingStartList().get(1)));
                        break;
                    case 101:
                        String supportHomeKitUrl = AppDataModerator.getInstance().getAppConfig().getSupport().getHomeKit();
                        // Falls back to the bundled string when the app config gives a null or
                        // empty HomeKit URL.
                        if (TextUtils.isEmpty(supportHomeKitUrl)) {
                            supportHomeKitUrl = getString(R.string.support_homekit);
                        }
                        Intent supportHomeKitintent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(supportHomeKitUrl));
                        startActivity(supportHomeKitintent);
                        break;
                    case 102:
                        // Set before the request goes out so the later completion event is
                        // recognised as this submission's result.
                        isSubmitLog = true;
                        brownieProgress.showText(getString(R.string.submit_logs));
                        LAP.submitLog(TAG, "settingMenuListView:setOnItemClickListener", "SL0001", "Submit Logs");
                        // The outcome arrives asynchronously through onEventReceived, which closes
                        // the progress shown above.
                        ApplicationManager.getInstance().getConfigManager().submitBridgeLog();
                        break;
                    case 103:
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(UiUtils.getSupportUrl(getApplicationContext()));
                        startActivity(intent);
                        break;
                }
                // Runs after every tap, including ids that no case handles.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    customToast = new CustomToast(this);
    }

    /* Set array to class list setting help custom layout */
    private void initItems() {
        // Pairs each label with the id at the same index; a missing id defaults to -1, which
        // matches no case in the click handler.
        settingHelpList = new ArrayList<>();
        TypedArray settingMenuArray = getResources().obtainTypedArray(R.array.SETTING_MENU_HELP);
        TypedArray settingMenuIdsArray = getResources().obtainTypedArray(R.array.SETTING_MENU_HELP_ID);
        for (int index = 0; index < settingMenuArray.length(); index++) {
            String menuName = settingMenuArray.getString(index);
            int menuId = settingMenuIdsArray.getInt(index, -1);
            SettingHelpList openMenu = new SettingHelpList(menuName, menuId);
            settingHelpList.add(openMenu);
        }

        // Drops the entry at index 1 when there is no MFi bridge or no button that is neither
        // disabled nor reset, so the order of the resource arrays decides which item is hidden.
        if (!UIAdapter.getInstance().hasAnyMFiBridges() || !hasAnyButtonsToConvertHomeApp()) {
            settingHelpList.remove(1);
        }
        // Typed arrays are recycled once read, as the Android API requires.
        settingMenuArray.recycle();
        settingMenuIdsArray.recycle();
    }

    @Override
    public void onEventReceived(short eventCode, short status, Request request, Response response, Exception error) {
        super.onEventReceived(eventCode, status, request, response, error);
        // The flag is cleared first, so a later repeat of the event is ignored.
        if (eventCode == EventManager.HTTP_LOG && isSubmitLog) {
            isSubmitLog = false;
            if (status == EventManager.EVENT_COMPLETED) {
                customToast.showToast(getString(R.string.submit_log_success));
            } else if (status == EventManager.EVENT_ERROR) {
                customToast.showToast(getString(R.string.submit_log_failed));
                LAP.error(TAG,"onEventReceived","E0017","Logs submit failed");
            }
            // Dismissed for any status of the log event, not only completed or error.
            brownieProgress.dismiss();

        } else if (eventCode == EventManager.INTERNET_DOWN) {
            brownieProgress.dismiss();
        } else if (eventCode == EventManager.SERVER_NOT_REACHABLE) {
            // Only a timeout closes the progress and shows the server dialog; other statuses of
            // this event are ignored here.
            if (status == EventManager.EVENT_TIMEOUT) {
                brownieProgress.dismiss();
                showLogiServerNotReachableDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (customToast != null) {
            customToast.dismissToast();
        }
    }

    public static class SettingMenuViewHolder {
        public BrownieTextView menuName;
    }

    /**
     * Menu entry holding a label and the id used to choose the click action; the one-argument
     * constructor leaves id at 0.
     */
    public class SettingHelpList {
        int id;
        String SettingMenu;

        SettingHelpList(String settingMenu) {
            SettingMenu = settingMenu;
        }

        SettingHelpList(String settingMenu, int id) {
            SettingMenu = settingMenu;
            this.id = id;
        }
    }

    private class SettingHelpAdapter extends BaseAdapter {

        public int getCount() {
            return settingHelpList == null ? 0 : settingHelpList.size();
        }

        public Object getItem(int position) {
            return settingHelpList == null ? null : settingHelpList.get(position);
        }

        public long getItemId(int position) {
            // Returns the entry's resource id, or -1 only when the list is absent.
            return settingHelpList == null ? -1 : settingHelpList.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingMenuViewHolder holder;
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.setting_menu_item, null);
                holder = new SettingMenuViewHolder();
                holder.menuName = (BrownieTextView) convertView.findViewById(R.id.setting_menu_item);
                convertView.setTag(holder);

            } else {
                holder = (SettingMenuViewHolder) convertView.getTag();
            }

            holder.menuName.setText(settingHelpList.get(position).SettingMenu);
            return convertView;
        }
    }

    /**
     * Returns true at the first button that is neither disabled nor reset; an empty button list
     * gives false.
     */
    private boolean hasAnyButtonsToConvertHomeApp() {
        for (UIButton button : UIAdapter.getInstance().getUiButtons()) {
            if (!button.isDisabled() && !button.getStatus().isReset()) {
                return true;
            }
        }
        return false;
    }

}
