package jp.co.zenvanex.sdk;

import org.json.JSONObject;

/**
 * Handed in by the app through CyPushAPI.initialize: the app was opened from a remote notification.
 */
public interface ICyPushNotificationsCallback {
    void onLaunchFromNotification(String id, String message, JSONObject extra);
}
