/*
 * Shows the settings menu screen: a list of rows built from the SETTING_MENU string array plus an
 * optional sixth row, an account header filled from the stored user model, a footer that opens the
 * account screen, and a logout control. onCreate builds the views, starts a background
 * account-info request when no "save_user_info" preference exists, and plays a slide-down enter
 * animation once the root view has been measured. Back presses play the reverse animation and then
 * finish. Event callbacks refresh the header or re-bind the adapter. The adapter greys out most
 * rows while the config manager reports no bridges.
 */
package com.jalnovia.brownie.ui.settingMenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.ImageLoader;
import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.auth.AuthenticationManager;
import com.jalnovia.brownie.auth.ITokenCallBack;
import com.jalnovia.brownie.common.AppPreference;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.BrownieDialog;
import com.jalnovia.brownie.common.CommonEventHandler;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.config.ConfigManager;
import com.jalnovia.brownie.control.TitleBar;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.data.model.Provision;
import com.jalnovia.brownie.data.model.User;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.UIAdapter;
import com.jalnovia.brownie.ui.discoveryDevice.DeviceInfoActivity;
import com.jalnovia.brownie.ui.discoveryDevice.MyDevicesActivity;
import com.jalnovia.brownie.ui.model.LogsAdapter;
import com.jalnovia.brownie.ui.model.UIAlert;
import com.jalnovia.brownie.ui.model.UIButton;
import com.jalnovia.brownie.ui.settingMenu.SettingBridge.SettingMenuBridgeActivity;
import com.jalnovia.brownie.ui.settingMenu.homeapp.SettingUseWithAppleHome;
import com.jalnovia.brownie.util.AppUtils;
import com.garnelix.lip.LoginController;
import com.garnelix.lip.account.model.AccountToken;
import com.garnelix.lip.account.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import logi.BrownieProgress;
import logi.BrownieTextView;
import logi.CircleImageView;

public class SettingMenuActivity extends BrownieActivity implements View.OnClickListener {

    private final static String TAG = "SettingMenuActivity";
    /**
     * Request code for DeviceInfoActivity; onActivityResult marks the device coaching as done when
     * a result arrives with this code.
     */
    public static final int MY_DEVICE_INFO = 1001;

    private ArrayList<SettingMenuList> settingMenuList;
    private SettingMenuAdapter settingMenuAdapter;
    private BrownieProgress brownieProgress;
    private ListView settingMenuListView;
    private Session mSession;

    private AuthenticationManager authenticationManager;

    private BrownieDialog brownieDialog;
    private ConfigManager configManager;
    private BrownieTextView accountName;
    private BrownieTextView accountEmail;

    private CircleImageView profileImage;
    private ApplicationManager applicationManager = ApplicationManager.getInstance();

    private ImageLoader mImageLoader;

    private CommonEventHandler eventHandler;
    /**
     * Snapshot of alerts from LogsAdapter, taken in onResume and on APP_ALERT_UPDATE; its size is
     * appended to the label of row 2.
     */
    private HashMap<String, UIAlert> unreadAlerts;
    /**
     * Set by the footer's token callback from whether the token carries social data, then passed
     * to UserAccountActivity.
     */
    private boolean isSocialLogin;

    private View fillLayout;
    private ViewGroup menu_container;
    /**
     * Measured by the one-shot pre-draw listener; the enter and exit animations move
     * menu_container by exactly this distance, so it stays 0 until the first pre-draw.
     */
    private int rootViewHeight = 0;
    private boolean didOpenAnimationExecute = false;
    private ImageView anim_icon;
    private UserInfo userInfo;

