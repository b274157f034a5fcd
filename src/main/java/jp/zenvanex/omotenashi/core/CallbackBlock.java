package jp.zenvanex.omotenashi.core;

/**
 * Set by the app through Omotenashi.setCallbackBlock: hears the result of every request.
 */
public interface CallbackBlock {
    void onRequestResult(RequestResponse response);
}
