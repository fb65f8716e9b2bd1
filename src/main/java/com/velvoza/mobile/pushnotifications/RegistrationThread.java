/*
 * Registers the device for push notifications with the current server on a background thread. run
 * checks, in order, that push is available, enabled in preferences, that a server is connected and
 * that it supports push registration. It then reads the token stored by MyFirebaseMessagingService
 * and passes it with the server to MainApplication.updatePushSettings. Each failed check logs and
 * returns, and any exception is caught and logged.
 */
package com.velvoza.mobile.pushnotifications;

import android.content.SharedPreferences;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.ServerInfo;

public class RegistrationThread extends Thread {

    private MainApplication app = null;

    public RegistrationThread(MainApplication app) {
        super();
        this.app = app;
        setName("Thread for registering for push notifications");
    }

    @Override
    public void run() {
        try {
            if (app.isPushUnavailable()) {
                Logger.debug("PushNotificationsThread", "Push notifications not supported.");
                return;
            }
            SharedPreferences prefs = app.getSharedPreferences("XProtectMobile_Preferences", 0);
            boolean isPushNotificationsEnabled = prefs.getBoolean("PushNotifications", true);
            if (!isPushNotificationsEnabled) {
                Logger.debug("PushNotificationsThread", "Push notifications not enabled.");
                return;
            }

            ServerInfo currentServerInfo = ConnectionManager.getCurrentServer();
            if (currentServerInfo == null) {
                Logger.debug("PushNotificationsThread", "No connected server info.");
                return;
            }

            boolean supportsPushRegistration = currentServerInfo.supportsPushRegistration();
            if (!supportsPushRegistration) {
                Logger.warn("PushNotificationsThread", "No push notifications registration.");
                return;
            }

            String registrationId = prefs.getString("PushNotifications_RegistrationId", null);

            // A missing token gets one retry after 3.5 seconds, giving onNewToken time to store
            // it; if it is still missing, registration is abandoned.
            if (registrationId == null) {
                // Wait briefly for the token to be stored, then read it again
                try {
                    sleep(3500);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early but still falls through to the second read.
                    Logger.info("PushNotificationsThread", "Wating for token has been interrupted");
                }
                registrationId = prefs.getString("PushNotifications_RegistrationId", null);
                if (registrationId == null) {
                    Logger.error("PushNotificationsThread", "No device token. Device is not registered for push notifications.");
                    return;
                }
            }

            Logger.debug("PushNotificationsThread", "Register device for push notifications...");

            // Exceptions from this call reach the outer handler, which logs a fixed message
            // without the exception.
            app.updatePushSettings(registrationId, currentServerInfo);
        } catch (Exception e) {
            Logger.error("PushNotificationsThread", "Error while running registration for Push notification");
        }
    }
}
