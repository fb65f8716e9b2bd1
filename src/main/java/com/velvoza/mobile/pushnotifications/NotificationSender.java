/*
 * Posts a system notification for a push message through one shared instance. sendNotification
 * makes sure the channel exists, localizes the message title, builds an intent to
 * ServerListActivity carrying the message's extras, and stops early when the PushNotifications
 * preference is off. A counter kept in shared preferences gives each notification its own id and
 * PendingIntent request code, so earlier notifications are not replaced.
 */
package com.velvoza.mobile.pushnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.velvoza.mobile.R;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.ux.ServerListActivity;

public class NotificationSender {
    private static final NotificationSender INSTANCE = new NotificationSender();
    private static final String TAG = NotificationSender.class.getSimpleName();

    public static NotificationSender getInstance() {
        return INSTANCE;
    }

    private NotificationSender() {
    }

    /**
     * Channels exist only from Android O; the channel is created before each post so the builder's
     * channel id refers to a registered channel.
     */
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.debug(TAG, "Creating notification channel");
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("MilestoneNotificationChannel", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public void sendNotification(MilestonePushMessage message, Context context) {
        // The title must be localized before the builders below read getTitleLocKey.
        createNotificationChannel(context);
        message.localizeTitle(context);
        Intent intent = new Intent(context, ServerListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.velvoza.InvokedFromPush", true);
        intent.putExtra("sourceType", message.getSourceType());

        intent.putExtras(message.toBundle());

        SharedPreferences preferences = context.getSharedPreferences("XProtectMobile_Preferences", 0);
        // The preference defaults to true, so notifications show until the user turns them off.
        boolean notificationsEnabled = preferences.getBoolean("PushNotifications", true);
        if (!notificationsEnabled) {
            return;
        }
        int pushNotificationId = preferences.getInt("PushNotifications.Id", 0);
        // Near the int limit the counter restarts: a stored value of Integer.MAX_VALUE - 10 or
        // more becomes 0 and then 1, so the increment cannot overflow. Otherwise a stored 5 gives
        // id 6, which is saved for the next call.
        if (pushNotificationId >= Integer.MAX_VALUE - 10) {
            pushNotificationId = 0;
        }
        // Create unique id - every notification will be seen
        pushNotificationId++;
        preferences.edit().putInt("PushNotifications.Id", pushNotificationId).apply();

        // Using the id as request code keeps one PendingIntent per notification; with a shared
        // code FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, pushNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification;
        // Before Android O the builder takes no channel id; both branches set the same fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(context, "MilestoneNotificationChannel")
                    .setSmallIcon(R.drawable.icon_home)
                    .setTicker(message.getTitleLocKey())
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(message.getTitleLocKey())
                    .setContentText(message.getSubtitle())
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            notification = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.icon_home)
                    .setTicker(message.getTitleLocKey())
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(message.getTitleLocKey())
                    .setContentText(message.getSubtitle())
                    .setContentIntent(pendingIntent)
                    .build();
        }

        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        String sound = message.getSound();
        // Only the exact value "1" turns on default sound; vibration below follows the same rule.
        if (sound != null && sound.equals("1")) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        String vibrate = message.getVibrate();
        if (vibrate != null && vibrate.equals("1")) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        String serverId = message.getServerId();
        Logger.debug(TAG, "serverId: " + serverId);

        if (message.getSourceType() != null && !message.getSourceType().isEmpty()) {
            // The parsed value is only logged; a non-numeric sourceType throws
            // NumberFormatException here, before notify is reached.
            int sourceType = Integer.valueOf(message.getSourceType());
            Logger.debug(TAG, "notification source type: " + sourceType);
        } else {
            Logger.debug(TAG, "notification source type: undefined");
        }

        // A message without serverId gets default sound and vibration whatever its sound and
        // vibrate fields say.
        if (serverId == null) {
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        Logger.debug(TAG, "Push notifications id: " + pushNotificationId);
        NotificationManagerCompat.from(context).notify(pushNotificationId, notification);
    }
}
