package jp.co.zenvanex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's preferences.
 */
class ac {
    private static final String NAME = "jp.co.zenvanex.sdk";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_LOCAL_ENVELOPE = "local_notification_envelope";
    private static final String KEY_CONNECTION_ENABLED = "connection_enabled";
    private static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String KEY_DIALOG_ENABLED = "notification_dialog_enabled";
    private final SharedPreferences preferences;

    ac(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** Keeps the registration id; null clears it. */
    void a(String registrationId) {
        preferences.edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }

    String a() {
        return preferences.getString(KEY_REGISTRATION_ID, null);
    }

    /** This install's device id, made once. */
    String c() {
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /** The envelope of the last scheduled local notification. */
    void b(String envelope) {
        preferences.edit().putString(KEY_LOCAL_ENVELOPE, envelope).apply();
    }

    String d() {
        return preferences.getString(KEY_LOCAL_ENVELOPE, null);
    }

    void c(boolean enabled) {
        preferences.edit().putBoolean(KEY_CONNECTION_ENABLED, enabled).apply();
    }

    boolean f() {
        return preferences.getBoolean(KEY_CONNECTION_ENABLED, true);
    }

    void d(boolean enabled) {
        preferences.edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    boolean g() {
        return preferences.getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    void e(boolean enabled) {
        preferences.edit().putBoolean(KEY_DIALOG_ENABLED, enabled).apply();
    }

    boolean h() {
        return preferences.getBoolean(KEY_DIALOG_ENABLED, false);
    }
}
