/*
 * Singleton that turns Firebase messages into system notifications. Regular messages accumulate in
 * a list. Each new one rebuilds an inbox style from the three newest bodies plus a running count,
 * then reposts one group summary under the fixed id 1221, which replaces the previous one.
 * Messages tagged "circle_pop_press" bypass the list and each one gets its own time-based
 * notification id. Taps and dismissals come back as broadcasts that call onAction or onDismiss.
 * The messages list doubles as the lock for the shared state.
 */
package com.jalnovia.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.jalnovia.brownie.ApplicationManager;
import com.jalnovia.brownie.R;
import com.jalnovia.brownie.common.AppPreference;
import com.jalnovia.brownie.common.Session;
import com.jalnovia.brownie.ui.SplashActivity;
import com.jalnovia.brownie.ui.dashboard.DashBoardActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class BrownieNotificationManager
{
    /**
     * The first context passed in is kept; later getInstance calls ignore their argument.
     */
    private static BrownieNotificationManager mNotificationManager;
    private Context mContext;
    private ArrayList<NotificationMessages> messages;
    private Session mSession;
    /**
     * Tracked separately from messages.size(): onAction resets only this count, so after a tap the
     * title restarts at 1 while the inbox still lists older bodies.
     */
    private int numMessages = 0;
    /**
     * Shared with showNotification and rebuilt only for regular messages; popups never touch it.
     */
    NotificationCompat.InboxStyle inboxStyle;

    public static BrownieNotificationManager getInstance(Context context)
    {
        if (mNotificationManager == null)
        {
            mNotificationManager = new BrownieNotificationManager(context);
        }
        return mNotificationManager;
    }

    private BrownieNotificationManager(Context context)
    {
        mContext = context;
        // The application context must be a Session, otherwise this cast throws.
        mSession = (Session) context.getApplicationContext();
        messages = new ArrayList<>();
    }


    public void sendNotification(RemoteMessage remoteMessage)
    {
        AppPreference appPref = AppPreference.getAppPreference(mContext);
        // Defaults to true, so notifications are shown unless the preference has been turned off.
        if(!appPref.getPreference("notification_on_off",true)) {
            return;
        }

        synchronized (messages)
        {
            // Sent for every incoming message, popups included, and restricted to this app's
            // package.
            Intent intent = new Intent("com.jalnovia.brownie.notificationfilter");
            intent.setPackage(mContext.getPackageName());
            mSession.sendBroadcast(intent);

            NotificationMessages notificationMessages = new NotificationMessages(remoteMessage);

            if (!"circle_pop_press".equals(notificationMessages.getTag())) {
                messages.add(notificationMessages);
                inboxStyle = new NotificationCompat.InboxStyle();
                // Walks backwards from the newest message. With five stored messages, lines come
                // from indices 4, 3 and 2, newest first.
                int i = messages.size() - 1;
                int count = 0;

                while (i >= 0 && count < 3) {
                    inboxStyle.addLine(messages.get(i).getBody());
                    i--;
                    count++;
                }

                // For example, the third message since the last reset makes the summary title
                // count 3.
                numMessages++;
                inboxStyle.setBigContentTitle(
                        mContext.getResources().getString(R.string.new_notifications, numMessages));

                // The list was just appended to, so this is always at least 1 and shows the newest
                // message.
                int position = messages.size();
                if (position > 0) {
                    showNotification(messages.get(position - 1), false);
                }
            } else {
                // Popups are posted on their own without changing the list or the count.
                showNotification(notificationMessages, true);
            }
        }
    }

    private void showNotification(final NotificationMessages notificationMessages, boolean showOnlyCurrent)
    {
        // clearIntent becomes the tap action; deleteIntent fires when the user swipes the
        // notification away.
        Intent clearIntent = new Intent("com.jalnovia.brownie.notificationfilter").setPackage(mContext.getPackageName());
        Intent deleteIntent = new Intent("com.jalnovia.brownie.notificationfilter").setPackage(mContext.getPackageName());
        deleteIntent.putExtra("deleteIntent",true);

        if ("circle_pop_press".equals(notificationMessages.getTag())) {
            clearIntent.putExtra("launch:circleApp",true);
            clearIntent.putExtra("accessoriesId", notificationMessages.getDetails() != null ? notificationMessages.getDetails().getAccessoryId() : null);
        } else {
            clearIntent.putExtra("launch:NotificationScreen",true);
        }

        // The request code is the current time in milliseconds cast to int, so each posting gets a
        // distinct PendingIntent and FLAG_UPDATE_CURRENT does not overwrite an earlier popup's
        // extras.
        PendingIntent clearIntentPending = PendingIntent.getBroadcast(
                mSession, (int) (Calendar.getInstance().getTimeInMillis()),
                clearIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Every notification shares request code 0 here; their extras are identical, so updating
        // the PendingIntent loses nothing.
        PendingIntent deleteIntentPending = PendingIntent.getBroadcast(
                mSession, 0,deleteIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
        // Only regular messages get the inbox style and the group-summary flag; popups are plain
        // members of the same group.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_notification)
                .setOnlyAlertOnce(true)
                .setContentTitle(notificationMessages.getTitle())
                .setContentText(notificationMessages.getBody())
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setGroup("Logi_POP")
                .setStyle(showOnlyCurrent ? null : inboxStyle)
                .setGroupSummary(!showOnlyCurrent)
                .setDeleteIntent(deleteIntentPending)
                .setContentIntent(clearIntentPending);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        if (!showOnlyCurrent) {
            // The fixed id makes each regular message replace the previous summary instead of
            // adding a new entry.
            notificationManager.notify(1221, builder.build());
        } else {
            // The time-based id gives each popup its own entry; two popups posted in the same
            // millisecond would share one.
            notificationManager.notify((int) (Calendar.getInstance().getTimeInMillis()), builder.build());
        }
    }

    public void onDismiss() {
        synchronized (messages) {
            // Dismissal clears both the list and the count, so the next message starts a fresh
            // inbox.
            messages.clear();
            numMessages = 0;
        }
    }


    public void onAction() {
        synchronized (messages) {
            // Only the count is reset; stored messages remain and still appear in the next inbox.
            numMessages = 0;
        }
        Intent intent;
        // The dashboard opens only when the user is logged in and Firebase is initialised;
        // otherwise the splash screen handles startup.
        if(mSession.isLoggedIn() && ApplicationManager.getInstance().getConfigManager().isFireBaseInitialised()) {
            intent = new Intent(mContext, DashBoardActivity.class);
        }
        else {
                intent = new Intent(mContext, SplashActivity.class);
        }
        intent.putExtra("launchNotification",true);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity; NEW_TASK
        // is needed because the context here is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext,1,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // If the PendingIntent was cancelled, the trace is printed and no screen opens.
            e.printStackTrace();
        }
    }
}
