package jp.zenvanex.omotenashi.core;

import android.net.Uri;

import java.util.Map;

/**
 * One POST to the measurement server.
 */
interface ApiRequest {
    ApiRequestType getType();

    ApiRequestCallback getCallback();

    Uri getUri();

    Map<String, String> getHeaders(int requestTimeOutMs);

    byte[] getBody();

    /** True when what the request would send is already on the server. */
    boolean shouldSkip(ApiContext context);

    /** What the server holds after the request succeeded. */
    ApiContext updateContext(ApiContext.Editor editor);
}
