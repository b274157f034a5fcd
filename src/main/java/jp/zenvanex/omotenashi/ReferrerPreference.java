/*
 * Stores the install referrer in the app's private SharedPreferences file, which is named after
 * the package, under a key that differs between debug and release configuration. set skips null or
 * empty values, safeGet returns an empty string when nothing is stored, and delete removes the
 * entry. All writes use apply, so they reach disk asynchronously.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * ストア URL (referrer) を SharedPreference に格納するクラス。
 */
public final class ReferrerPreference {
    private ReferrerPreference() {
        // no instance.
    }

    /**
     * referrer を SharedPreference に保存します。
     *
     * @param referrer リファラ。
     */
    public static void set(@Nullable String referrer) {
        if (referrer == null || referrer.isEmpty()) {
            OmoteLog.e("Referrer が null または空なので SharedPreference に書き込みません。");
            return;
        }
        OmoteLog.i("Referrer[%s] を SharedPreference に書き込みます。", referrer);
        getSharedPreference().edit().putString(getKey(), referrer).apply();
    }

    /**
     * SharedPreference に保存されているリファラを安全に取得します。
     *
     * @return リファラ。
     */
    @NonNull
    public static String safeGet() {
        return getSharedPreference().getString(getKey(), "");
    }

    /**
     * SharedPreference に保存されているリファラを削除します。
     */
    public static void delete() {
        OmoteLog.i("Referrer を SharedPreference から削除します。");
        getSharedPreference().edit().remove(getKey()).apply();
    }

    /**
     * キーを返します。
     * (開発ビルドとリリースビルドで分けて返します)
     *
     * @return キー。
     */
    @NonNull
    private static String getKey() {
        boolean isDebug = ConfigManager.getDefaultConfig().isDebugMode();
        // Because the key follows the current debug setting, a referrer saved in one mode is not
        // visible after switching to the other.
        return isDebug ? "OMOTENASHI_REFERRER_DEV" : "OMOTENASHI_REFERRER";
    }

    @NonNull
    private static SharedPreferences getSharedPreference() {
        Context context = Component.getInstance().getContext();
        // Requires Component to hold a Context before any method here is called.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

}
