/*
 * Robolectric tests that drive the Omotenashi SDK against a local MeasurementServer and check the
 * requests it records. Before each test, notifyUninstall is called on the shared ApiClient and a
 * new Omotenashi is built; its callback appends every RequestResponse to results, and the server
 * starts on the port of the SDK's configured URL. After each test the server is stopped. Tests
 * check recorded paths, headers and JSON bodies, the callback results, the per-call answers in
 * heard, and static state such as the app viewer id. Sends complete asynchronously, so tests wait
 * with UnityLog.await, or sleep and idle the main looper, before asserting.
 */
package jp.zenvanex.omotenashi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityLog;

import jp.zenvanex.omotenashi.AdvertisingId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import standin.LoopbackServer;
import standin.MeasurementServer;

@RunWith(RobolectricTestRunner.class)
public class OmotenashiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<RequestResponse> results = new ArrayList<>();
    /**
     * Per-call callbacks add a label followed by their boolean, e.g. "token true", so that order
     * and outcome can be checked together.
     */
    private final List<String> heard = new ArrayList<>();
    private Omotenashi omotenashi;
    private MeasurementServer server;

    @Before
    public void createSdkAndServer() throws Exception {
        ApiClient.getInstance().notifyUninstall();
        omotenashi = new Omotenashi(app, new PlatformDefaultInfoProvider());
        omotenashi.setCallbackBlock(results::add);
        server = new MeasurementServer(Uri.parse(omotenashi.getServerUrl()).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private List<String> paths() {
        return server.requests().stream().map(request -> request.path).collect(Collectors.toList());
    }

    /**
     * reduce((a, b) -> b) keeps the latest request with this path, and get() throws when there is
     * none, which fails the test.
     */
    private LoopbackServer.Request last(String path) {
        return server.requests().stream().filter(request -> request.path.equals(path)).reduce((a, b) -> b).get();
    }

    /**
     * Several tests begin here: one install conversion, then a wait until an app viewer id has
     * been stored.
     */
    private void convert() {
        omotenashi.sendConversion("install");
        assertTrue(UnityLog.await(() -> !Omotenashi.getAppViewerId().isEmpty()));
    }

    @Test
    public void conversionIsSentOnceAndGivesTheAppViewerId() {
        assertEquals("", Omotenashi.getAppViewerId());
        convert();
        omotenashi.sendConversion("install");
        omotenashi.sendConversion("install");
        // Three install conversions leave a single recorded Conversion request once the id is
        // known.
        assertEquals(Collections.singletonList("/v1/Conversion"), paths());
        // Unknown on a fresh install: the app version (none in the manifest) and the app viewer id.
        assertFalse(last("/v1/Conversion").headers.containsKey("x-omotenashi-app-version"));
        assertFalse(last("/v1/Conversion").headers.containsKey("x-omotenashi-app-viewer-id"));
    }

    @Test
    public void eventsQueuedBeforeTheConversionAreSentAfterIt() throws Exception {
        omotenashi.setSandbox(true);
        // These three calls come before any conversion; since nothing is recorded even after the
        // looper is idled, they are held rather than sent.
        omotenashi.sendLaunchFromNotification("tok-1", "campaign", new JSONObject().put("screen", "shop"));
        omotenashi.sendUidAndToken("tok-1", "JP", ok -> heard.add("token " + ok));
        omotenashi.sendIsEnablePush(true, ok -> heard.add("push " + ok));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requests().isEmpty());

        convert();
        assertTrue(UnityLog.await(() -> results.size() == 3));
        assertEquals(java.util.Arrays.asList("token true", "push true"), heard);
        // The four requests are the conversion plus the three held events 10001, 10002 and 10003,
        // sent once the app viewer id exists.
        assertEquals(4, server.requests().size());

        // The launch event maps the token to label, the extra JSON (as a string) to sku and the
        // campaign name to item_name, and omits currency; sandbox shows as is_sandbox and as a "1"
        // header.
        LoopbackServer.Request launch = last("/v1/MeasurementEvent/10001");
        JSONObject body = new JSONObject(launch.body);
        assertEquals("tok-1", body.getString("label"));
        assertEquals("{\"screen\":\"shop\"}", body.getString("sku"));
        assertEquals("campaign", body.getString("item_name"));
        assertEquals("LaunchFromNotification", body.getString("action"));
        assertTrue(body.getBoolean("is_sandbox"));
        assertFalse(body.has("currency"));
        assertEquals(Omotenashi.getAppViewerId(), launch.headers.get("x-omotenashi-app-viewer-id"));
        assertEquals("1", launch.headers.get("x-omotenashi-sandbox"));
        assertEquals("24.1.0", launch.headers.get("x-omotenashi-fcm-version"));

        // Token registration puts the token and country in item_name and order_id; push enabled
        // becomes "ON" and "1".
        body = new JSONObject(last("/v1/MeasurementEvent/10002").body);
        assertEquals("tok-1", body.getString("item_name"));
        assertEquals("JP", body.getString("order_id"));
        body = new JSONObject(last("/v1/MeasurementEvent/10003").body);
        assertEquals("ON", body.getString("item_name"));
        assertEquals("1", body.getString("sku"));
        assertTrue(results.stream().allMatch(RequestResponse::isSuccess));
        assertTrue(results.stream().anyMatch(result -> result.getRequestType() == ApiRequestType.REGISTER_TOKEN));
    }

    @Test
    public void anUnchangedTokenIsSkippedAndAnEmptyOneIsNotSent() throws Exception {
        convert();
        omotenashi.sendUidAndToken("tok-1", "JP", ok -> heard.add("first " + ok));
        assertTrue(UnityLog.await(() -> heard.size() == 1));
        // After "first" is confirmed, sending the same token again or an empty token must give no
        // callback, while tok-2 is sent.
        omotenashi.sendUidAndToken("tok-1", "JP", ok -> heard.add("same " + ok));
        omotenashi.sendUidAndToken("", "JP", ok -> heard.add("empty " + ok));
        omotenashi.sendUidAndToken("tok-2", "JP", ok -> heard.add("new " + ok));
        assertTrue(UnityLog.await(() -> heard.size() == 2));
        // Sleeping and idling give any late callback from the skipped calls time to arrive before
        // the exact list is checked; the three requests are the conversion and two tokens.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("first true", "new true"), heard);
        assertEquals(3, server.requests().size());
    }

    @Test
    public void sessionCarriesTheNotificationStatus() throws Exception {
        // With notifications off, the status reads as DENIED and goes into the session body as
        // notification_status 0.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(NotificationStatus.DENIED, NotificationStatus.getCurrentStatus(app));
        omotenashi.sendSession("stage", "3");
        assertTrue(UnityLog.await(() -> results.size() == 1));
        JSONObject body = new JSONObject(last("/v1/Session").body);
        assertEquals("stage", body.getString("session_name"));
        assertEquals(0, body.getInt("notification_status"));
        assertEquals(ApiRequestType.SESSION, results.get(0).getRequestType());

        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        assertEquals(NotificationStatus.AUTHORIZED, NotificationStatus.getCurrentStatus(app));
    }

    @Test
    public void disabledRequestsSendNothing() throws Exception {
        omotenashi.setRequestEnabled(false);
        assertFalse(omotenashi.isRequestEnabled());
        omotenashi.sendConversion("install");
        omotenashi.sendSession("stage", "3");
        // Waiting gives any asynchronous send time to reach the server before the test checks that
        // none did.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requests().isEmpty());
        omotenashi.setRequestEnabled(true);
        assertTrue(new Omotenashi(app, new PlatformDefaultInfoProvider()).isRequestEnabled());
    }

    @Test
    public void unregisterClearsLocallyOrAfterTheServerAgrees() {
        // A forced local unregister answers true at once, before any conversion and without
        // waiting.
        omotenashi.unregister(true, ok -> heard.add("local " + ok));
        assertEquals(Collections.singletonList("local true"), heard);

        convert();
        String appViewerId = Omotenashi.getAppViewerId();
        // With the server stopped, a server unregister fails: the callback gets false and the app
        // viewer id is kept. A forced unregister then clears the id locally, and no /v1/Unregister
        // request is ever recorded.
        server.stop();
        omotenashi.unregister(false, ok -> heard.add("failed " + ok));
        assertTrue(UnityLog.await(() -> heard.size() == 2));
        assertEquals("failed false", heard.get(1));
        assertEquals(appViewerId, Omotenashi.getAppViewerId());

        omotenashi.unregister(true, ok -> heard.add("forced " + ok));
        assertEquals("", Omotenashi.getAppViewerId());
        assertTrue(server.requests().stream().noneMatch(request -> request.path.equals("/v1/Unregister")));
    }

    @Test
    public void unregisterAsksTheServerAndForgetsTheToken() throws Exception {
        convert();
        omotenashi.sendUidAndToken("fcm-U", "JP", ok -> heard.add("token " + ok));
        assertTrue(UnityLog.await(() -> heard.size() == 1));
        String appViewerId = Omotenashi.getAppViewerId();
        omotenashi.unregister(false, ok -> heard.add("server " + ok));
        assertTrue(UnityLog.await(() -> heard.size() == 2));
        assertEquals("server true", heard.get(1));
        assertEquals("", Omotenashi.getAppViewerId());
        // The request names the id held before unregistering, and the second callback result is
        // the UNREGISTER one.
        assertEquals(appViewerId, new JSONObject(last("/v1/Unregister").body).getString("app_viewer_id"));
        assertEquals(ApiRequestType.UNREGISTER, results.get(1).getRequestType());

        // After a new conversion, the same token fcm-U is sent and succeeds, unlike an unchanged
        // token in anUnchangedTokenIsSkippedAndAnEmptyOneIsNotSent, so unregistering made the SDK
        // forget it.
        convert();
        omotenashi.sendUidAndToken("fcm-U", "JP", ok -> heard.add("again " + ok));
        assertTrue(UnityLog.await(() -> heard.size() == 3));
        assertEquals("again true", heard.get(2));
    }

    @Test
    public void settingsAndVersions() {
        assertTrue(omotenashi.getServerUrl().startsWith("http://127.0.0.1:"));
        assertEquals("24.1.0", omotenashi.getFcmVersion());
        assertEquals("4.34.0", Omotenashi.getSdkVersion());
        assertFalse(omotenashi.isSandbox());
        omotenashi.setSandbox(true);
        assertTrue(omotenashi.isSandbox());

        // Robolectric's mutable package info edits the manifest meta-data in place, so the next
        // Omotenashi reads the new setting; both a non-http URL and a missing URL are refused.
        android.os.Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString(Config.KEY_SERVER_URL, "ftp://127.0.0.1/");
        assertInvalid();
        metaData.remove(Config.KEY_SERVER_URL);
        assertInvalid();
    }

    /**
     * The check passes only if building the SDK or reading its URL throws InvalidSettingException
     * with a "[Config] " message; the catch clause does not catch the AssertionError, so a call
     * that succeeds fails the test.
     */
    private void assertInvalid() {
        try {
            new Omotenashi(app, new PlatformDefaultInfoProvider()).getServerUrl();
            throw new AssertionError("a bad server setting must be refused");
        } catch (InvalidSettingException expected) {
            assertTrue(expected.getMessage().startsWith("[Config] "));
        }
    }

    @Test
    public void debugLogAndAdvertisingIdWithoutPlayServices() {
        // The debug-log switch decides whether getCurrentStatus writes lines starting with
        // "Notification" under the Omotenashi tag.
        Omotenashi.setDebugLogEnabled(false);
        NotificationStatus.getCurrentStatus(app);
        assertTrue(ShadowLog.getLogsForTag("Omotenashi").stream().noneMatch(item -> item.msg.startsWith("Notification")));
        Omotenashi.setDebugLogEnabled(true);
        NotificationStatus.getCurrentStatus(app);
        assertTrue(ShadowLog.getLogsForTag("Omotenashi").stream().anyMatch(item -> item.msg.startsWith("Notification")));

        // With no advertising id, the fetch logs that it is null, and the getters return an empty
        // string and false.
        AdvertisingId.getInstance().fetchAdvertisingIdAsync(app);
        assertTrue(UnityLog.await(() -> ShadowLog.getLogsForTag("Omotenashi").stream()
                .anyMatch(item -> item.msg.equals("==========AdvertisingId: is null"))));
        assertEquals("", AdvertisingId.getInstance().getAdvertisingId());
        assertFalse(AdvertisingId.getInstance().isAdTrackingAvailable());
        // The flag is static, so the test switches it off again before it ends.
        Omotenashi.setDebugLogEnabled(false);
    }
}
