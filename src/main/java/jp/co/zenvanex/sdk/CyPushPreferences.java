/*
 * Every instance opens the same private SharedPreferences file, so all instances in one app see
 * the same values. Writes use apply, which updates memory at once and writes to disk in the
 * background. Unset strings read as null; connection and notifications default to on and the
 * dialog to off.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's preferences.
 */
class CyPushPreferences {
    private static final String NAME = "jp.co.zenvanex.sdk";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_LOCAL_ENVELOPE = "local_notification_envelope";
    private static final String KEY_CONNECTION_ENABLED = "connection_enabled";
    private static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String KEY_DIALOG_ENABLED = "notification_dialog_enabled";
    private final SharedPreferences preferences;

    CyPushPreferences(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** Keeps the registration id; null clears it. */
    void setRegistrationId(String registrationId) {
        preferences.edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }

    String getRegistrationId() {
        return preferences.getString(KEY_REGISTRATION_ID, null);
    }

    /** This install's device id, made once. */
    String getDeviceId() {
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            // The first call makes a random UUID and stores it; later calls return that same one
            // until the app's data is cleared.
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /** The envelope of the last scheduled local notification. */
    void setLocalNotificationEnvelope(String envelope) {
        // Each call replaces the stored envelope, so only the latest one is kept.
        preferences.edit().putString(KEY_LOCAL_ENVELOPE, envelope).apply();
    }

    String getLocalNotificationEnvelope() {
        return preferences.getString(KEY_LOCAL_ENVELOPE, null);
    }

    void setConnectionEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_CONNECTION_ENABLED, enabled).apply();
    }

    boolean isConnectionEnabled() {
        return preferences.getBoolean(KEY_CONNECTION_ENABLED, true);
    }

    void setNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    boolean isNotificationsEnabled() {
        return preferences.getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    void setNotificationDialogEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_DIALOG_ENABLED, enabled).apply();
    }

    boolean isNotificationDialogEnabled() {
        // With the default of false, CyPushNotificationsService posts notifications instead of the
        // dialog until this is turned on.
        return preferences.getBoolean(KEY_DIALOG_ENABLED, false);
    }
}
