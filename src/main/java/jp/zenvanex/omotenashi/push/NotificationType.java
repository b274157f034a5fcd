/*
 * Sorts a launch intent's action into remote, local or neither.
 */
package jp.zenvanex.omotenashi.push;

/**
 * The kind of notification that a launch intent's action names.
 */
public final class NotificationType {
    public static final String ACTION_REMOTE = "jp.co.zenvanex.sdk.launch_from_remote_notification";
    public static final String ACTION_LOCAL_PREFIX = "jp.co.zenvanex.sdk.local_notification.";

    public enum Type {
        Remote, Local, None
    }

    private NotificationType() {
    }

    public static Type getNotificationTypeFromAction(String action) {
        if (ACTION_REMOTE.equals(action)) {
            return Type.Remote;
        }
        // Any action that starts with the local prefix counts, whatever follows; a null action
        // falls through to None.
        if (action != null && action.startsWith(ACTION_LOCAL_PREFIX)) {
            return Type.Local;
        }
        return Type.None;
    }
}
