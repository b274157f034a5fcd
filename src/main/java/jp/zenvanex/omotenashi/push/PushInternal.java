/*
 * Entry points that the push code of another package calls into: resource lookup, the foreground
 * check, channel creation, posting a notification and showing a notification dialog. notify builds
 * the notification through NotifierUtility, with ConfigModel supplying the icon, title and
 * defaults. showDialog packs the title, text, icon and launch extras into a bundle for
 * PushNotificationDialogActivity.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * What the push SDK (jp.co.zenvanex.sdk) uses of this package.
 */
public final class PushInternal {
    private PushInternal() {
    }

    public static int getIdentifier(Context context, String name, String type) {
        // Returns 0 when no resource of that name and type exists in the app's package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static boolean isAppForeground(Context context) {
        return AppForegroundDetector.isAppForeground(context);
    }

    public static void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26; below that the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is named after the configured notification title, and creating the same
            // channel again updates its name instead of failing.
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    NotifierUtility.PRIMARY_CHANNEL, new ConfigModel(context).getNotificationTitle(),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** Posts a notification whose tap starts the given intent. */
    public static void notify(Context context, String title, String text, int notificationId, Intent intent) {
        final ConfigModel configModel = new ConfigModel(context);
        final NotifierUtility notifier = new NotifierUtility(context, title, text, notificationId, null, intent);
        final Notification.Builder builder = notifier.createBuilder();
        builder.setSmallIcon(configModel.getNotificationIcon());
        builder.setContentText(notifier.getMessageText());
        // Tapping the notification also dismisses it.
        builder.setAutoCancel(true);
        notifier.setMessageTitle(configModel, builder);
        notifier.setLargeIcon(configModel, builder);
        notifier.setDefaults(configModel, builder);
        notifier.setBigTextStyle(builder);
        notifier.setContentIntent(builder);
        // Posting again with the same notification id replaces the earlier notification that had
        // it.
        notifier.getManager().notify(notifier.getNotificationId(), builder.build());
    }

    /** Shows the notification dialog; its positive button starts the game with launchExtras. */
    public static void showDialog(Context context, String title, String text, Bundle launchExtras) {
        final Bundle dialog = new Bundle();
        // The dialog shows ConfigModel's large icon.
        dialog.putInt(PushNotificationDialogFragment.BUNDLE_KEY_ICON_ID, new ConfigModel(context).getNotificationLargeIcon());
        dialog.putString(PushNotificationDialogFragment.BUNDLE_KEY_TITLE, title);
        dialog.putString(PushNotificationDialogFragment.BUNDLE_KEY_MESSAGE, text);
        dialog.putBundle(PushNotificationDialogFragment.BUNDLE_KEY_LAUNCH_EXTRA_BUNDLE, launchExtras);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as a
        // receiver or service.
        context.startActivity(new Intent(context, PushNotificationDialogActivity.class)
                .putExtra(PushNotificationDialogActivity.INTENT_EXTRA_DIALOG_BUNDLE, dialog)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
