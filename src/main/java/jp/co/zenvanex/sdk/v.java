package jp.co.zenvanex.sdk;

/**
 * Holds the launch callback that initialize set.
 */
final class v {
    private static l callback;

    private v() {
    }

    static void a(l launchCallback) {
        callback = launchCallback;
    }

    static l b() {
        return callback;
    }
}
