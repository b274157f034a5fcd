/*
 * Holds the title, text, image path, id and tap action of one notification and offers helpers that
 * each fill one part of a caller's Notification.Builder. createBuilder uses the channel-based
 * constructor on Android O and later. setDefaults acts only below O. Both style setters call
 * builder.setStyle, so whichever runs last wins. getManager and getNotificationId supply what is
 * needed to post the finished notification.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;

class NotifierUtility {
    /**
     * Channel id given to the O and later builder. A channel with this id must exist there, or the
     * notification is not shown.
     */
    static final String PRIMARY_CHANNEL = "default";
    private final Context mContext;
    private final String mTitle;
    private final String mText;
    private final String mImagePath;
    private final int mNotificationId;
    private PendingIntent mLaunchIntent;

    NotifierUtility(Context context, String title, String text, int notificationId, String imgPath,
                    Intent intent) {
        mContext = context;
        mTitle = title;
        mText = text;
        mImagePath = imgPath;
        mNotificationId = notificationId;

        // The notification id doubles as the PendingIntent request code, so each id gets its own
        // PendingIntent, and FLAG_CANCEL_CURRENT replaces an earlier one with the same id and
        // intent. From Android S a mutability flag is required, so FLAG_IMMUTABLE is added there.
        mLaunchIntent = PendingIntent.getActivity(context, notificationId, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_CANCEL_CURRENT);
    }

    Notification.Builder createBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Configure notification by channel
            return new Notification.Builder(mContext, PRIMARY_CHANNEL);
        } else {
            return new Notification.Builder(mContext);
        }
    }

    void setLargeIcon(ConfigModel configModel, Notification.Builder builder) {
        // decodeFile returns null when the file cannot be decoded, and in that case the configured
        // resource icon is used instead.
        final Bitmap bitMap = BitmapFactory.decodeFile(mImagePath);
        if (null != bitMap) {
            // The bitmap is scaled to the platform's large-icon width and height, with filtering
            // on.
            builder.setLargeIcon(Bitmap.createScaledBitmap(bitMap, mContext.getResources().
                            getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                    mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height), true));
        } else {
            final int largeIcon = configModel.getNotificationLargeIcon();
            builder.setLargeIcon(Icon.createWithResource(mContext, largeIcon));
        }
    }

    void setDefaults(ConfigModel configModel, Notification.Builder builder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // On O and later, sound, vibration and lights come from the channel, so this call is
            // skipped there.
            builder.setDefaults(configModel.getDefaultNotificationOptions());
        }
    }

    void setContentIntent(Notification.Builder builder) {
        if (null != mLaunchIntent) {
            builder.setContentIntent(mLaunchIntent);
        }
    }

    void setBigTextStyle(Notification.Builder builder) {
        final Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.bigText(mText);
        builder.setStyle(bigTextStyle);
    }

    void setBigPictureStyle(Notification.Builder builder, Bitmap bitMap) {
        if (null != bitMap) {
            final Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
            bigPictureStyle.bigPicture(bitMap);
            // The message text appears as the summary line under the expanded picture.
            bigPictureStyle.setSummaryText(getMessageText());
            builder.setStyle(bigPictureStyle);
        }
    }

    void setMessageTitle(ConfigModel configModel, Notification.Builder builder) {
        // A null or empty title falls back to the configured default title.
        if (TextUtils.isEmpty(mTitle)) {
            builder.setContentTitle(configModel.getNotificationTitle());
        } else {
            builder.setContentTitle(mTitle);
        }
    }


    NotificationManager getManager() {
        return mContext.getSystemService(NotificationManager.class);
    }

    String getMessageText() {
        return mText;
    }

    int getNotificationId() {
        return mNotificationId;
    }
}
