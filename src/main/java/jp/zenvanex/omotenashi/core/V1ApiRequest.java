/*
 * A base for requests that share the v1 header set, a fixed relative path and a JSON body, so each
 * subclass supplies only createBody. It stores every value the headers need and rebuilds the URI,
 * headers and body on demand when ApiClient posts. By default it never skips, and after success it
 * returns the stored context unchanged.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * A request whose headers are the v1 headers and whose body is a JSON object, posted to one path.
 */
abstract class V1ApiRequest implements ApiRequest {
    private final ApiRequestType type;
    private final String relativePath;
    private final Context context;
    private final Config config;
    private final boolean isSandbox;
    private final Date eventDate;
    /**
     * Package-visible so subclasses such as UnregisterApiRequest can put it in the body.
     */
    final String appViewerId;
    private final String uniqueId;
    private final String persistentId;
    private final ApiRequestCallback callback;
    private final PlatformInfoProvider platformInfoProvider;

    V1ApiRequest(ApiRequestType type, String relativePath, Context context, Config config, boolean isSandbox,
                 Date eventDate, String appViewerId, String uniqueId, String persistentId,
                 ApiRequestCallback callback, PlatformInfoProvider platformInfoProvider) {
        this.type = type;
        this.relativePath = relativePath;
        this.context = context;
        this.config = config;
        this.isSandbox = isSandbox;
        this.eventDate = eventDate;
        this.appViewerId = appViewerId;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.callback = callback;
        this.platformInfoProvider = platformInfoProvider;
    }

    /** The body's fields. */
    abstract JSONObject createBody() throws JSONException;

    @Override
    public ApiRequestType getType() {
        return type;
    }

    @Override
    public ApiRequestCallback getCallback() {
        return callback;
    }

    @Override
    public Uri getUri() {
        // With no extra path elements, the URI is the server URL plus the relative path; any
        // exception from Config.getServerUrl surfaces here.
        return ApiRequestHelper.getUri(config.getServerUrl(), relativePath, Collections.<String, String>emptyMap());
    }

    @Override
    public Map<String, String> getHeaders(int requestTimeOutMs) {
        return ApiRequestHelper.createV1Headers(context, config, isSandbox, eventDate, appViewerId, uniqueId,
                persistentId, requestTimeOutMs, platformInfoProvider);
    }

    @Override
    public byte[] getBody() {
        try {
            // is_sandbox is added after the subclass's fields and overwrites a key of that name.
            return ApiRequestHelper.toBody(createBody().put("is_sandbox", isSandbox));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean shouldSkip(ApiContext context) {
        return false;
    }

    @Override
    public ApiContext updateContext(ApiContext.Editor editor) {
        // Builds the editor unchanged, so the stored token and country are saved back as they
        // were.
        return editor.build();
    }
}
