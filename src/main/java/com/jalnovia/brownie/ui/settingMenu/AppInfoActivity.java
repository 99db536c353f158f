/*
 * Shows the app's about screen as a list built from the APP_INFO string array. Rows 0 and 1 pair
 * their title with the version and build from the session's app version info, and rows 2 to 4
 * carry an empty value. Tapping one of those three rows opens a web page through an ACTION_VIEW
 * intent. The adapter reads the prebuilt item list and hides the value text where it is empty.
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

import androidx.core.content.ContextCompat;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.auth.AuthenticationManager;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.util.AppUtils;

import java.util.ArrayList;

import logi.BrownieTextView;

public class AppInfoActivity extends BrownieActivity {
    /* TAG */
    private static final String TAG = "AppInfoActivity";
    /* string array to setting menu item */
    private ArrayList<AppInfoList> appInfoListItem;
    /**
     * Scratch reference reused across passes of initAppInfoItem; each pass adds whatever it points
     * to.
     */
    private AppInfoList appInfoList;
    /* session */
    private Session mSession;
    /* authentication manager */
    private AuthenticationManager authenticationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showTitleBar = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_info_activity);
        titleBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.lightBlack));
        titleBar.setLeftResource(R.drawable.back_icon, onLeftResourceClick);
        titleBar.setTitle(R.string.setting_menu_about);
        titleBar.setTitleColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

        // The application object must be a Session, or this cast throws.
        mSession = (Session) getApplicationContext();
        authenticationManager = ApplicationManager.getInstance(getApplicationContext()).getAuthenticationManager();

        // Items are built before the adapter is attached, so the list is full on first draw.
        initAppInfoItem();
        AppInfoAdapter appInfoAdapter = new AppInfoAdapter();
        ListView listView = (ListView) findViewById(R.id.app_info_list);
        listView.setAdapter(appInfoAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // rows 2..4 open privacy policy, terms of service and license agreement
                switch (position) {
                    // Each URL is a string resource formatted with the web service base URL and
                    // the current language; rows 0 and 1 ignore taps.
                    case 2:
                        Intent mIntent2 = new Intent(Intent.ACTION_VIEW).setData((Uri.parse(getResources().getString(R.string.privacy_url,
                                Session.WEB_SERVICE_URL, AppUtils.getLanguage()))));
                        startActivity(mIntent2);
                        break;
                    case 3:
                        Intent mIntent3 = new Intent(Intent.ACTION_VIEW).setData((Uri.parse(getResources().getString(R.string.tos_url,
                                Session.WEB_SERVICE_URL, AppUtils.getLanguage()))));
                        startActivity(mIntent3);
                        break;
                    case 4:
                        Intent mIntent4 = new Intent(Intent.ACTION_VIEW).setData((Uri.parse(getResources().getString(R.string.sla_url,
                                Session.WEB_SERVICE_URL, AppUtils.getLanguage()))));
                        startActivity(mIntent4);
                        break;
                }
            }
        });
    }

    private void initAppInfoItem() {
        appInfoListItem = new ArrayList<>();

        // The array's order fixes what each index means both in the switch below and in the click
        // handler.
        TypedArray infoListItemArr = getResources().obtainTypedArray(R.array.APP_INFO);

        for (int i = 0; i < infoListItemArr.length(); i++) {
            String appinfoName = infoListItemArr.getString(i);
            // For an index above 4 no case matches, so the object from the previous pass is added
            // again.
            switch (i) {
                case 0:
                    appInfoList = new AppInfoList(appinfoName, mSession.getAppVersionInfo().getVersion());
                    break;
                case 1:
                    appInfoList = new AppInfoList(appinfoName, mSession.getAppVersionInfo().getBuild());
                    break;
                case 2:
                case 3:
                case 4:
                    // An empty value makes the adapter hide the value text for these rows.
                    appInfoList = new AppInfoList(appinfoName, "");
            }
            appInfoListItem.add(appInfoList);
        }
        /* recycle memory */
        infoListItemArr.recycle();
    }


    /**
     * The title bar's back icon acts like the system back button.
     */
    private final View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppInfoActivity.this.onBackPressed();
        }
    };

    /**
     * Immutable title and value for one row.
     */
    public class AppInfoList {
        final String infoName;
        final String infoValue;

        AppInfoList(final String name, final String value) {
            this.infoName = name;
            this.infoValue = value;
        }
    }

    /**
     * Holds a row's two text views in the row's tag so recycled rows skip findViewById.
     */
    public static class AppInfoViewHolder {
        public BrownieTextView infoName;
        public BrownieTextView infoValue;
    }

    /**
     * list adapter class for AppInfoAdapter
     */
    private class AppInfoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 while the item list has not been built.
            return appInfoListItem == null ? 0 : appInfoListItem.size();
        }

        @Override
        public Object getItem(final int position) {
            return appInfoListItem == null ? null : appInfoListItem.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Row position doubles as its id.
            return position;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            AppInfoViewHolder appInfoViewHolder = null;
            // A null view means there is nothing to recycle, so a row is inflated and its holder
            // stored in the tag; otherwise the holder is read back from the tag.
            if (view == null) {
                final LayoutInflater layoutInflater = (LayoutInflater) AppInfoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.app_info_item, null);
                appInfoViewHolder = new AppInfoViewHolder();
                appInfoViewHolder.infoName = (BrownieTextView) view
                        .findViewById(R.id.app_info_name);
                appInfoViewHolder.infoValue = (BrownieTextView) view
                        .findViewById(R.id.app_info_value);
                appInfoViewHolder.infoValue.setVisibility(View.GONE);
                view.setTag(appInfoViewHolder);
            } else {
                appInfoViewHolder = (AppInfoViewHolder) view.getTag();
            }

            // Visibility is set on every bind because a recycled row keeps the state of the item
            // it last showed.
            if (!TextUtils.isEmpty(appInfoListItem.get(position).infoValue)) {
                appInfoViewHolder.infoValue.setVisibility(View.VISIBLE);
            } else {
                appInfoViewHolder.infoValue.setVisibility(View.GONE);
            }

            appInfoViewHolder.infoName.setText(appInfoListItem.get(position).infoName);
            appInfoViewHolder.infoValue.setText(appInfoListItem.get(position).infoValue);

            return view;
        }
    }
}
