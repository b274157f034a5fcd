package jp.co.zenvanex.sdk;

import android.util.Log;

/**
 * Logs the errors that the SDK catches.
 */
final class CyPushLog {
    private CyPushLog() {
    }

    static void error(Throwable e) {
        Log.e("CyPush", "Push Notification: " + e, e);
    }
}