    /**
     * Routes the title bar's close icon through onBackPressed, so closing uses the same exit
     * animation as the back key.
     */
    private View.OnClickListener onLeftResourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        showTitleBar = false;
        super.onCreate(savedInstanceState);
        // On the restart path the activity finishes before any layout or field is set up, which is
        // why onStop null-checks brownieProgress.
        if (needAppRestart()) {
            startSplashActivity();
            finish();
        } else {
            setContentView(R.layout.setting_menu_activity);
            titleBar = (TitleBar) findViewById(R.id.titlebar_ctrl);
            configManager = ApplicationManager.getInstance().getConfigManager();
            // Must run before the adapter is attached, because getCount and getView read
            // settingMenuList; getView also needs configManager, assigned just above.
            initItems();
            brownieProgress = new BrownieProgress(this);
            mSession = (Session) getApplicationContext();
            settingMenuAdapter = new SettingMenuAdapter();
            titleBar.setTitle(R.string.setting_menu_title).setBackgroundRes(R.color.lightBlack);
            settingMenuListView = (ListView) findViewById(R.id.setting_menu_list);
            titleBar.setLeftResource(R.drawable.close_icon, onLeftResourceClick);
            accountName = (BrownieTextView) findViewById(R.id.brownie_account_name);
            accountEmail = (BrownieTextView) findViewById(R.id.brownie_account_email);
            profileImage = (CircleImageView) findViewById(R.id.profile_image);
            updateAccountInfo();

            // The footer fetches the account token asynchronously and opens the account screen
            // only when the token has an access token; provider is a field of this listener and is
            // assigned only when social data is present.
            findViewById(R.id.setting_menu_footer_layout).setOnClickListener(new View.OnClickListener() {
                public String provider;

                @Override
                public void onClick(View v) {
                    ApplicationManager.getInstance().getAuthenticationManager().getAccountToken(new ITokenCallBack<AccountToken>() {
                        @Override
                        public void OnError(int i) {
                            // Only error code 0 is logged; any other code leaves no trace and
                            // opens nothing.
                            if (i == 0) {
                                LAP.error(TAG, "onResume:getAccountToken", "errorCode :" + i, null);
                            }
                        }

                        @Override
                        public void onSuccess(AccountToken accountToken) {
                            if (accountToken != null && accountToken.getAccessToken() != null) {
                                if (accountToken.getSocial() != null) {
                                    provider = accountToken.getSocial().getProvider();
                                    isSocialLogin = true;
                                } else {
                                    isSocialLogin = false;
                                }
                                startActivity(UserAccountActivity.getStartIntent(getApplicationContext(), isSocialLogin, provider));
                            }
                        }
                    });
                }
            });
            settingMenuListView.setAdapter(settingMenuAdapter);

            // Positions follow the order of the SETTING_MENU array, with position 5 being the
            // extra row added by initItems.
            settingMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the enabled flag that getView set on the row's text view, so rows
                    // greyed out for lack of bridges ignore taps.
                    View menuItem = view.findViewById(R.id.setting_menu_item);
                    if (menuItem.isEnabled()) {
                        Intent intent;
                        switch (position) {
                            case 0:
                                intent = new Intent(getApplicationContext(), SettingMenuBridgeActivity.class);
                                startActivity(intent);
                                break;
                            case 1:
                                onDiscoverDevices();
                                break;
                            case 2:
                                intent = new Intent(getApplicationContext(), GeneralSettingsActivity.class);
                                startActivity(intent);
                                break;
                            case 3:
                                intent = new Intent(getApplicationContext(), AppInfoActivity.class);
                                startActivity(intent);
                                break;
                            case 4:
                                intent = new Intent(getApplicationContext(), SettingHelpActivity.class);
                                startActivity(intent);
                                break;
                            case 5:
                                intent = new Intent(getApplicationContext(), SettingUseWithAppleHome.class);
                                startActivity(intent);
                                break;
                        }
                        // Applied after every enabled tap, including position 1, where
                        // onDiscoverDevices may already have set the same transition.
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });
            findViewById(R.id.logout).setOnClickListener(this);
            findViewById(R.id.logout_container).setOnClickListener(this);

