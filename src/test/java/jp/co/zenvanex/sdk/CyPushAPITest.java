/*
 * Tests the push notification SDK end to end under Robolectric. Remote payloads come in as c2dm
 * RECEIVE broadcasts or as Intents passed to processNotifications, and end as a notification, a
 * foreground dialog or app callbacks. Local notifications go through AlarmManager. Before each
 * test the static initialized flag and label set are cleared, the game activity starts, and
 * initialize runs with callbacks recording into lists. A PushServer opens on the ServerUrl port so
 * registration requests can be read. Robolectric only records started services and activities, so
 * helpers build them from the recorded Intents to follow each flow.
 */
package jp.co.zenvanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import jp.co.zenvanex.stage.StageUnityPlayerActivity;
import jp.zenvanex.omotenashi.push.PushNotificationDialogActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class CyPushAPITest {
    /**
     * Must equal the sender id in the config: a payload whose from field differs is ignored.
     */
    private static final String SENDER = "123456789012";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each app callback recorded as id|message|extra for launches and id|message for receipts, so
     * tests can assert exact content and order.
     */
    private final List<String> launches = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private PushServer server;

    @Before
    public void initialize() throws Exception {
        // The flag and the label set are static state shared across tests, so both are reset
        // before initialize runs again.
        CyPushCore.initialized.set(false);
        CyPushCore.getInstance().getLocalNotificationLabels().clear();
        Robolectric.buildActivity(StageUnityPlayerActivity.class).setup();
        CyPushAPI.initialize(app, (id, message, extra) -> launches.add(id + "|" + message + "|" + extra));
        CyPushAPI.setReceiveNotificationsCallback((id, message, extra) -> received.add(id + "|" + message));
        // The port comes from the ServerUrl in the bundled config, so requests the SDK sends reach
        // this test's server.
        int port = Uri.parse(ConfigReader.read(app, CyPushCore.getIdentifier("cypush_config", "xml")).get("ServerUrl")).getPort();
        server = new PushServer(port);
    }

    @After
    public void stopServer() {
        // Stopped after each test, since the next one opens a server on the same port.
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private static Intent payload(String from, String envelop) {
        // The sender goes in the from extra and the JSON envelop in the message extra.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", from).putExtra("message", envelop);
    }

    /**
     * Envelop with id, title, message and a nested extra object, which the launch callback later
     * receives as JSON text.
     */
    private static final String ENVELOP = "{\"id\":\"n-1\",\"title\":\"Event\",\"message\":\"Double drops today\","
            + "\"extra\":{\"screen\":\"shop\"}}";

    /** processNotifications starts the service; Android's part is running it. */
    private void deliver(Intent payload) {
        // processNotifications returns true only for the configured sender; any service it started
        // is then run by hand.
        assertEquals(SENDER.equals(payload.getStringExtra("from")), CyPushAPI.processNotifications(app, payload));
        runStartedService();
    }

    private void runStartedService() {
        // Builds the recorded service from its Intent and calls onStartCommand; when no service
        // was recorded this does nothing.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            Robolectric.buildService(CyPushNotificationsService.class, started).create().startCommand(0, 1);
        }
    }

    @Test
    public void aPushBroadcastPostsTheNotificationWhileTheGameIsClosed() throws Exception {
        // A fresh process: initialize was never called.
        CyPushCore.initialized.set(false);
        // Clearing the stored context as well leaves the core as before any initialize call; the
        // broadcasts below must post a notification from that state alone.
        java.lang.reflect.Field context = CyPushCore.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(CyPushCore.getInstance(), null);
        // A foreign sender posts nothing; the configured sender posts a notification whose tap
        // opens AppLauncherActivity.
        app.sendBroadcast(payload("987", ENVELOP));
        idle();
        runStartedService();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        app.sendBroadcast(payload(SENDER, ENVELOP));
        idle();
        runStartedService();
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double drops today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AppLauncherActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private void appInFront() {
        // Makes ActivityManager report this app's process as foreground, which the dialog path
        // needs in order to show a dialog instead of a notification.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        process.pkgList = new String[] {app.getPackageName()};
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void disabledConnectionMakesCallsLogAndReturn() {
        // With the connection disabled the preference is saved, but registration and the
        // notifications switch do nothing: no registration id is stored, notifications still read
        // as enabled, and a log line says why.
        assertTrue(CyPushCore.initialized.get());
        CyPushAPI.setConnectionEnabled(false);
        assertFalse(new CyPushPreferences(app).isConnectionEnabled());
        CyPushAPI.onRegistered(app, "token-1");
        CyPushAPI.setNotificationsEnabled(false);
        assertTrue(CyPushAPI.isNotificationsEnabled());
        assertNull(new CyPushPreferences(app).getRegistrationId());
        assertTrue(ShadowLog.getLogsForTag("CyPush").stream()
                .anyMatch(item -> item.msg.equals("Push Notification: Connection is disabled.")));
        CyPushAPI.setConnectionEnabled(true);
        assertTrue(CyPushAPI.isConnectionEnabled());
    }

    @Test
    public void registrationReachesThePushServerAndUnregisterClearsIt() throws Exception {
        // The token is stored at once, while the server request arrives later, so the test polls
        // for up to 10 seconds.
        CyPushAPI.onRegistered(app, "token-1");
        assertEquals("token-1", new CyPushPreferences(app).getRegistrationId());
        long end = System.currentTimeMillis() + 10000;
        while (server.requests().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The registration is a JSON POST to /devices with registration_id and the device id kept
        // in preferences.
        JSONObject registration = new JSONObject(server.requests().get(0).body);
        assertEquals("/devices", server.requests().get(0).path);
        assertEquals("token-1", registration.getString("registration_id"));
        assertEquals(new CyPushPreferences(app).getDeviceId(), registration.getString("device_id"));

        CyPushAPI.onUnregistered(app, "token-1");
        assertNull(new CyPushPreferences(app).getRegistrationId());
    }

    @Test
    public void senderIdComesFromTheConfig() {
        assertEquals(SENDER, CyPushAPI.getSenderId(app));
        // A wrapper whose application context is itself and whose package name differs models an
        // app without its own config; getSenderId then returns the placeholder YOUR_SENDER_ID.
        Context unconfigured = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public String getPackageName() {
                return "com.example.unconfigured";
            }
        };
        // The core is pointed at the wrapper as well before the lookup.
        CyPushCore.getInstance().setContext(unconfigured);
        assertEquals("YOUR_SENDER_ID", CyPushAPI.getSenderId(unconfigured));
    }

    @Test
    public void setupNotificationsPreparesTheChannelUnlessStartedFromPush() {
        // Started from a push, setup creates no default channel; a plain Intent creates it.
        CyPushAPI.setupNotifications(new Intent().putExtra("START_FROM_PUSH", true));
        assertNull(notifications().getNotificationChannel("default"));
        CyPushAPI.setupNotifications(new Intent());
        assertNotNull(notifications().getNotificationChannel("default"));
    }

    @Test
    public void aPayloadFromTheSenderPostsANotification() {
        CyPushAPI.setupNotifications(null);
        deliver(payload("987", ENVELOP));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        deliver(payload(SENDER, ENVELOP));
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double drops today", notification.extras.getString(Notification.EXTRA_TEXT));
        // The receipt callback fired once, for the posted notification, with its id and message.
        assertEquals(Collections.singletonList("n-1|Double drops today"), received);

        // With notifications off, a payload from the sender posts nothing new, so the count stays
        // at 1.
        CyPushAPI.setNotificationsEnabled(false);
        assertFalse(CyPushAPI.isNotificationsEnabled());
        deliver(payload(SENDER, ENVELOP.replace("n-1", "n-2")));
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    private Activity dialogActivity() {
        // With the dialog enabled and the app in front, a payload starts
        // PushNotificationDialogActivity instead of posting a notification; its recorded Intent is
        // then used to build and show that activity.
        CyPushAPI.setEnableNotificationDialog(true);
        assertTrue(CyPushAPI.isEnableNotificationDialog());
        appInFront();
        deliver(payload(SENDER, ENVELOP));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(PushNotificationDialogActivity.class.getName(), dialog.getComponent().getClassName());
        return Robolectric.buildActivity(PushNotificationDialogActivity.class, dialog).setup().get();
    }

    private static TextView view(Dialog dialog, String name) {
        // The ids are looked up by name in the dialog context's package resources.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(name, "id",
                dialog.getContext().getPackageName()));
    }

    @Test
    public void theDialogShowsInFrontAndItsButtonsOpenOrClose() {
        Activity activity = dialogActivity();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Event", view(dialog, "jp_co_zenvanex_sdk_notification_popup_name").getText().toString());
        assertEquals("Double drops today", view(dialog, "jp_co_zenvanex_sdk_notification_popup_text").getText().toString());
        // The positive button starts AppLauncherActivity carrying the payload id and finishes the
        // dialog activity; the negative button only finishes it, and Back does the same.
        view(dialog, "jp_co_zenvanex_sdk_notification_popup_button_positive").performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AppLauncherActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("n-1", open.getStringExtra("id"));
        assertTrue(activity.isFinishing());

        activity = dialogActivity();
        view(ShadowDialog.getLatestDialog(), "jp_co_zenvanex_sdk_notification_popup_button_negative").performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        activity = dialogActivity();
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    private Intent tapLatestNotification() {
        // Replays a tap: the content PendingIntent's saved Intent starts AppLauncherActivity, and
        // the activity that one starts in turn is returned.
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(AppLauncherActivity.class, tap).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tappingARemoteNotificationOpensTheGameAndCallsTheApp() {
        deliver(payload(SENDER, ENVELOP));
        Intent launch = tapLatestNotification();
        assertEquals(StageUnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        // The game is opened with START_FROM_PUSH set, which setupNotifications checks.
        assertTrue(launch.getBooleanExtra("START_FROM_PUSH", false));

        // The app callback runs after a delay, so the looper is idled 100 ms; the extra object
        // arrives as JSON text.
        CyPushAPI.processIntent(launch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Collections.singletonList("n-1|Double drops today|{\"screen\":\"shop\"}"), launches);

        // A bad extra still calls the app, without it.
        CyPushAPI.processIntent(new Intent(launch).putExtra("extra", "{not json"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("n-1|Double drops today|null", launches.get(1));

        // A configuration change within 100 ms cancels the launch.
        CyPushAPI.processIntent(launch);
        // A configuration change before the delay ends drops the pending callback, so launches
        // stays at two.
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, launches.size());
    }

    @Test
    public void localNotificationsAreScheduledFiredAndCancelled() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Each local notification is one alarm whose Intent action ends in its label; the number
        // is the notification id, so stamina shows as id 7.
        CyPushAPI.scheduleLocalNotificationByMsec("Stamina is full", 60000, "stamina", 7);
        CyPushAPI.scheduleLocalNotificationByMsec("Daily bonus", 120000, "daily", 8);
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertTrue(CyPushCore.getInstance().getLocalNotificationLabels().contains("stamina"));

        ShadowAlarmManager.ScheduledAlarm stamina = alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getAction().endsWith("stamina")).findFirst().get();
        // Firing the alarm shows the notification and removes the label; tapping it passes an
        // envelop whose label is stamina.
        stamina.operation.send();
        idle();
        Notification shown = shadowOf(notifications()).getNotification(7);
        assertEquals("Stamina is full", shown.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(CyPushCore.getInstance().getLocalNotificationLabels().contains("stamina"));
        Intent launch = tapLatestNotification();
        assertEquals("stamina", new JSONObject(launch.getStringExtra("envelop")).getString("label"));

        // Cancelling by label is true the first time and false once the label is gone.
        assertTrue(CyPushAPI.cancelLocalNotification("daily"));
        assertFalse(CyPushAPI.cancelLocalNotification("daily"));
        CyPushAPI.scheduleLocalNotificationByMsec("A", 60000, "a", 1);
        CyPushAPI.scheduleLocalNotificationByMsec("B", 60000, "b", 2);
        // cancelAll removes every remaining label.
        CyPushAPI.cancelAllLocalNotification();
        assertTrue(CyPushCore.getInstance().getLocalNotificationLabels().isEmpty());
        // Only the alarm that already went off is still in the shadow's list.
        assertEquals(Collections.singletonList(stamina), alarms.getScheduledAlarms());
    }

    @Test
    public void sdkVersionName() {
        assertEquals("4.3.5", CyPushAPI.getSdkVersionName());
    }
}
