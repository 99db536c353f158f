/*
 * Routes notification broadcasts by their extras, and the first matching key wins. A dismissal
 * clears the manager's stored messages. A tap on a regular notification opens the app through
 * onAction. A tap on a popup opens the app named by R.string.logi_circle_package through its
 * deep-link scheme, or that app's store page if it is not installed. Intents without extras are
 * ignored.
 */
package com.jalnovia.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalnovia.analytics.LAP;
import com.jalnovia.brownie.R;

public class BrownieNotificationBroadcast extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        LAP.log("NotificationBroadCast","onReceive","in");
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("deleteIntent")) {
                BrownieNotificationManager.getInstance(context.getApplicationContext()).onDismiss();
            } else if (intent.getExtras().containsKey("launch:NotificationScreen")) {
                BrownieNotificationManager.getInstance(context.getApplicationContext()).onAction();
             }
            else if (intent.getExtras().containsKey("launch:circleApp")) {
                Intent launchIntent;
                // A null launch intent means the package is not installed, so the store page is
                // opened instead.
                if (context.getPackageManager()
                        .getLaunchIntentForPackage(context.getString(R.string.logi_circle_package)) == null) {
                    launchIntent = new Intent (Intent.ACTION_VIEW);
                    launchIntent.setData(Uri.parse("market://details?id=" + context.getString(R.string.logi_circle_package)));
                } else {
                    // The accessory id may be null when the message carried no details; it is
                    // formatted into the scheme string as given.
                    String accessoryId = intent.getExtras().getString("accessoriesId");
                    launchIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(context.getString(R.string.scheme_for_logi_circle, accessoryId)));
                }
                // NEW_TASK is required because the activity is started from a receiver context
                // rather than from an Activity.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        }
    }
}
