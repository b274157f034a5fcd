package jp.zenvanex.omotenashi.core;

/**
 * Called on the main thread with the server's answer to a request.
 */
interface ApiRequestCallback {
    void onRequestResult(ApiResponse response);
}
