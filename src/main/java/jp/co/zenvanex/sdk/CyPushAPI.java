/*
 * Static entry points for push and local notifications, most of them delegating to the CyPushCore
 * singleton. initialize must run first: it stores the context that the connection checks and the
 * local-notification methods read, installs the app's launch callback, and registers a receiver
 * for configuration changes. A tapped remote notification flows from AppLauncherActivity's stored
 * intent, or from the intent passed to processIntent, into handleLaunchIntent, which calls the
 * launch callback. Local notifications are AlarmManager broadcasts to
 * CyPushLocalNotificationsReceiver, identified by an action derived from the label. Their labels
 * are tracked in CyPushCore's label set so they can be cancelled together.
 */
package jp.co.zenvanex.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CyPushAPI {
    private static Intent launchIntent = null;
    /**
     * Set by the receiver from initialize when ACTION_CONFIGURATION_CHANGED arrives. processIntent
     * clears it and checks it 100 ms later.
     */
    static boolean configurationChanged = false;
    static BroadcastReceiver configurationReceiver = null;

    public static void initialize(Context context, ICyPushNotificationsCallback callback) {
        try {
            LaunchCallbackHolder.set(new AppLaunchCallback(callback));

            Log.i("CyPush", String.format("Notification SDK Version: %s", getSdkVersionName()));
            // The context must be set before isConnectionEnabled, which reads preferences through
            // it.
            CyPushCore.getInstance().setContext(context);

            if (!isConnectionEnabled()) {
                Log.i("CyPush", "Push Notification: Connection is disabled.");
                return;
            } else {
                // The receiver is registered only when the connection is enabled. Without it,
                // configurationChanged stays false and processIntent always handles the intent
                // after the delay.
                configurationReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                            configurationChanged = true;
                        }
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
                context.registerReceiver(configurationReceiver, filter);
            }
        } catch (Throwable e) {
            CyPushLog.error(e);
        }
    }

    protected static void setLaunchIntent(Intent intent) {
        launchIntent = intent;
    }

    public static void onRegistered(Context context, String registrationId) {
        if (!isConnectionEnabled()) {
            Log.i("CyPush", "Push Notification: Connection is disabled.");
            return;
        }

        // Returns silently until CyPushCore.initialized is set. The connection check comes first,
        // so a disabled connection is logged even then.
        if (!CyPushCore.initialized.get()) {
            return;
        }

        try {
            // The new registration id is saved before sending, and the command pairs it with the
            // stored device id.
            CyPushPreferences prefs = new CyPushPreferences(context);
            prefs.setRegistrationId(registrationId);
            RegisterCommand command =
                    new RegisterCommand(registrationId, prefs.getDeviceId());

            RegisterCommandCallback callback = new RegisterCommandCallback();

            CyPushCore.getInstance().getCommandSender().send(command, callback, 1);
        } catch (Throwable e) {
            CyPushLog.error(e);
        }
    }

    public static void onUnregistered(Context context, String registrationId) {
        // Unlike onRegistered, this clears the stored id even when the connection is disabled, but
        // only after CyPushCore is initialized.
        if (!CyPushCore.initialized.get()) {
            return;
        }

        try {
            CyPushPreferences prefs = new CyPushPreferences(context);
            prefs.setRegistrationId(null);
        } catch (Throwable e) {
            CyPushLog.error(e);
        }
    }

    public static String getSenderId(Context context) {
        int configResource = CyPushCore.getIdentifier("cypush_config", "xml");

        Map<String, String> appConfig = ConfigReader.read(context, configResource);

        String senderId = appConfig.get("SenderId");

        // A missing or empty SenderId falls back to the fixed "YOUR_SENDER_ID", which
        // processNotifications then compares against each message's sender.
        if (senderId == null || senderId.equals("")) {
            return "YOUR_SENDER_ID";
        } else {
            return senderId;
        }
    }

    public static String getSdkVersionName() {
        return CyPushCore.getInstance().getSdkVersionName();
    }

    public static void setupNotifications(Intent intent) {
        if (!CyPushCore.initialized.get()) {
            return;
        }

        if (!isConnectionEnabled()) {
            Log.i("CyPush", "Push Notification: Connection is disabled.");
            return;
        }

        // AppLauncherActivity marks its relaunch with START_FROM_PUSH, so such a launch creates no
        // notification channel here. A null intent still does.
        if (intent != null) {
            boolean launchFromPush = intent.getBooleanExtra("START_FROM_PUSH", false);
            if (launchFromPush) {
                return;
            }
        }

        try {
            CyPushCore.getInstance().createNotificationChannel();
        } catch (Throwable e) {
            CyPushLog.error(e);
        }
    }

    public static void setNotificationsEnabled(boolean enabled) {
        if (!isConnectionEnabled()) {
            Log.i("CyPush", "Push Notification: Connection is disabled.");
            return;
        }

        try {
            CyPushCore.getInstance().setNotificationsEnabled(enabled);
        } catch (Throwable e) {
            CyPushLog.error(e);
        }
    }

    public static boolean isNotificationsEnabled() {
        try {
            // Any failure reads as disabled.
            return CyPushCore.getInstance().isNotificationsEnabled();
        } catch (Throwable e) {
            CyPushLog.error(e);
        }

        return false;
    }

    public static void processIntent(final Intent intent) {
        if (!CyPushCore.initialized.get()) {
            return;
        }

        configurationChanged = false;

        // Handle the intent only if no configuration change arrives within the delay
        Handler handler = new Handler();
        Runnable checkForChange = new Runnable() {
            @Override
            public void run() {
                if (!configurationChanged) {
                    handleLaunchIntent(intent);
                }
            }
        };
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, such as the main thread. The runnable runs on that thread after 100 ms.
        handler.postDelayed(checkForChange, 100);
    }

    private static void handleLaunchIntent(Intent origIntent) {
        try {
            Intent intent;
            // An intent stored by AppLauncherActivity wins over the one passed in. Clearing it
            // after use means it is handled only once.
            if (launchIntent != null) {
                intent = launchIntent;
            } else {
                intent = origIntent;
            }

            launchIntent = null;

            String action = intent.getStringExtra("action");
            NotificationKind.Type type = NotificationKind.fromAction(action);

            // Only actions that NotificationKind maps to Remote reach the launch callback; others
            // are dropped.
            if (type == NotificationKind.Type.Remote) {
                LaunchCallback callback = LaunchCallbackHolder.get();

                String id = intent.getStringExtra("id");
                String message = intent.getStringExtra("message");
                JSONObject extra = null;

                // A missing or malformed "extra" leaves extra null rather than aborting the
                // callback.
                try {
                    if (intent.hasExtra("extra")) {
                        extra = new JSONObject(intent.getStringExtra("extra"));
                    }
                } catch (JSONException e) {
                }

                callback.onLaunchFromNotification(id, message, extra);
            }
        } catch (Throwable e) {
            CyPushLog.error(e);
        }
    }

    public static boolean processNotifications(Context context, Intent intent) {
        boolean isInvokedByPush = false;

        if (!CyPushCore.initialized.get()) {
            return isInvokedByPush;
        }

        try {
            String from = intent.getStringExtra("from");

            // Only messages whose "from" extra equals the configured sender id are forwarded; a
            // null "from" never matches.
            boolean isCypushPayload = getSenderId(context).equals(from);
            if (isCypushPayload) {
                Context appContext = context.getApplicationContext();
                Intent serviceIntent = new Intent(appContext, CyPushNotificationsService.class);
                serviceIntent.setAction("jp.co.zenvanex.sdk.launch_from_remote_notification");
                // The raw message string goes to the service under the "envelop" key, and the
                // method returns true only after the service was started.
                serviceIntent.putExtra("envelop", intent.getStringExtra("message"));
                appContext.startService(serviceIntent);
                isInvokedByPush = true;
            }
        } catch (Throwable e) {
            CyPushLog.error(e);
        }

        return isInvokedByPush;
    }

    public static void scheduleLocalNotificationByMsec(String message, long timeout, String label, int notificationId) {
        long currentTime = new Date().getTime();
        // The delay is added to the current wall-clock time, e.g. a timeout of 60000 fires one
        // minute from now.
        long scheduleTime = currentTime + timeout;
        scheduleLocalNotification(message, new Date(scheduleTime), label, notificationId);
    }

    public static void scheduleLocalNotification(String message, Date scheduledAt, String label, int notificationId) {
        Context context = CyPushCore.getInstance().getContext().getApplicationContext();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        JSONObject envelop = new JSONObject();

        try {
            envelop.put("label", label);
            // Stored in whole seconds; integer division drops the remainder, e.g. 90500 ms becomes
            // 90.
            envelop.put("scheduled_at", scheduledAt.getTime() / 1000);
            envelop.put("schedule_id", UUID.randomUUID().toString());

            // Any existing alarm for the same label is cancelled and its label dropped before the
            // new one is set, so a label keeps only one pending alarm.
            cancelLocalNotification(label);

            envelop.put("message", message);
            envelop.put("notification_id", notificationId);
        } catch (JSONException e) {
            // If a put fails, the alarm is still set, carrying whatever envelope fields were
            // already added.
            e.printStackTrace();
        }

        String action = LocalNotificationAction.fromLabel(label);
        Intent intent = new Intent(context, CyPushLocalNotificationsReceiver.class);
        intent.setAction(action);
        intent.putExtra("message", message);
        String envelopStr = envelop.toString();
        intent.putExtra("envelop", envelopStr);

        // The request code is always 1, so only the action from
        // LocalNotificationAction.fromLabel(label) tells alarms apart.
        // FLAG_CANCEL_CURRENT replaces any matching PendingIntent so the new extras are delivered.
        // From Android 12 a mutability flag is mandatory.
        PendingIntent operation = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // RTC_WAKEUP fires at the absolute wall-clock time and wakes the device. The envelope
        // string is then saved, and the label is recorded for cancelAllLocalNotification.
        alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledAt.getTime(), operation);
        CyPushPreferences preferences = new CyPushPreferences(context);
        preferences.setLocalNotificationEnvelope(envelopStr);
        CyPushCore.getInstance().getLocalNotificationLabels().add(label);
    }

    /**
     * The tag is used as the action as-is; cancelLocalNotification passes its label through
     * LocalNotificationAction.fromLabel instead.
     */
    static void cancelPendingLocalNotification(String tag) {
        Context context = CyPushCore.getInstance().getContext().getApplicationContext();

        Intent intent = new Intent(context, CyPushLocalNotificationsReceiver.class);
        intent.setAction(tag);

        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches, so
        // nothing is cancelled for an unknown tag.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        if (pendingIntent != null) {
            pendingIntent.cancel();
        }

        // The label is recovered from the action so that the set entry added by
        // scheduleLocalNotification is removed.
        String label = LocalNotificationAction.toLabel(tag);

        CyPushCore.getInstance().getLocalNotificationLabels().remove(label);
    }

    public static boolean cancelLocalNotification(String label) {
        Context context = CyPushCore.getInstance().getContext().getApplicationContext();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        String action = LocalNotificationAction.fromLabel(label);

        Intent intent = new Intent(context, CyPushLocalNotificationsReceiver.class);
        intent.setAction(action);

        // The label leaves the tracked set whether or not an alarm is found.
        CyPushCore.getInstance().getLocalNotificationLabels().remove(label);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            // Both the PendingIntent and the alarm registered with it are cancelled.
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);

            CyPushPreferences preferences = new CyPushPreferences(context);
            String storedEnvelope = preferences.getLocalNotificationEnvelope();
            // True only when a matching alarm existed and the stored envelope is non-null. Otherwise
            // false.
            if (storedEnvelope != null) {
                return true;
            }
        }
        return false;
    }

    public static void cancelAllLocalNotification() {
        Set<String> labels = CyPushCore.getInstance().getLocalNotificationLabels();
        synchronized (labels) {
            // cancelLocalNotification removes each label from this set, so iterating over a copy
            // avoids changing the set under its own iterator. The lock is reentrant, so those
            // removals on the same thread are not blocked.
            String[] copiedLabels = labels.toArray(new String[0]);
            for (String label : copiedLabels) {
                cancelLocalNotification(label);
            }
        }
    }

    public static void setEnableNotificationDialog(boolean enable) {
        try {
            CyPushCore.getInstance().setNotificationDialogEnabled(enable);
        } catch (Throwable e) {
            CyPushLog.error(e);
        }
    }

    public static boolean isEnableNotificationDialog() {
        try {
            return CyPushCore.getInstance().isNotificationDialogEnabled();
        } catch (Throwable e) {
            CyPushLog.error(e);
        }

        return false;
    }

    public static void setReceiveNotificationsCallback(IReceiveNotificationsCallback callback) {
        CyPushCore.getInstance().setReceiveNotificationsCallback(callback);
    }

    public static void setConnectionEnabled(boolean isEnable) {
        Context context = CyPushCore.getInstance().getContext().getApplicationContext();
        CyPushPreferences prefs = new CyPushPreferences(context);
        // Stored in preferences and read afresh by every isConnectionEnabled call, so the change
        // takes effect on the next gated call.
        prefs.setConnectionEnabled(isEnable);
    }

    public static boolean isConnectionEnabled() {
        Context context = CyPushCore.getInstance().getContext().getApplicationContext();
        CyPushPreferences prefs = new CyPushPreferences(context);
        return prefs.isConnectionEnabled();
    }
}
