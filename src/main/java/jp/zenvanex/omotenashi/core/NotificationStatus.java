package jp.zenvanex.omotenashi.core;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Enum class made up of a set of states indicating whether notifications are allowed.
 */
public enum NotificationStatus {
    /**
     * Unknown (-2)
     */
    UNKNOWN(-2),

    /**
     * Not allowed (0)
     */
    DENIED(0),

    /**
     * Allowed (8)
     */
    AUTHORIZED(8);

    /**
     * The raw value returned by getRawValue: -2, 0 or 8.
     */
    private final int value;

    NotificationStatus(int value) {
        this.value = value;
    }

    /**
     * Get the current notification status.
     *
     * @param context Context
     * @return Notification Status
     */
    public static NotificationStatus getCurrentStatus(Context context) {
        // Returns only AUTHORIZED or DENIED. UNKNOWN is never produced by this method.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        boolean isEnabled = manager.areNotificationsEnabled();
        if (isEnabled) {
            OmoteLog.d("Notification Authorized");
            return AUTHORIZED;
        }
        OmoteLog.d("Notification Denied");
        return DENIED;
    }

    /**
     * Value held by enum class
     *
     * @return raw value
     */
    public int getRawValue() {
        return this.value;
    }
}
