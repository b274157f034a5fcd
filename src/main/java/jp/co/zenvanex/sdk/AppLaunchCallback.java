/*
 * Adapts the app's ICyPushNotificationsCallback to the SDK's LaunchCallback and passes id, message
 * and extra through unchanged; with a null app callback, each launch is a no-op.
 */
package jp.co.zenvanex.sdk;

import org.json.JSONObject;

/**
 * Hands the SDK's launch callback on to the app's ICyPushNotificationsCallback.
 */
class AppLaunchCallback implements LaunchCallback {
    private final ICyPushNotificationsCallback callback;

    AppLaunchCallback(ICyPushNotificationsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLaunchFromNotification(String id, String message, JSONObject extra) {
        if (callback != null) {
            callback.onLaunchFromNotification(id, message, extra);
        }
    }
}
