/*
 * A V1 request posted to v1/Session whose body carries the session name, value and notification
 * status, plus the is_sandbox flag that V1ApiRequest.getBody adds.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A session of the app, with whether notifications are allowed.
 */
class SessionApiRequest extends V1ApiRequest {
    private final String sessionName;
    private final String sessionValue;
    private final NotificationStatus notificationStatus;

    SessionApiRequest(Context context, Config config, boolean isSandbox, Date eventDate, String sessionName,
                      String sessionValue, String uniqueId, String persistentId, NotificationStatus notificationStatus,
                      ApiRequestCallback callback, PlatformInfoProvider platformInfoProvider) {
        // The app viewer id is read from ApiClient when the request is built, so before a
        // conversion has answered it is null and createV1Headers omits that header.
        super(ApiRequestType.SESSION, "v1/Session", context, config, isSandbox, eventDate,
                ApiClient.getInstance().getAppViewerId(), uniqueId, persistentId, callback, platformInfoProvider);
        this.sessionName = sessionName;
        this.sessionValue = sessionValue;
        this.notificationStatus = notificationStatus;
    }

    @Override
    JSONObject createBody() throws JSONException {
        // A null name or value drops that key from the body.
        return new JSONObject()
                .put("session_name", sessionName)
                .put("session_value", sessionValue)
                .put("notification_status", notificationStatus.getRawValue());
    }
}
