package jp.co.zenvanex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The push service's broadcast (com.google.android.c2dm.intent.RECEIVE): hands the message to
 * processNotifications.
 */
public class CyPushNotificationsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A push may start the process anew, before the app has initialized the SDK.
        if (CyPushCore.getInstance().getContext() == null) {
            CyPushCore.getInstance().setContext(context);
        }
        CyPushAPI.processNotifications(context, intent);
    }
}
