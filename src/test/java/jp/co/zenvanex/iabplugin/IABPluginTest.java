/*
 * Exercises the in-app billing plugin under Robolectric and checks the messages it sends to Unity
 * through UnityLog. Each test first clears the plugin singleton and the Store's static product and
 * purchase lists. It then drives the connect, inventory, purchase and consume calls against that
 * state. Purchases are signed with an RSA key pair made once per class, so the plugin's signature
 * check can be shown keeping good purchases and dropping tampered ones. Results that arrive later
 * are awaited through UnityLog.await, while reconnect timing is driven by idling the main looper
 * by exact amounts.
 */
package jp.co.zenvanex.iabplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClient.Store;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityLog;

import jp.co.zenvanex.stage.StageUnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IABPluginTest {
    /**
     * One 2048-bit RSA pair shared by every test; PUBLIC_KEY is its standard X.509 encoding in
     * Base64 without line breaks, the form handed to init and to verifyPurchase.
     */
    private static final KeyPair KEYS = keys();
    private static final String PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
    /**
     * Empty anonymous callbacks: the tests read every outcome from the Unity messages, not from
     * these objects.
     */
    private static final InitializeCallback INIT = new InitializeCallback() { };
    private static final PurchaseCallback PURCHASE = new PurchaseCallback() { };

    /**
     * Key generation throws checked exceptions, so it is wrapped in an AssertionError to be usable
     * from a static initializer; a failure there fails loading of the whole test class.
     */
    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds a Purchase whose JSON holds the product, token, state and an order id of "GPA." plus
     * the token (token t1 gives GPA.t1), signed with SHA1withRSA. With goodSignature false the
     * signature covers the JSON plus one trailing space, so it is well formed but does not match
     * the body the Purchase carries.
     */
    private static Purchase purchase(String sku, String token, int state, boolean goodSignature) throws Exception {
        String json = new JSONObject().put("productId", sku).put("purchaseToken", token)
                .put("orderId", "GPA." + token).put("purchaseState", state).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update((goodSignature ? json : json + " ").getBytes());
        return new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    private IABPlugin plugin;

    @Before
    public void freshPluginAndStore() throws Exception {
        // Sets up the game activity before the singleton is rebuilt, so each test starts with one
        // running.
        Robolectric.buildActivity(StageUnityPlayerActivity.class).setup();
        // Clears the private static singleton by reflection so that instance() below builds a new
        // plugin and no connection state carries over between tests.
        Field instance = IABPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Store state is static, so it is reset and refilled: one in-app product at 120 yen, which
        // is 120_000_000 price micros at one million micros per unit, and one subscription.
        Store.reset();
        Store.products.add(new ProductDetails("gem100", ProductType.INAPP, "100 Gems", "A bag of gems",
                new ProductDetails.OneTimePurchaseOfferDetails("¥120", 120_000_000L, "JPY"), null));
        ProductDetails.PricingPhases monthly = new ProductDetails.PricingPhases(Collections.singletonList(
                new ProductDetails.PricingPhase("¥480", 480_000_000L, "JPY")));
        // The vip offers share one monthly phase; their order matters, since the purchase test
        // expects the first one, token-trial, to be launched.
        Store.products.add(new ProductDetails("vip", ProductType.SUBS, "VIP", "Monthly pass", null,
                java.util.Arrays.asList(new ProductDetails.SubscriptionOfferDetails("trial", "token-trial", monthly),
                        new ProductDetails.SubscriptionOfferDetails(null, "token-base", monthly))));
        plugin = IABPlugin.instance();
    }

    /**
     * Waits through UnityLog.await for an exact message and returns the verdict, so callers can
     * assert on it.
     */
    private static boolean awaitMessage(String message) {
        return UnityLog.await(() -> UnityLog.received(message));
    }

    /**
     * Asserts that some message with the prefix arrives, then returns the newest such message;
     * reduce((a, b) -> b) keeps the last match, so earlier results of the same kind in one test
     * cannot be returned instead.
     */
    private static String awaitPrefix(String prefix) {
        assertTrue(UnityLog.await(() -> UnityLog.messages().stream().anyMatch(m -> m.startsWith(prefix))));
        return UnityLog.messages().stream().filter(m -> m.startsWith(prefix)).reduce((a, b) -> b).get();
    }

    /**
     * Counts exact copies of a message; the reconnect test uses it to count successful setups.
     */
    private static long count(String message) {
        return UnityLog.messages().stream().filter(message::equals).count();
    }

    @Test
    public void instanceIsOneAndInitConnects() {
        assertSame(plugin, IABPlugin.instance());
        // With the default setup code, init stores the key in Security and reports
        // BillingSupported before it returns, so no waiting is needed.
        plugin.init(PUBLIC_KEY, INIT);
        assertTrue(UnityLog.received("IABManager.BillingSupported()"));
        assertEquals(PUBLIC_KEY, Security.BASE_64_ENCODED_PUBLIC_KEY);
    }

    @Test
    public void unavailableStoreIsNotSupported() {
        // BILLING_UNAVAILABLE is code 3, and the plugin puts the raw code into the NotSupported
        // message.
        Store.setupResponseCode = BillingResponseCode.BILLING_UNAVAILABLE;
        plugin.init(PUBLIC_KEY, INIT);
        assertTrue(UnityLog.received("IABManager.BillingNotSupported(response code 3)"));
    }

    @Test
    public void disconnectReconnectsWithADoublingDelayUpTo15Minutes() {
        plugin.init(PUBLIC_KEY, INIT);
        long delay = 1000;
        // Each disconnect schedules one reconnect. The delay starts at 1000 ms and doubles up to a
        // cap of 900000 ms: 1 s, 2 s, 4 s and so on to 512 s on retry 10, then 900 s on retries 11
        // and 12, because 1024 s would pass the cap.
        for (int retry = 1; retry <= 12; retry++) {
            Store.disconnect();
            // Idling to one millisecond short of the delay shows no early reconnect; the last
            // millisecond shows it fires exactly on time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 1));
            assertEquals(retry, count("IABManager.BillingSupported()"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(retry + 1, count("IABManager.BillingSupported()"));
            delay = Math.min(delay * 2, 900_000);
        }
    }

    @Test
    public void queryInventoryReportsProductsAndValidPurchases() throws Exception {
        // A query made before init reports nothing at all: afterwards the log holds only the
        // BillingSupported from init.
        plugin.queryInventory(new String[] {"gem100"}, new QueryInventoryCallback() { });
        plugin.init(PUBLIC_KEY, INIT);
        assertEquals(Collections.singletonList("IABManager.BillingSupported()"), UnityLog.messages());

        Store.purchases.add(purchase("gem100", "t1", Purchase.PurchaseState.PURCHASED, true));
        plugin.queryInventory(new String[] {"gem100", "vip"}, new QueryInventoryCallback() { });
        String message = awaitPrefix("IABManager.QueryInventorySucceeded(");
        // The inventory is the JSON between the first '(' and the closing ')'. Skus come back as
        // gem100 then vip, and vip's price is taken from its subscription phase since it has no
        // one-time offer.
        JSONObject inventory = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
        JSONArray skus = inventory.getJSONArray("skus");
        assertEquals(2, skus.length());
        assertEquals("¥120", skus.getJSONObject(0).getString("price"));
        assertEquals(120_000_000L, skus.getJSONObject(0).getLong("price_amount_micros"));
        assertEquals("vip", skus.getJSONObject(1).getString("productId"));
        assertEquals("¥480", skus.getJSONObject(1).getString("price"));
        assertEquals("t1", inventory.getJSONArray("purchases").getJSONObject(0).getString("purchaseToken"));

        // An empty product list fails at once with a fixed message, without waiting.
        plugin.queryInventory(new String[0], new QueryInventoryCallback() { });
        assertTrue(UnityLog.received("IABManager.QueryInventoryFailed(product list is empty.)"));
    }

    @Test
    public void queryPurchasesChecksSignaturesAndPendingState() throws Exception {
        plugin.init(PUBLIC_KEY, INIT);
        // The forged purchase is dropped without any message naming its token, while the correctly
        // signed pending one is reported as a failure naming its SKU.
        Store.purchases.add(purchase("gem100", "forged", Purchase.PurchaseState.PURCHASED, false));
        Store.purchases.add(purchase("gem100", "pending", Purchase.PurchaseState.PENDING, true));
        plugin.queryPurchases(PURCHASE);
        assertTrue(awaitMessage("IABManager.PurchaseFailed(Received a pending purchase of SKU:gem100)"));
        assertFalse(UnityLog.messages().stream().anyMatch(m -> m.contains("forged")));

        // Once a correctly signed purchased item is present, queryPurchases reports it as
        // PurchaseSucceeded with its token.
        Store.purchases.add(purchase("gem100", "good", Purchase.PurchaseState.PURCHASED, true));
        plugin.queryPurchases(PURCHASE);
        assertTrue(awaitPrefix("IABManager.PurchaseSucceeded(").contains("\"purchaseToken\":\"good\""));
    }

    @Test
    public void purchaseLaunchesAfterAQueryAndReportsTheOutcome() throws Exception {
        plugin.init(PUBLIC_KEY, INIT);
        // No inventory has been queried yet, so no product details are known and no purchase flow
        // is launched.
        plugin.purchaseProduct("gem100", "", PURCHASE);
        assertTrue(Store.launchedFlows.isEmpty());

        plugin.queryInventory(new String[] {"gem100", "vip"}, new QueryInventoryCallback() { });
        awaitPrefix("IABManager.QueryInventorySucceeded(");
        // "GEM100" still launches gem100, so the SKU lookup ignores case; for vip the first
        // offer's token is the one launched.
        plugin.purchaseProduct("GEM100", "", PURCHASE);
        plugin.purchaseProduct("vip", "", PURCHASE);
        assertEquals("gem100", Store.launchedFlows.get(0).productDetailsParamsList.get(0).productDetails.getProductId());
        assertEquals("token-trial", Store.launchedFlows.get(1).productDetailsParamsList.get(0).offerToken);

        Purchase bought = purchase("gem100", "bought", Purchase.PurchaseState.PURCHASED, true);
        // Two results in quick succession: the success is reported and the cancellation right
        // after it is not, so a result arriving too soon after the previous one is dropped. The
        // 150 ms sleeps below keep each later result out of that window.
        Store.finishFlow(BillingResponseCode.OK, Collections.singletonList(bought));
        Store.finishFlow(BillingResponseCode.USER_CANCELED, null);
        awaitPrefix("IABManager.PurchaseSucceeded(");
        assertFalse(UnityLog.received("IABManager.PurchaseCancelled()"));

        Thread.sleep(150);
        Store.finishFlow(BillingResponseCode.USER_CANCELED, null);
        assertTrue(UnityLog.received("IABManager.PurchaseCancelled()"));

        Thread.sleep(150);
        Store.finishFlow(BillingResponseCode.ERROR, null);
        // ERROR is code 6 and is reported as PurchaseFailed with that code.
        assertTrue(UnityLog.received("IABManager.PurchaseFailed(response code 6)"));

        Thread.sleep(150);
        ShadowLog.reset();
        Store.purchases.add(bought);
        // ITEM_ALREADY_OWNED arrives with no purchase list, yet the success names the Store's
        // owned purchase, so in this case the plugin looks up the owned purchases itself.
        Store.finishFlow(BillingResponseCode.ITEM_ALREADY_OWNED, null);
        assertTrue(awaitPrefix("IABManager.PurchaseSucceeded(").contains("bought"));
    }

    @Test
    public void consumeUsesUpAPurchaseOrFallsBackToAcknowledge() throws Exception {
        plugin.init(PUBLIC_KEY, INIT);
        // Consuming with no known purchase fails with a message that starts with the product id.
        plugin.consumeProduct("gem100", new ConsumeCallback() { });
        assertTrue(awaitMessage("IABManager.ConsumePurchaseFailed(gem100: you cannot consume product that has not been"
                + " purchased or if you have not first queried your inventory to retreive the purchases.)"));

        Purchase first = purchase("gem100", "c1", Purchase.PurchaseState.PURCHASED, true);
        Store.purchases.add(first);
        // A successful consume removes the purchase from the Store and reports its original JSON.
        plugin.consumeProduct("gem100", new ConsumeCallback() { });
        assertTrue(awaitMessage("IABManager.ConsumePurchaseSucceeded(" + first.getOriginalJson() + ")"));
        assertTrue(Store.purchases.isEmpty());

        Purchase second = purchase("gem100", "c2", Purchase.PurchaseState.PURCHASED, true);
        Store.purchases.add(second);
        // When consume fails with ERROR the plugin still reports ConsumePurchaseSucceeded for the
        // same purchase, and the purchase stays in the Store.
        Store.consumeResponseCode = BillingResponseCode.ERROR;
        plugin.consumeProduct("gem100", new ConsumeCallback() { });
        assertTrue(awaitMessage("IABManager.ConsumePurchaseSucceeded(" + second.getOriginalJson() + ")"));
        assertEquals(Collections.singletonList(second), Store.purchases);
    }

    @Test
    public void useDebugLogSwitchesTheDebugLines() {
        plugin.useDebugLog(false);
        plugin.init(PUBLIC_KEY, INIT);
        List<ShadowLog.LogItem> quiet = ShadowLog.getLogsForTag("BillingRepositoryForUnity");
        // With debug logging off, init writes no DEBUG lines under the BillingRepositoryForUnity
        // tag; once it is on, the setup-finished line appears.
        assertTrue(quiet.stream().noneMatch(item -> item.type == android.util.Log.DEBUG));
        plugin.useDebugLog(true);
        plugin.init(PUBLIC_KEY, INIT);
        assertTrue(ShadowLog.getLogsForTag("BillingRepositoryForUnity").stream()
                .anyMatch(item -> item.msg.equals("onBillingSetupFinished successfully")));
        plugin.useDebugLog(false);
    }

    @Test
    public void signatureCheckRules() throws Exception {
        Purchase good = purchase("gem100", "s1", Purchase.PurchaseState.PURCHASED, true);
        // verifyPurchase accepts only the matching body; a changed body, an empty key or an empty
        // signature each give false, whereas a non-empty key that cannot be read as a public key
        // throws IOException rather than returning false.
        assertTrue(Security.INSTANCE.verifyPurchase(PUBLIC_KEY, good.getOriginalJson(), good.getSignature()));
        assertFalse(Security.INSTANCE.verifyPurchase(PUBLIC_KEY, good.getOriginalJson() + " ", good.getSignature()));
        assertFalse(Security.INSTANCE.verifyPurchase("", good.getOriginalJson(), good.getSignature()));
        assertFalse(Security.INSTANCE.verifyPurchase(PUBLIC_KEY, good.getOriginalJson(), ""));
        try {
            Security.INSTANCE.verifyPurchase("bm90IGEga2V5", good.getOriginalJson(), good.getSignature());
            throw new AssertionError("a key that can't be read must throw");
        } catch (IOException expected) {
        }
    }
}
