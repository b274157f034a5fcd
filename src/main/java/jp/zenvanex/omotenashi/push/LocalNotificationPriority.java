/*
 * Value wrapper for a local notification priority code, where 1 is high and 2 is normal. Equality
 * and hashCode use only the int code, so PRIORITY_FROM_VALUE(1) equals PRIORITY_HIGH even though
 * it is a distinct object.
 */
package jp.zenvanex.omotenashi.push;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LocalNotificationPriority {
    public static final int PRIORITY_VALUE_HIGH = 1;
    public static final int PRIORITY_VALUE_NORMAL = 2;
    public static final LocalNotificationPriority PRIORITY_HIGH = new LocalNotificationPriority(PRIORITY_VALUE_HIGH);
    public static final LocalNotificationPriority PRIORITY_NORMAL = new LocalNotificationPriority(PRIORITY_VALUE_NORMAL);

    @Retention(RetentionPolicy.SOURCE)
    public @interface Priority {
    }

    private final int mPriority;

    private LocalNotificationPriority(@Priority int priority) {
        mPriority = priority;
    }

    public static LocalNotificationPriority PRIORITY_FROM_VALUE(@Priority int priority) {
        return new LocalNotificationPriority(priority);
    }

    @Priority
    public int getPriorityValue() {
        return mPriority;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        if(o == null || getClass() != o.getClass()) return false;

        LocalNotificationPriority priority = (LocalNotificationPriority) o;

        if(this == priority) return true;

        // The static type LocalNotificationPriority selects the typed overload, so this does not
        // recurse into equals(Object).
        return equals(priority);
    }

    public boolean equals(LocalNotificationPriority priority) {
        if(priority == null) return false;
        return getPriorityValue() == priority.getPriorityValue();
    }

    @Override
    public int hashCode() {
        return mPriority;
    }
}
