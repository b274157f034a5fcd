package jp.zenvanex.omotenashi.core;

import android.content.Context;

/**
 * Interface to get platform information used by this SDK.
 */
public interface PlatformInfoProvider {
    /**
     * Get the version of the Firebase Messaging SDK in use.
     *
     * @param context context
     * @return FCM version
     */
    String getFcmVersion(Context context);
}
