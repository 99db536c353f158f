package com.jalnovia.brownie.ui.settingMenu;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.model.LogsAdapter;
import com.jalnovia.brownie.ui.model.UIAlert;

import java.util.ArrayList;
import java.util.HashMap;

import logi.BrownieTextView;

public class GeneralSettingsActivity extends BrownieActivity {

    private SettingMenuAdapter settingMenuAdapter;
    private ArrayList<String> settingMenuList;
    private HashMap<String, UIAlert> unreadAlerts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showTitleBar = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_activity);

        initItems();
        settingMenuAdapter = new SettingMenuAdapter();
        /* Find views */
        ListView settingMenuListView = findViewById(R.id.setting_menu_list);

        mSession = (Session) getApplicationContext();

        titleBar.setTitle(R.string.setting_menu_settings).setBackgroundRes(R.color.lightBlack);
        titleBar.setLeftResource(R.drawable.back_icon, onLeftResourceClick);
        /* Setup view */
        /** Setup setting menu listView item*/
        settingMenuListView.setAdapter(settingMenuAdapter);

        settingMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == 0) {
                    Intent settingListIntent = new Intent(getApplicationContext(), SettingNotificationActivity.class);
                    startActivity(settingListIntent);
                } else if (position == 1) {
                    Intent brownieUpdateIntent = new Intent(getApplicationContext(), SwitchUpdateActivity.class);
                    startActivity(brownieUpdateIntent);
                }
            }
        });
    }

    private View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private void initItems() {
        settingMenuList = new ArrayList<>();
        TypedArray array = getResources().obtainTypedArray(R.array.SETTING);
        for (int i = 0; i < array.length(); i++) {
            String menuItem = array.getString(i);
            settingMenuList.add(menuItem);
        }
        array.recycle();
    }

    @Override
    public void onEventReceived(final short cmd, short status, final Request request, final Response result, Exception e) {
        super.onEventReceived(cmd, status, request, result, e);
        switch (cmd) {
            case EventManager.APP_ALERT_UPDATE:
                unreadAlerts = LogsAdapter.getInstance().getUiAlerts();
                if (unreadAlerts != null && unreadAlerts.size() > 0) {
                    settingMenuAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        unreadAlerts = LogsAdapter.getInstance().getUiAlerts();
        settingMenuAdapter.notifyDataSetChanged();
    }

    /**
     * Setting activity item view holder
     */
    private static class SettingActivityHolder {
        public BrownieTextView menuName;
    }

    /**
     * SettingActivity listView item for Setting menu
     */
    private class SettingMenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (settingMenuList == null) ? 0 : settingMenuList.size();
        }

        @Override
        public Object getItem(int position) {
            return (settingMenuList == null) ? null : settingMenuList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            SettingActivityHolder holder;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.setting_menu_item, null);

                holder = new SettingActivityHolder();
                holder.menuName = (BrownieTextView) view.findViewById(R.id.setting_menu_item);

                view.setTag(holder);
            } else {
                holder = (SettingActivityHolder) view.getTag();
            }

            if (position == 0) {
                if (unreadAlerts != null && unreadAlerts.size() > 0) {
                    holder.menuName.setText(settingMenuList.get(position) + String.format(" (%d)", unreadAlerts.size()));
                } else {
                    holder.menuName.setText(settingMenuList.get(position));
                }
            } else {
                holder.menuName.setText(settingMenuList.get(position));
            }
            return view;
        }
    }
}
