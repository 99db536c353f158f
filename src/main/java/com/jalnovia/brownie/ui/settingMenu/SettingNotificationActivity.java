/*
 * Shows a switch that mirrors whether the system allows this app's notifications, and a list of
 * alerts taken from LogsAdapter. Turning the switch opens the system notification settings for
 * this app. When the user returns, the switch is set again from the real system state. onResume
 * rebuilds the list and its adapter, and a footer button marks every alert read. onEventReceived
 * refreshes the list and hides the progress bar once an alert update event completes or fails.
 * NotificationAdapter turns each alert's text, code, timestamp and help action into one row.
 */
package com.jalnovia.brownie.ui.settingMenu;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.BrownieActivity;
import com.jalnovia.brownie.common.Request;
import com.jalnovia.brownie.common.Response;
import com.jalnovia.brownie.data.AppDataModerator;
import com.jalnovia.brownie.event.EventManager;
import com.jalnovia.brownie.ui.model.LogsAdapter;
import com.jalnovia.brownie.ui.model.UIAlert;
import com.jalnovia.brownie.util.UiUtils;
import com.jalnovia.notification.BrownieNotificationManager;
import com.jalnovia.notification.NotificationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import logi.BrownieButton;
import logi.BrownieTextView;

public class SettingNotificationActivity extends BrownieActivity {

	/**
	 * The state sets pair with the colors below by index. ColorStateList uses the first set that
	 * matches, so a checked switch gets the first color and an unchecked one gets the second.
	 */
	private static final int[][] states = new int[][]{
			new int[]{android.R.attr.state_checked}, // enabled
			new int[]{-android.R.attr.state_checked}, // disabled
	};

	private static final int[] colors = new int[]{
			Color.parseColor("#42fa85"),
			Color.parseColor("#a8a8a8")
	};

	private ProgressBar mProgressBar;

	private ColorStateList colorStateList;

	private BrownieButton notificationOnOffSwitch;
	private ListView notificationListView;
	private NotificationAdapter notificationAdapter;
	HashMap<String, UIAlert> notificationList;
	private BrownieButton footerButton;

	/**
	 * Keeps the checked-change listener from opening system settings more than once per visit. It
	 * is set when settings are launched and cleared in onResume.
	 */
	private boolean isNotificationStateChanged;

	private SwitchCompat advModeOnOff;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		showTitleBar = true;
		super.onCreate(savedInstanceState);
		colorStateList = new ColorStateList(states, colors);

		setContentView(R.layout.setting_notification_activity);
		titleBar.setTitle(R.string.setting_menu_notification).setBackgroundRes(R.color.lightBlack);
		titleBar.setLeftResource(R.drawable.back_icon, onLeftResourceClick);

		advModeOnOff = (SwitchCompat) findViewById(R.id.notification_on_off_switch);
		notificationListView = (ListView) findViewById(R.id.setting_notification_list);
		mProgressBar = (ProgressBar) findViewById(R.id.update_notification_progress);
		// Runs before the listener below is attached, so this first setChecked cannot open the
		// settings screen.
		setNotificationState(NotificationManagerCompat.from(this).areNotificationsEnabled());

		advModeOnOff.setTrackTintList(colorStateList);

		advModeOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				Intent intent;
				// Any toggle, on or off, leads to the same settings screen. The switch's own state
				// is overwritten from the system value when the user comes back.
				if (!isNotificationStateChanged) {
					isNotificationStateChanged = true;
					intent = new Intent();
					intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
					intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
					// Request code 1 is the value that onActivityResult checks before resyncing
					// the switch.
					startActivityForResult(intent, 1);
				}
			}
		});

		notificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
			}
		});

	}

	private void setNotificationState(boolean notificationsEnabled) {
		if (notificationsEnabled) {
			advModeOnOff.setChecked(true);
		} else {
			advModeOnOff.setChecked(false);
		}
	}

	private OnClickListener onLeftResourceClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		isNotificationStateChanged = false;
		mProgressBar.setVisibility(View.GONE);
		// When logs are null, notificationList keeps its earlier value, which may be null. The
		// adapter treats a null map as an empty list.
		if (AppDataModerator.getInstance().getLogs() != null) {
				notificationList = LogsAdapter.getInstance().getOrderedUiAlerts();
		}
		notificationAdapter = new NotificationAdapter(notificationList);
		notificationListView.setAdapter(notificationAdapter);
		// check if any notification are available.
		footerButton = findViewById(R.id.add_bridge_footer);
		if (notificationList != null && notificationList.size() > 0) {
			footerButton.setVisibility(View.VISIBLE);
		} else {
			footerButton.setVisibility(View.GONE);
		}

		footerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The progress bar stays visible until onEventReceived reports EVENT_COMPLETED or
				// EVENT_ERROR for an alert update event.
				ApplicationManager.getInstance().getAlertsManager().updateAlertSettings(LogsAdapter.getInstance().markAllAlertsAsRead());
				mProgressBar.setVisibility(View.VISIBLE);
			}
		});
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			// This runs before onResume, so isNotificationStateChanged is still true from the
			// launch. The listener fired by this setChecked therefore does not reopen settings.
			setNotificationState(NotificationManagerCompat.from(this).areNotificationsEnabled());
		}
	}

	@Override
	public void onEventReceived(short eventId, short status, Request req, Response res, Exception exception) {
		super.onEventReceived(eventId, status, req, res, exception);
		// Both the HTTP and the app alert update events trigger a refresh. Other events are left
		// to the superclass call above.
		if (eventId == EventManager.HTTP_ALERT_UPDATE || eventId == EventManager.APP_ALERT_UPDATE) {
			if (status == EventManager.EVENT_COMPLETED) {
				if (AppDataModerator.getInstance().getLogs() != null) {
					notificationList = LogsAdapter.getInstance().getOrderedUiAlerts();
				}
				mProgressBar.setVisibility(View.GONE);
				// The data is replaced before notifyDataSetChanged so the ListView reads the new
				// entries and the new count.
				notificationAdapter.setData(notificationList);
				if (notificationList != null && notificationList.size() > 0) {
					footerButton.setVisibility(View.VISIBLE);
				} else {
					footerButton.setVisibility(View.GONE);
				}
				notificationAdapter.notifyDataSetChanged();
				BrownieNotificationManager.getInstance(getApplicationContext()).onDismiss();
			} else if (status == EventManager.EVENT_ERROR) {
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}

	private class NotificationAdapter extends BaseAdapter {

		/**
		 * Holds the raw Map.Entry objects from the map's entry set, in that set's iteration order.
		 * getItem casts them back.
		 */
		private final ArrayList mData = new ArrayList();

		private NotificationAdapter(HashMap<String, UIAlert> map) {
			setData(map);
		}

		public void setData(HashMap<String, UIAlert> map) {
			// The list is cleared first, so each call replaces the rows rather than adding to
			// them.
			mData.clear();
			if (map != null) {
				Set<Entry<String, UIAlert>> entries = map.entrySet();
					mData.addAll(entries);
			}
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Map.Entry<String, UIAlert> getItem(int i) {
			return (Map.Entry<String, UIAlert>) mData.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View v, ViewGroup parent) {

			View view = v;
			NotificationViewHolder holder;
			// A recycled row reuses the holder stored in its tag, so findViewById runs only when a
			// row is first inflated.
			if(view == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.notification_list_item, null);
				holder = new NotificationViewHolder();
				holder.notificationMsg = view.findViewById(R.id.notification_msg);
				holder.notificationAction = view.findViewById(R.id.notification_action);
				holder.notificationMsgTime = view.findViewById(R.id.time_view);
				view.setTag(holder);
			} else {
				holder = (NotificationViewHolder) view.getTag();
			}
			Map.Entry<String, UIAlert> entry = getItem(i);
			if (entry != null) {
				final UIAlert alert = entry.getValue();

				Long stamp = 0L;
				String messageTime = null;
				// A timestamp that is null or not numeric throws NumberFormatException and leaves
				// stamp at 0. The row then shows no time.
				try {
					stamp = Long.parseLong(alert.getTs());
				} catch (NumberFormatException e) {
				}

				if (stamp == 0) {
				} else {

					// This is the elapsed time in milliseconds. For example, an alert stamped
					// 90000 ms before now passes 90000 to getDurationBreakdown.
					long curDate = System.currentTimeMillis() - stamp;
					messageTime = NotificationHelper.getDurationBreakdown(SettingNotificationActivity.this, curDate);

				}

				if (!TextUtils.isEmpty(alert.getTxt())) {
					// If the formatted message cannot be turned into spanned text, the raw txt is
					// shown instead.
					Spanned msg = UiUtils.getSpannedText(NotificationHelper.getAlertMessage(alert));

					if (msg == null) {
						holder.notificationMsg.setText(alert.getTxt());
					} else {
						holder.notificationMsg.setText(msg);
					}
				} else {
					holder.notificationMsg.setText("2131690100 : " + alert.getCode());
				}

				// The action is hidden first because a recycled row may have shown it for another
				// alert. It reappears only when the check below passes.
				holder.notificationAction.setVisibility(View.GONE);

				if (!TextUtils.isEmpty(messageTime)) {
					holder.notificationMsgTime.setText(messageTime);
				} else {
					holder.notificationMsgTime.setText("");
				}

				if (alert.getType() != null && alert.canShowHelp()) {
					holder.notificationAction.setText(NotificationHelper.getAction(alert));
					holder.notificationAction.setVisibility(View.VISIBLE);

					holder.notificationAction.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = NotificationHelper.getTroubleShootActivity(alert, SettingNotificationActivity.this);
							if (intent != null) {
								startActivity(intent);
							}
							// The same alerts are marked read even if no troubleshoot intent is
							// returned.
							ApplicationManager.getInstance().getAlertsManager().updateAlertSettings(LogsAdapter.getInstance().markSameAlertsAsRead(alert));
						}
					});
				}
			} else {
				holder.notificationAction.setVisibility(View.GONE);
			}

			return view;
		}

	}

	private static class NotificationViewHolder {

		public BrownieTextView notificationMsg, notificationAction, notificationMsgTime;
	}
}
