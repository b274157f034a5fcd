package jp.zenvanex.omotenashi.core;

import android.content.Context;

/**
 * A request that waits for the conversion, which gives it its app viewer id.
 */
interface ApiPendingRequest {
    ApiRequest createRequest(Context context, String appViewerId);
}
