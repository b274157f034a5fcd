package jp.co.zenvanex.sdk;

import jp.zenvanex.omotenashi.push.NotificationType;

/**
 * A local notification's alarm action is a fixed prefix and its label.
 */
final class q {
    private q() {
    }

    static String a(String label) {
        return NotificationType.ACTION_LOCAL_PREFIX + label;
    }

    static String b(String action) {
        return action.startsWith(NotificationType.ACTION_LOCAL_PREFIX)
                ? action.substring(NotificationType.ACTION_LOCAL_PREFIX.length()) : action;
    }
}