            eventHandler = new CommonEventHandler(mSession);
            // Runs only when no "save_user_info" preference is stored. It requests account info
            // with the access token. onEventReceived refreshes the header when a GET_ACCOUNT_INFO
            // event completes.
            Thread userAccountThread = new Thread() {
                @Override
                public void run() {
                    if (!applicationManager.getAppPreference().hasPreference("save_user_info")) {
                        ApplicationManager.getInstance().getAuthenticationManager().getAccountToken(new ITokenCallBack<AccountToken>() {
                            @Override
                            public void OnError(int i) {
                                if (i == 0) {
                                    LAP.error(TAG, "onResume:getAccountToken", "errorCode :" + i, null);
                                }
                            }

                            @Override
                            public void onSuccess(AccountToken accountToken) {
                                if (accountToken != null && accountToken.getAccessToken() != null) {
                                    eventHandler.getUserAccountInfo(accountToken.getAccessToken());
                                }
                            }
                        });
                    }
                }
            };
            userAccountThread.start();
            menu_container = findViewById(R.id.menu_container);
            fillLayout = findViewById(R.id.fillBlock);
            fillLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.lightBlack));
            anim_icon = findViewById(R.id.anim_icon);
            // The listener removes itself on the first pre-draw so it runs once. It records the
            // root height and plays the enter animation only on a fresh start. On recreation it
            // hides the icon and returns false, which cancels that draw pass.
            final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
            rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                    rootViewHeight = rootView.getMeasuredHeight();
                    if (savedInstanceState == null) {
                        runEnterAnimation();
                        return true;
                    } else {
                        anim_icon.setVisibility(View.GONE);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Starts menu_container a full root height above its place and slides it down by the same
     * amount in 250 ms. For example, with a height of 1920 it goes from -1920 to 0. Meanwhile
     * fillLayout is drawn on top through the overlay, and the hamburger-to-cross frames play on
     * anim_icon.
     */
    private void runEnterAnimation() {
        didOpenAnimationExecute = true;
        menu_container.setPivotX(0);
        menu_container.setPivotY(0);
        menu_container.setTranslationY(-rootViewHeight);
        menu_container.getOverlay().add(fillLayout);
        menu_container.animate()
                .setDuration(250)
                .translationX(0)
                .translationYBy(rootViewHeight)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
        // The cast requires ham_to_cross to inflate to an AnimationDrawable; any other drawable
        // type throws ClassCastException here.
        anim_icon.setBackgroundResource(R.drawable.ham_to_cross);
        AnimationDrawable frameAnimation =
                (AnimationDrawable) anim_icon.getBackground();
        frameAnimation.start();
        // The opaque fill fades out from 230 ms to 250 ms, finishing together with the 250 ms
        // slide. Both the end and cancel callbacks remove it from the overlay and hide the icon,
        // so a cancelled fade does not leave the cover on screen.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(fillLayout, View.ALPHA, 0f);
        alphaAnimator.setStartDelay(230);
        alphaAnimator.setDuration(20);
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                menu_container.getOverlay().remove(fillLayout);
                anim_icon.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                menu_container.getOverlay().remove(fillLayout);
                anim_icon.setVisibility(View.GONE);
            }
        });
        alphaAnimator.start();
    }

    /**
     * Reverses the enter animation. It resets the translation to 0, puts the opaque fill back on
     * the overlay, plays cross-to-hamburger, and slides the container up by rootViewHeight. The
     * activity finishes only in the end action, about 250 ms after the back press.
     */
    private void exitWithAnimation() {
        menu_container.setPivotX(0);
        menu_container.setPivotY(0);
        menu_container.setTranslationY(0);
        menu_container.getOverlay().add(fillLayout);
        fillLayout.setAlpha(1f);
        anim_icon.setVisibility(View.VISIBLE);
        anim_icon.setBackgroundResource(R.drawable.cross_to_ham);
        AnimationDrawable frameAnimation =
                (AnimationDrawable) anim_icon.getBackground();
        frameAnimation.start();
        fillLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.lightBlack));
        menu_container.animate()
                .setDuration(250)
                .translationX(0)
                .translationYBy(-rootViewHeight)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        SettingMenuActivity.this.finish();
                        anim_icon.setVisibility(View.GONE);
                        menu_container.getOverlay().remove(fillLayout);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads alerts on every resume, because alerts may have changed while another screen
        // was in front.
        unreadAlerts = LogsAdapter.getInstance().getUiAlerts();
        // Refresh the unread alert count shown in the menu.
        settingMenuAdapter.notifyDataSetChanged();
        updateAccountInfo();
    }

    /**
     * Decodes the "save_user_info" preference string with AppUtils.stringToBitmap into the profile
     * image. It joins first and last name with a space: "Ana" and "Li" give "Ana Li", "Ana" and an
     * empty last name give "Ana". When the first name is empty the name view is left untouched.
     * Views are only ever made visible here, never hidden.
     */
    private void updateAccountInfo() {
        String accountEmailStr = null;
        String accountFirstNameStr = null;
        String accountLastNameStr = null;
        if (applicationManager.getAppPreference().hasPreference("save_user_info")) {
            String userName = applicationManager.getAppPreference().getPreference("save_user_info", null);
            if (!TextUtils.isEmpty(userName)) {
                userName = applicationManager.getAppPreference().getPreference("save_user_info", null);
                profileImage.setImageBitmap(AppUtils.stringToBitmap(userName));
            }
        }
        User user = AppDataModerator.getInstance().getUser();
        if (user != null) {
            accountFirstNameStr = user.getFirst();
            accountLastNameStr = user.getLast();
            accountEmailStr = user.getEmail();
        }
        if (!TextUtils.isEmpty(accountFirstNameStr)) {
            accountName.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(accountLastNameStr)) {
                accountFirstNameStr = accountFirstNameStr + " " + accountLastNameStr;
            }
            accountName.setText(accountFirstNameStr);
        }
        if (!TextUtils.isEmpty(accountEmailStr)) {
            accountEmail.setVisibility(View.VISIBLE);
            accountEmail.setText(accountEmailStr);
        }
    }

    /**
     * Adds one row per SETTING_MENU entry. The uppercase extra row is appended only when all three
     * conditions hold; getView rechecks the same three for position 5, and the click handler maps
     * position 5 to SettingUseWithAppleHome.
     */
    private void initItems() {
        settingMenuList = new ArrayList<SettingMenuList>();
        TypedArray typedArray = getResources().obtainTypedArray(R.array.SETTING_MENU);
        for (int i = 0; i < typedArray.length(); i++) {
            String item = typedArray.getString(i);
            SettingMenuList settingMenu = new SettingMenuList(item);
            settingMenuList.add(settingMenu);
        }
        if (UIAdapter.getInstance().hasAnyMFiBridges() && hasAnyButtonsToConvertHomeApp() && isAccessoryBridgePresent()) {
            String item = getString(R.string.setting_menu_use_apple_home);
            SettingMenuList settingUseWithAppleHome = new SettingMenuList(item.toUpperCase());
            settingMenuList.add(settingUseWithAppleHome);
        }
        // Releases the TypedArray after all strings have been copied into row objects.
        typedArray.recycle();
    }

    /**
     * Both logout views are disabled before the progress text appears, so a second tap cannot
     * start another logout while this one runs.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.logout ||
                id == R.id.logout_container) {
            findViewById(R.id.logout).setEnabled(false);
            findViewById(R.id.logout_container).setEnabled(false);
            brownieProgress.showText(R.string.logging_out);
            requestLogout();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Holds one row's display label, read by the adapter in getView.
     */
    public class SettingMenuList {
        String SettingMenu;

        SettingMenuList(String menu) {
            this.SettingMenu = menu;
        }
    }

    @Override
    public void onEventReceived(short eventGroup, short eventId, Request request,
                                Response response, Exception status) {
        super.onEventReceived(eventGroup, eventId, request, response, status);
        // A completed account-info request redraws the header; alert updates swap in a fresh alert
        // map; config changes re-bind rows so the bridge-dependent enabling is recomputed.
        if (eventGroup == EventManager.GET_ACCOUNT_INFO && eventId == EventManager.EVENT_COMPLETED) {
            LAP.log(TAG, "On Event Received", "GetAccount Information");
            updateAccountInfo();
        } else if (EventManager.APP_ALERT_UPDATE == eventGroup) {
            HashMap<String, UIAlert> unreadAlerts = LogsAdapter.getInstance()
                    .getUiAlerts();
            this.unreadAlerts = unreadAlerts;
            settingMenuAdapter.notifyDataSetChanged();
        } else if (EventManager.APP_CONFIG_CHANGE_COMPLETE == eventGroup) {
            settingMenuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the default immediate finish with exitWithAnimation, which calls finish itself when
     * the slide ends.
     */
    @Override
    public void onBackPressed() {
        exitWithAnimation();
    }

    /**
     * The GCM token is read before onSignOut so it can be passed along. The authentication manager
     * is obtained before destroyManagers and init rebuild the managers. The caller receives
     * RESULT_OK with an "isLogout" extra of true.
     */
    public void requestLogout() {
        // Reassigns the field to the instance obtained with the application context; later steps
        // in this method use this instance.
        applicationManager = ApplicationManager.getInstance(getApplicationContext());
        applicationManager.clearPreference("first_login");
        LAP.event(TAG, "requestLogout", getString(R.string.event_logout), null);
        mSession.setCurrentState(null);
        AppPreference appPreference = AppPreference.getAppPreference(SettingMenuActivity.this);
        String gcmToken = appPreference.getPreference("gcmToken", null);

        authenticationManager = applicationManager.getAuthenticationManager();
        authenticationManager.onSignOut(gcmToken);
        applicationManager.clearPreference("sentTokenToServer");
        applicationManager.destroyManagers();
        applicationManager.init();
        ApplicationManager.getInstance().getAccountPreference().setAccountContext(null);
        mSession.updateIsLogin(false);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("isLogout", true);
        LoginController.getInstance().requestLogout(false);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Null check covers the restart path in onCreate, where the progress view is never
        // created.
        if (brownieProgress != null) {
            brownieProgress.dismiss();
        }
    }

    /**
     * defaultTextColors keeps the inflated text colors, so a recycled row that was greyed out can
     * be restored when it becomes enabled again.
     */
    public static class SettingMenuViewHolder {
        public BrownieTextView menuName;
        public ColorStateList defaultTextColors;
    }

    private class SettingMenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 before initItems has built the list.
            return settingMenuList == null ? 0 : settingMenuList.size();
        }

        @Override
        public SettingMenuList getItem(int position) {
            return settingMenuList == null ? null : settingMenuList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position; the click handler also switches on position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingMenuViewHolder holder;
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.setting_menu_item, null);
                holder = new SettingMenuViewHolder();
                holder.menuName = (BrownieTextView) convertView.findViewById(R.id.setting_menu_item);
                holder.defaultTextColors = holder.menuName.getTextColors();
                convertView.setTag(holder);
            } else {
                holder = (SettingMenuViewHolder) convertView.getTag();
            }

            // Only row 2 shows a count: with three unread alerts its label gets " (3)" appended.
            // String.format uses the default locale for the number.
            if (position == 2 && unreadAlerts != null && unreadAlerts.size() > 0) {
                holder.menuName.setText(settingMenuList.get(position).SettingMenu + String.format(" (%d)", unreadAlerts.size()));
            } else {
                holder.menuName.setText(settingMenuList.get(position).SettingMenu);
            }
            // With zero bridges, rows 0, 1, 2 and 5 are disabled and grey; rows 3 and 4
            // (AppInfoActivity and SettingHelpActivity) stay usable.
            if (configManager.getAllBridge().size() == 0 && position != 3 && position != 4) {
                holder.menuName.setEnabled(false);
                holder.menuName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.create_flow_secondary_text));
            } else {
                holder.menuName.setEnabled(true);
                holder.menuName.setTextColor(holder.defaultTextColors);
            }
            // Only position 5 has its visibility set, using the same three checks that decided in
            // initItems whether the row exists.
            if (position == 5) {
                if (UIAdapter.getInstance().hasAnyMFiBridges() && hasAnyButtonsToConvertHomeApp() && isAccessoryBridgePresent()) {
                    convertView.setVisibility(View.VISIBLE);
                } else {
                    convertView.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    /**
     * The first visit shows DeviceInfoActivity for a result. Once "my_devices_coaching_done" is
     * set, MyDevicesActivity opens directly.
     */
    private void onDiscoverDevices() {
        if ((ApplicationManager.getInstance().getAccountPreference().getPreference("my_devices_coaching_done", false))) {
            Intent intent = new Intent(getApplicationContext(), MyDevicesActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(SettingMenuActivity.this, DeviceInfoActivity.class);
            startActivityForResult(intent, MY_DEVICE_INFO);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * The coaching flag is stored for any result with this request code. Only on RESULT_OK is
     * onDiscoverDevices called again, and with the flag now set it opens MyDevicesActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MY_DEVICE_INFO) {
            ApplicationManager.getInstance().getAccountPreference().setPreference("my_devices_coaching_done", true);
            if (resultCode == RESULT_OK) {
                onDiscoverDevices();
            }
        }
    }

    /**
     * Returns true at the first button that is neither disabled nor in reset status. An empty
     * button list yields false.
     */
    private boolean hasAnyButtonsToConvertHomeApp() {
        List<UIButton> buttons = UIAdapter.getInstance().getUiButtons();
        for (UIButton button : buttons) {
            if (!button.isDisabled()) {
                if (!button.getStatus().isReset()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when a provision exists and its accessory bridge address is non-empty.
     */
    private boolean isAccessoryBridgePresent() {
        Provision provision = UIAdapter.getInstance().getProvision();
        return provision != null && !TextUtils.isEmpty(provision.getAccessoryBridgeAddress());
    }
}
