/*
 * A V1 request to v1/Unregister whose body names the app viewer id passed in, which also goes in
 * the headers.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Asks the server to forget this install's app viewer id.
 */
class UnregisterApiRequest extends V1ApiRequest {
    UnregisterApiRequest(Context context, Config config, boolean isSandbox, Date eventDate, String appViewerId,
                         String uniqueId, String persistentId, ApiRequestCallback callback,
                         PlatformInfoProvider platformInfoProvider) {
        super(ApiRequestType.UNREGISTER, "v1/Unregister", context, config, isSandbox, eventDate, appViewerId,
                uniqueId, persistentId, callback, platformInfoProvider);
    }

    @Override
    JSONObject createBody() throws JSONException {
        // A null id leaves the key out, so the body then holds only is_sandbox.
        return new JSONObject().put("app_viewer_id", appViewerId);
    }
}
