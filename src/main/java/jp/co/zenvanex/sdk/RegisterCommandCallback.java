package jp.co.zenvanex.sdk;

import android.util.Log;

/**
 * Hears how a registration command ended.
 */
class RegisterCommandCallback {
    void onCompleted(boolean succeeded, String response) {
        Log.i("CyPush", "Push Notification: registration " + (succeeded ? "succeeded" : "failed") + ": " + response);
    }
}
