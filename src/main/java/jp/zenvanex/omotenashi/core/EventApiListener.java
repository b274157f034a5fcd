package jp.zenvanex.omotenashi.core;

/**
 * Handed in by the app with an event: whether the server took it.
 */
public interface EventApiListener {
    void onRequestResult(boolean isSuccess);
}
