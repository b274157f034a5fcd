package jp.co.zenvanex.sdk;

import org.json.JSONObject;

/**
 * Hands the SDK's launch callback on to the app's ICyPushNotificationsCallback.
 */
class s implements l {
    private final ICyPushNotificationsCallback callback;

    s(ICyPushNotificationsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(String id, String message, JSONObject extra) {
        if (callback != null) {
            callback.onLaunchFromNotification(id, message, extra);
        }
    }
}
