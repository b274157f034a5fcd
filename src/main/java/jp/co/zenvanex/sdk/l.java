package jp.co.zenvanex.sdk;

import org.json.JSONObject;

/**
 * The SDK's own launch callback: the app was opened from a remote notification.
 */
interface l {
    void a(String id, String message, JSONObject extra);
}
