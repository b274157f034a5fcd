package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This class is for managing the SharedPreferences
 * (which contains OmotenashiID and other omo-related preferences).
 */
@SuppressWarnings({"UnusedDeclaration", "SpellCheckingInspection", "WeakerAccess"})
public class Preference {

    // The UUID lives in the "omo" file and the request flag in a file named after the package.
    // Clearing one leaves the other intact.
    private static final String APP_PERSISTENT_NAME = "omo";
    @SuppressWarnings({"FieldCanBeLocal", "SpellCheckingInspection"})
    private static final String KEY_UUID = "OMOTENASHI_UUID";
    private static final String KEY_APP_VIEWER_ID = "OMOTENASHI_APP_VIEWER_ID";
    private static final String KEY_REQUEST_ENABLED = "OMOTENASHI_API_REQUEST_ENABLED";
    private final Context mContext;
    // Held in memory only; it is false for every new Preference.
    private boolean mIsSandbox;

    /**
     * constructor
     *
     * @param context context
     */
    Preference(Context context) {
        mContext = context;
    }

    /**
     * Getter of Sandbox Mode flag
     *
     * @return Value for Sandbox Mode
     */
    public boolean isSandbox() {
        return mIsSandbox;
    }

    /**
     * Setter of Sandbox Mode flag
     * <p>
     * <b>NOTE:</b> Only updates the internal value used inside the SDK runtime.
     *
     * @param isSandbox isSandbox
     */
    public void setSandbox(boolean isSandbox) {
        mIsSandbox = isSandbox;
    }

    /**
     * Method to get the unique ID in the omotenashi ecosystem.
     * A random UUID is generated and stored on first use.
     *
     * @return uuid
     */
    public String getOmotenashiId() {
        // Created once and reused afterwards. apply() writes to disk asynchronously, but later
        // reads in the same process already see the stored value.
        String uuid = getPersistentSharedPreferences().getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            getPersistentSharedPreferences().edit().putString(KEY_UUID, uuid).apply();
        }

        return uuid;
    }

    public boolean isRequestEnabled() {
        // Defaults to true when the flag has never been set.
        return getAppSharedPreferences().getBoolean(KEY_REQUEST_ENABLED, true);
    }

    public void setRequestEnabled(boolean enabled) {
        // Persisted, unlike the sandbox flag, so the setting survives restarts.
        getAppSharedPreferences().edit().putBoolean(KEY_REQUEST_ENABLED, enabled).apply();

        OmoteLog.i("Omotenashi 通信の設定を %s に切り替えました。", (enabled ? "ON" : "OFF"));
    }

    private SharedPreferences getAppSharedPreferences() {
        // Use the package name as the preference name.
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    private SharedPreferences getPersistentSharedPreferences() {
        return mContext.getSharedPreferences(APP_PERSISTENT_NAME, Context.MODE_PRIVATE);
    }
}
