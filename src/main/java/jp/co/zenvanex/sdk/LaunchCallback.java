package jp.co.zenvanex.sdk;

import org.json.JSONObject;

/**
 * The SDK's own launch callback: the app was opened from a remote notification.
 */
interface LaunchCallback {
    void onLaunchFromNotification(String id, String message, JSONObject extra);
}
