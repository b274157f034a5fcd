package jp.co.zenvanex.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The command that registers this device's token with the push server.
 */
class x {
    private final String registrationId;
    private final String deviceId;

    x(String registrationId, String deviceId) {
        this.registrationId = registrationId;
        this.deviceId = deviceId;
    }

    String a() throws JSONException {
        return new JSONObject()
                .put("registration_id", registrationId)
                .put("device_id", deviceId)
                .put("platform", "android")
                .toString();
    }
}
