/*
 * Posts a status-bar notification that opens a given activity when tapped. The constructor caches
 * the system NotificationManager. Each showNotification call builds a fresh Notification and posts
 * it under id 0, so it replaces any notification already shown, and any exception is only logged.
 */
package com.briremex.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.briremex.android.R;

public class NotificationUtils {
    
    private final String TAG = ApplicationUtils.APP_TAG + " " + NotificationUtils.class.getSimpleName();
    
    private NotificationManager mNotificationManager;
    private Context mContext;
    
    public NotificationUtils(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    public void showNotification(String statusbarText, @SuppressWarnings("rawtypes") Class activityClass, String listDescription) {
        try {
            Notification mNotification = new Notification(R.drawable.icon_app, statusbarText, System.currentTimeMillis());
            // The constructor sets one icon, and this line then replaces it with the
            // notification-specific drawable.
            mNotification.icon = R.drawable.icon_notification;
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The Notification is new on each call, so number goes from 0 to 1 every time.
            mNotification.number += 1;
            
            Intent mIntent = new Intent(mContext, activityClass);
            PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            mNotification.setLatestEventInfo(mContext, "BrireMex", listDescription, mPendingIntent);
            // Android reads this as: wait 500 ms, vibrate 200 ms, pause 200 ms, vibrate 300 ms.
            mNotification.vibrate = new long[] { 500, 200, 200, 300 };
            
            // The fixed id 0 means every call updates the same status-bar entry.
            mNotificationManager.notify(0, mNotification);
        } catch (Exception error) {
            Log.e(TAG, error.getMessage());
        }
    }
    
}
