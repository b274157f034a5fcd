/*
 * Sets the core's context if needed, parses the envelope extra, posts a notification when
 * notifications are on, then cancels the pending entry for the alarm's action. A missing or
 * malformed envelope throws before the cancel, so that entry stays and the error is only logged.
 * Throwable is caught, so nothing escapes onReceive.
 */
package jp.co.zenvanex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import jp.zenvanex.omotenashi.push.AppLaunchIntentFactory;
import jp.zenvanex.omotenashi.push.PushInternal;

/**
 * The alarm of a scheduled local notification: shows it, then forgets the alarm.
 */
public class CyPushLocalNotificationsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The alarm may start the process anew, before the app has initialized the SDK.
            if (CyPushCore.getInstance().getContext() == null) {
                CyPushCore.getInstance().setContext(context);
            }
            String envelopStr = intent.getStringExtra("envelop");
            JSONObject envelop = new JSONObject(envelopStr);
            if (CyPushCore.getInstance().isNotificationsEnabled()) {
                Bundle extras = new Bundle();
                extras.putString("action", intent.getAction());
                extras.putString("envelop", envelopStr);
                // The title is null; the message and notification id come from the envelope, and
                // optString and optInt fall back to defaults when a key is missing.
                PushInternal.notify(context, null, envelop.optString("message"), envelop.optInt("notification_id"),
                        AppLaunchIntentFactory.getIntentFromBundleExtra(context, extras));
            }
            CyPushAPI.cancelPendingLocalNotification(intent.getAction());
        } catch (Throwable e) {
            CyPushLog.error(e);
        }
    }
}
