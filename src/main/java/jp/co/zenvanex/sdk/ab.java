package jp.co.zenvanex.sdk;

import android.util.Log;

/**
 * Logs the errors that the SDK catches.
 */
final class ab {
    private ab() {
    }

    static void a(Throwable e) {
        Log.e("CyPush", "Push Notification: " + e, e);
    }
}
