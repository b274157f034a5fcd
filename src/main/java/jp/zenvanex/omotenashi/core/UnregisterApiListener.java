package jp.zenvanex.omotenashi.core;

/**
 * Handed in by the app with unregister: whether this install was unregistered.
 */
public interface UnregisterApiListener {
    void onUnregistered(boolean isSuccess);
}
