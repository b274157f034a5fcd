package jp.co.zenvanex.sdk;

import jp.zenvanex.omotenashi.push.NotificationType;

/**
 * The kind of notification that an action names; the mapping is NotificationType's.
 */
final class NotificationKind {
    enum Type {
        Remote, Local, None
    }

    private NotificationKind() {
    }

    static Type fromAction(String action) {
        return Type.valueOf(NotificationType.getNotificationTypeFromAction(action).name());
    }
}
