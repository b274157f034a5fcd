package jp.co.zenvanex.sdk;

import org.json.JSONObject;

/**
 * Handed in by the app through CyPushAPI.setReceiveNotificationsCallback: a remote notification
 * arrived.
 */
public interface IReceiveNotificationsCallback {
    void onReceiveNotification(String id, String message, JSONObject extra);
}
