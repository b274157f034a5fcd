/*
 * Keeps SDK settings in Android SharedPreferences. The app viewer id and the request flag live in
 * a store named after the app package, while the notifications flag lives in a separate,
 * fixed-name store. The sandbox flag is held only in memory on each instance. Writes use apply, so
 * they return before the data reaches disk, and each read opens the store again.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.InvalidParameterException;

import jp.zenvanex.omotenashi.core.OmoteLog;

public class Preference {

    /**
     * Fixed store name for the notifications flag; changing it points reads at a different store,
     * so the flag falls back to its true default.
     */
    private static final String PREFERENCES_NAME_FELLO       = "com_unicon_ltd_konect_sdk_push";
    private static final String KEY_APP_VIEWER_ID            = "OMOTENASHI_APP_VIEWER_ID";
    private static final String KEY_REQUEST_ENABLED          = "OMOTENASHI_API_REQUEST_ENABLED";
    private static final String KEY_NOTIFICATIONS_ENABLED    = "notificationsEnabled"; // from fello sdk


    @NonNull
    private final Context mContext;
    /**
     * Not persisted, so it is false on every new instance until setSandbox is called.
     */
    private boolean mIsSandbox;

    Preference(@NonNull Context context) {
        mContext = context;
    }

    public void setAppViewerId(@Nullable String appViewerId) {
        // Both null and "" are logged and then thrown as InvalidParameterException; use
        // deleteAppViewerId to clear the value.
        if (appViewerId == null || appViewerId.isEmpty()) {
            OmoteLog.e("AppViewerId が null または空なので SharedPreference に書き込みません。");
            throw new InvalidParameterException("AppViewerId が null または空なので SharedPreference に書き込みません。");
        }

        OmoteLog.i("AppViewerId[%s] を SharedPreference に書き込みます。", appViewerId);
        getAppSharedPreferences()
                .edit()
                .putString(KEY_APP_VIEWER_ID, appViewerId)
                .apply();
    }

    public void deleteAppViewerId() {
        OmoteLog.i("AppViewerId を SharedPreference から削除します。");
        getAppSharedPreferences()
                .edit()
                .remove(KEY_APP_VIEWER_ID)
                .apply();
    }

    public void setRequestEnabled(boolean isEnabled) {
        getAppSharedPreferences()
                .edit()
                .putBoolean(KEY_REQUEST_ENABLED, isEnabled)
                .apply();

        OmoteLog.i("Omotenashi 通信の設定を %s に切り替えました。", isEnabled ? "ON" : "OFF");
    }

    @NonNull
    private SharedPreferences getAppSharedPreferences() {
        // The package name keys the store, and MODE_PRIVATE limits it to this app.
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    @NonNull
    private SharedPreferences getFelloSharedPreferences() {
        return mContext.getSharedPreferences(PREFERENCES_NAME_FELLO, Context.MODE_PRIVATE);
    }

    // ここから下はプロパティ

    @NonNull
    public String getAppViewerId() {
        String appViewerId = getAppSharedPreferences().getString(KEY_APP_VIEWER_ID, null);
        // A missing id comes back as "", so callers test isEmpty rather than null.
        return appViewerId == null ? "" : appViewerId;
    }

    public boolean isNotificationsEnabled() {
        // A missing key yields true, so notifications count as enabled until something writes
        // false; isRequestEnabled defaults the same way.
        return getFelloSharedPreferences().getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    public boolean isRequestEnabled() {
        return getAppSharedPreferences().getBoolean(KEY_REQUEST_ENABLED, true);
    }

    public boolean isSandbox() {
        return mIsSandbox;
    }

    public void setNotificationsEnabled(boolean isEnabled) {
        getFelloSharedPreferences()
                .edit()
                .putBoolean(KEY_NOTIFICATIONS_ENABLED, isEnabled)
                .apply();
    }

    public void setSandbox(boolean isSandbox) {
        mIsSandbox = isSandbox;
    }
}
