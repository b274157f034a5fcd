/*
 * Stores, reads and removes a non-empty user agent string in the app's private preferences file,
 * which is named after the package. The key switches with the default config's debug mode, so
 * debug and release values are kept apart.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class UserAgentPreference {

  private UserAgentPreference() {}

  /**
   * Null or empty input is only logged as an error, and the stored value is left as it was.
   */
  public static void set(@Nullable final String userAgent) {
    if (userAgent != null && !userAgent.isEmpty()) {
      OmoteLog.i("UserAgent[%s] を SharedPreference に書き込みます。", userAgent);
      getSharedPreference().edit().putString(getKey(), userAgent).apply();
    } else {
      OmoteLog.e("UserAgent が null または空なので SharedPreference に書き込みません。");
    }
  }

  @NonNull
  public static String safeGet() {
    // Returns an empty string when nothing is stored under the current key.
    return getSharedPreference().getString(getKey(), "");
  }

  public static void delete() {
    OmoteLog.i("UserAgent を SharedPreference から削除します。");
    getSharedPreference().edit().remove(getKey()).apply();
  }

  @NonNull
  private static String getKey() {
    final boolean isDebug = ConfigManager.getDefaultConfig().isDebugMode();
    return isDebug ? "OMOTENASHI_USERAGENT_DEV" : "OMOTENASHI_USERAGENT";
  }

  @NonNull
  private static SharedPreferences getSharedPreference() {
    final Context context = Component.getInstance().getContext();
    return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
  }
}
