/*
 * onStartCommand parses the envelope and copies the action, id, message and, when present, extra
 * into a bundle for the launch intent. It then shows the notification unless notifications are
 * turned off. The receive callback, if set, is called whether or not anything was shown. Any
 * failure is logged, and the service still stops itself for this start.
 */
package jp.co.zenvanex.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import jp.zenvanex.omotenashi.push.AppLaunchIntentFactory;
import jp.zenvanex.omotenashi.push.PushInternal;

/**
 * Shows a remote notification whose payload ("envelop": id, title, message, extra) processNotifications
 * handed on: as a notification, or as the dialog while the app is in front and the dialog is on.
 */
public class CyPushNotificationsService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            JSONObject envelop = new JSONObject(intent.getStringExtra("envelop"));
            String id = envelop.optString("id");
            String title = envelop.optString("title");
            String message = envelop.optString("message");
            // optJSONObject gives null when extra is missing or not an object; the bundle then has
            // no extra and the callback gets null.
            JSONObject extra = envelop.optJSONObject("extra");

            Bundle extras = new Bundle();
            extras.putString("action", intent.getAction());
            extras.putString("id", id);
            extras.putString("message", message);
            if (extra != null) {
                extras.putString("extra", extra.toString());
            }
            if (CyPushCore.getInstance().isNotificationsEnabled()) {
                if (CyPushCore.getInstance().isNotificationDialogEnabled() && PushInternal.isAppForeground(this)) {
                    PushInternal.showDialog(this, title, message, extras);
                } else {
                    // With the id's hash as the notification id, a later envelope with the same id
                    // replaces the earlier one's notification.
                    PushInternal.notify(this, title, message, id.hashCode(),
                            AppLaunchIntentFactory.getIntentFromBundleExtra(this, extras));
                }
            }
            IReceiveNotificationsCallback callback = CyPushCore.getInstance().getReceiveNotificationsCallback();
            if (callback != null) {
                callback.onReceiveNotification(id, message, extra);
            }
        } catch (Throwable e) {
            CyPushLog.error(e);
        }
        stopSelf(startId);
        // stopSelf(startId) stops only if no newer start has arrived; START_NOT_STICKY keeps a
        // killed service from being restarted for this intent.
        return START_NOT_STICKY;
    }
}
