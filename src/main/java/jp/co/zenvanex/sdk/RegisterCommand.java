/*
 * Carries the two ids and renders them as the JSON body that CommandSender posts, with platform
 * fixed to android.
 */
package jp.co.zenvanex.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The command that registers this device's token with the push server.
 */
class RegisterCommand {
    private final String registrationId;
    private final String deviceId;

    RegisterCommand(String registrationId, String deviceId) {
        this.registrationId = registrationId;
        this.deviceId = deviceId;
    }

    /**
     * org.json's put removes a key whose value is null, so a null id leaves its field out of the
     * body.
     */
    String toJson() throws JSONException {
        return new JSONObject()
                .put("registration_id", registrationId)
                .put("device_id", deviceId)
                .put("platform", "android")
                .toString();
    }
}
