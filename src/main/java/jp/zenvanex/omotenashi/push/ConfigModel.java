/*
 * Loads the cypush_config XML resource into a key-value map once per instance and answers the
 * notification settings from it; the icons and default options are fixed rather than read from it.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.content.Context;

import java.util.Map;

import jp.co.zenvanex.omotenashi.resources.R;
import jp.co.zenvanex.sdk.ConfigReader;

/**
 * The push settings of res/xml/cypush_config.xml.
 */
public class ConfigModel {
    private final Map<String, String> mConfig;

    public ConfigModel(Context context) {
        mConfig = ConfigReader.read(context, PushInternal.getIdentifier(context, "cypush_config", "xml"));
    }

    public String getLaunchActivityName() {
        // A missing key turns into the text "null", giving "null.null" when neither key is set.
        return mConfig.get("NotificationLaunchActivityPackage") + "." + mConfig.get("NotificationLaunchActivityName");
    }

    String getNotificationTitle() {
        return mConfig.get("NotificationTitle");
    }

    int getNotificationIcon() {
        return R.drawable.push_icon;
    }

    int getNotificationLargeIcon() {
        return R.drawable.push_icon;
    }

    int getDefaultNotificationOptions() {
        return Notification.DEFAULT_ALL;
    }
}
