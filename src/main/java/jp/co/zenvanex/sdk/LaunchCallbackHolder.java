package jp.co.zenvanex.sdk;

/**
 * Holds the launch callback that initialize set.
 */
final class LaunchCallbackHolder {
    private static LaunchCallback callback;

    private LaunchCallbackHolder() {
    }

    static void set(LaunchCallback launchCallback) {
        callback = launchCallback;
    }

    static LaunchCallback get() {
        return callback;
    }
}
