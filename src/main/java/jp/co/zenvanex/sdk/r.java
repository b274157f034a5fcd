package jp.co.zenvanex.sdk;

import jp.zenvanex.omotenashi.push.NotificationType;

/**
 * The kind of notification that an action names; the mapping is NotificationType's.
 */
final class r {
    enum a {
        Remote, Local, None
    }

    private r() {
    }

    static a a(String action) {
        return a.valueOf(NotificationType.getNotificationTypeFromAction(action).name());
    }
}
