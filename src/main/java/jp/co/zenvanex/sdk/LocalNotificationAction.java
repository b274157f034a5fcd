package jp.co.zenvanex.sdk;

import jp.zenvanex.omotenashi.push.NotificationType;

/**
 * A local notification's alarm action is a fixed prefix and its label.
 */
final class LocalNotificationAction {
    private LocalNotificationAction() {
    }

    static String fromLabel(String label) {
        return NotificationType.ACTION_LOCAL_PREFIX + label;
    }

    static String toLabel(String action) {
        return action.startsWith(NotificationType.ACTION_LOCAL_PREFIX)
                ? action.substring(NotificationType.ACTION_LOCAL_PREFIX.length()) : action;
    }
}
