/*
 * Connects Google Play Billing to a Unity game through one shared instance. The caller runs init,
 * which builds a BillingClient from the UnityPlayer current activity and connects; queryInventory,
 * purchaseProduct, queryPurchases and consumeProduct then follow. Results are not returned; they
 * are posted by reflection to UnityPlayer.UnitySendMessage on the IABManager object, under names
 * such as QueryInventorySucceeded or PurchaseFailed. Shared state links the calls: product details
 * from the last inventory query feed purchaseProduct, and a set of known purchases, rebuilt on
 * each purchase query, is what consumeProduct searches. A lost connection is retried on the main
 * looper with a doubling delay.
 */
package jp.co.zenvanex.iabplugin

import android.app.Activity
import android.content.ContentValues.TAG
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.io.IOException
import java.lang.reflect.Field
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The class is its own listener for purchase updates and connection events, so the BillingClient
 * built in instantiateAndConnectToPlayBillingService reports straight back into this object.
 */
class IABPlugin private constructor() : PurchasesUpdatedListener, BillingClientStateListener {

    companion object {
        private const val LOG_TAG = "BillingRepositoryForUnity"

        /**
         * Holds the single shared object; the constructor is private, so instance() is the only
         * way to get one.
         */
        private var instance: IABPlugin? = null

        /**
         * JvmStatic makes this callable as a plain static method, IABPlugin.instance(), from
         * Java-side code. The object is created on the first call and the same one is returned
         * after that.
         */
        @JvmStatic
        fun instance(): IABPlugin {
            if (instance == null) {
                instance = IABPlugin()
                Log.i(TAG, "instance created")
            }

            return instance!!
        }
    }

    private lateinit var initializeCallback: InitializeCallback

    private lateinit var purchaseCallback: PurchaseCallback

    private lateinit var consumeCallback: ConsumeCallback

    private lateinit var queryInventoryCallback: QueryInventoryCallback

    // クラスフィールドに保存するpurchase情報
    private val purchasesResult: HashSet<Purchase> = HashSet()

    /**
     * Product details from the latest inventory query: the INAPP results, with the SUBS results
     * appended when subscriptions are supported. purchaseProduct can only buy ids found here.
     */
    private var skus: List<ProductDetails> = emptyList()

    /**
     * Time in milliseconds of the last onPurchasesUpdated call that was handled. It starts at 0,
     * so the first update always passes the 100 ms check.
     */
    private var beginTime: Long = 0

    /**
     * Tied to the main looper, so delayed reconnect attempts run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Delay before the next reconnect attempt. It doubles after each attempt, up to a ceiling.
     */
    private var reconnectMilliseconds = 1000L

    /**
     * Set only by init. The query and consume paths check isInitialized before use, and return
     * early if it is not set.
     */
    private lateinit var playStoreBillingClient: BillingClient

    // InventoryがQueryされたか
    private var hasQueriedInventory = false

    private var pluginLogger = IABPluginLogger()

    private var unityPlayerClass: Class<*>? = null
    private var unityPlayerActivityField: Field? = null

    /**
     * Resolves UnityPlayer and its static currentActivity field once by reflection. If either is
     * missing, both fields stay null, getActivity returns null, and the failure is only logged.
     */
    init {
        try {
            unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer")
            unityPlayerActivityField = Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity")
        } catch (e: ClassNotFoundException) {
            pluginLogger.infomation(LOG_TAG, "could not find UnityPlayer class: ${e.message}")
        } catch (e: NoSuchFieldException) {
            pluginLogger.infomation(LOG_TAG, "No such field : ${e.message}")
        }
    }

    /**
     * The return inside let leaves the whole method. If the field is missing, or reading or
     * casting it throws, control falls through to the error log and null is returned.
     */
    private fun getActivity(): Activity? {
        unityPlayerActivityField?.let {
            try {
                // currentActivity is a static field, so the receiver passed to get is not used for
                // the lookup.
                return unityPlayerActivityField!!.get(unityPlayerClass)  as Activity
            } catch (e: Exception) {
                pluginLogger.infomation(LOG_TAG, "error getting currentActivity: ${e.message}")
            }
        }
        pluginLogger.error(LOG_TAG, "could not find com.unity3d.player.UnityPlayer currentActivity")
        return null
    }

    /**
     * Must run before any other billing call, because it creates playStoreBillingClient. The key
     * is stored in Security, where isSignatureValid reads it for every later purchase check.
     */
    fun init(publicKey: String, callback: InitializeCallback) {

        initializeCallback = callback

        Security.BASE_64_ENCODED_PUBLIC_KEY = publicKey

        pluginLogger.debug(LOG_TAG, "start instantiateAndConnectToPlayBillingService")

        instantiateAndConnectToPlayBillingService()
    }

    private fun instantiateAndConnectToPlayBillingService() {
        // The not-null assertion throws NullPointerException if no current activity can be found.
        // Only its application context is kept by the client.
        val activity = getActivity()!!
        playStoreBillingClient = BillingClient.newBuilder(activity.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        // Setup finishes later, in onBillingSetupFinished, which reports BillingSupported or
        // BillingNotSupported to the game.
        connectToPlayBillingService()
    }

    /**
     * Starts a connection only when the client is not ready. It returns true if a connection
     * attempt was started and false if the client was already ready.
     */
    private fun connectToPlayBillingService(): Boolean {
        pluginLogger.debug(LOG_TAG, "connectToPlayBillingService")
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * BILLING_UNAVAILABLE and every other failure code take the same path: they send
     * BillingNotSupported with the library's debug message.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // The billing client is ready. You can query purchases here.
                // This doesn't mean that your app is set up correctly in the console -- it just
                // means that you have a connection to the Billing service.
                pluginLogger.debug(LOG_TAG, "onBillingSetupFinished successfully")
                UnitySendMessage("BillingSupported", "")
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                pluginLogger.debug(LOG_TAG, billingResult.debugMessage)
                UnitySendMessage("BillingNotSupported", billingResult.debugMessage)
            }
            else -> {
                pluginLogger.debug(LOG_TAG, billingResult.debugMessage)
                UnitySendMessage("BillingNotSupported", billingResult.debugMessage)
            }
        }
    }

    /**
     * Looks up the static UnitySendMessage(String, String, String) on each call and always targets
     * the IABManager game object. A null parameter is sent as an empty string. Any reflection
     * failure is logged, and the message is dropped.
     */
    private fun UnitySendMessage(method: String, parameter: String?) {
        try {
            val cls = Class.forName("com.unity3d.player.UnityPlayer")
            val getMethod =
                cls.getMethod("UnitySendMessage", String::class.java, String::class.java, String::class.java)
            getMethod.invoke(unityPlayerClass, "IABManager", method, parameter.orEmpty())
        } catch (e: Exception) {
            pluginLogger.infomation(LOG_TAG, "Could not find UnitySendMessage method. ${e.message}")
        }
    }

    /**
     * Each disconnect schedules one more attempt, and the wait before the next one grows.
     */
    override fun onBillingServiceDisconnected() {
        pluginLogger.debug(LOG_TAG, "onBillingServiceDisconnected")
        retryBillingServiceConnectionWithExponentialBackoff()
    }

    /**
     * Posts startConnection after the current delay, then doubles the delay, capped at 15 × 60 ×
     * 1000 = 900000 ms. Starting from 1000 ms the delays run 1000, 2000, 4000 and on to 512000 ms;
     * the next doubling gives 1024000, which min cuts to 900000.
     */
    private fun retryBillingServiceConnectionWithExponentialBackoff() {
        pluginLogger.debug(LOG_TAG, "retryBillingServiceConnectionWithExponentialBackoff, reconnectTime:$reconnectMilliseconds")
        handler.postDelayed(
            { playStoreBillingClient.startConnection(this) },
            reconnectMilliseconds
        )
        reconnectMilliseconds = min(reconnectMilliseconds * 2, 15L * 60L * 1000L)
    }

    /**
     * Each call replaces the stored callback. The outcome reaches the game as
     * QueryInventorySucceeded or QueryInventoryFailed.
     */
    fun queryInventory(skus: Array<String>, callback: QueryInventoryCallback) {

        queryInventoryCallback = callback

        pluginLogger.infomation(LOG_TAG, "queryInventory:${skus.joinToString()}")
        querySkuDetailsAsync(skus.toList())
    }

    //　productDetailの問い合わせ
    private fun querySkuDetailsAsync(skuList: List<String>) {
        // The method leaves silently, apart from a warning, when init has not run; the game gets
        // no message in that case.
        if (!this::playStoreBillingClient.isInitialized) {
            pluginLogger.warn(LOG_TAG, "PlayStoreBillingClient Is Not Initialized.")
            return
        }

        pluginLogger.debug(LOG_TAG, "querySkuDetailsAsync skuList[${skuList.joinToString()}]")

        // Each requested id is first looked up as a one-time INAPP product. The same ids are
        // queried again as SUBS once this step succeeds.
        val products: MutableList<QueryProductDetailsParams.Product> = mutableListOf()
        for (sku in skuList) {
            products.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        }

        // The list is empty only when no ids were passed in. The game is told at once and the
        // billing service is not called.
        if (products.isEmpty()) {
            UnitySendMessage("QueryInventoryFailed", "product list is empty.")
            return
        }

        val params: QueryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()
        playStoreBillingClient.queryProductDetailsAsync(
            params
        ) { billingResult, skuDetailsList ->
            pluginLogger.debug(
                LOG_TAG,
                "querySkuDetailsAsync SkuType.INAPP billingResult1:${billingResult.responseCode}. skuDetailsList1:$skuDetailsList"
            )

            hasQueriedInventory = true
            this.skus = skuDetailsList // 追加はされない
            // Only an OK result moves on. Subscriptions are then queried when supported; otherwise
            // purchases are loaded directly, with fromQuerySkuDetail true so that processPurchases
            // builds the inventory reply.
            if (billingResult.responseCode == BillingResponseCode.OK) {
                if (isSubscriptionSupported()) {
                    val subProducts: MutableList<QueryProductDetailsParams.Product> = mutableListOf()
                    for (sku in skuList) {
                        subProducts.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                        )
                    }

                    val subParams: QueryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                            .setProductList(subProducts)
                            .build()
                    playStoreBillingClient.queryProductDetailsAsync(
                        subParams
                    ) { billingResult2, skuDetailsList2 ->
                        pluginLogger.debug(
                            LOG_TAG,
                            "querySkuDetailsAsync SkuType.SUBS billingResult2:${billingResult2.responseCode}. skuDetailsList2:$skuDetailsList2"
                        )
                        hasQueriedInventory = true
                        // Appends to the INAPP list stored above. Asking for ids ["a", "b"] where
                        // only "b" is a subscription gives the INAPP details followed by b's SUBS
                        // details.
                        this.skus = this.skus + skuDetailsList2
                        if (billingResult2.responseCode == BillingResponseCode.OK) {
                            queryPurchasesAsync(true)
                        } else {
                            UnitySendMessage("QueryInventoryFailed", billingResult2.debugMessage)
                            pluginLogger.error(LOG_TAG, billingResult2.debugMessage)
                        }
                    }
                } else {
                    queryPurchasesAsync(true)
                }
            } else {
                pluginLogger.debug(LOG_TAG, "querySkuDetailsAsync for BillingClient.\u5931\u6557")
                UnitySendMessage("QueryInventoryFailed", billingResult.debugMessage)
                pluginLogger.error(LOG_TAG, billingResult.debugMessage)
            }
        }
    }

    /**
     * Rebuilds purchasesResult from the library, INAPP first and then SUBS when supported. With
     * goNext true, the full set goes to processPurchases; with goNext false, only withComsume
     * runs, which lets consumeProduct search a fresh set.
     */
    private fun queryPurchasesAsync(
        fromQuerySkuDetail: Boolean,
        goNext: Boolean = true,
        withComsume: () -> Unit = {}
    ) {
        pluginLogger.debug(LOG_TAG, "queryPurchasesAsync called");
        if (!this::playStoreBillingClient.isInitialized) {
            pluginLogger.warn(LOG_TAG, "PlayStoreBillingClient Is Not Initialized.")
            return
        }
        // Cleared before the query, so purchases that the library no longer returns drop out of
        // the cache.
        purchasesResult.clear()

        CoroutineScope(Job() + Dispatchers.IO).launch {

            playStoreBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            ) { billingResult, list ->
                pluginLogger.debug(LOG_TAG, "queryPurchasesAsync INAPP results: ${list.size}")
                // Any INAPP purchases are added before the SUBS query starts. The set is complete
                // only when the inner callback runs.
                purchasesResult.addAll(list)

                // subscriptionもsetで持っておく
                if (isSubscriptionSupported()) {
                    playStoreBillingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
                    ) { billingResult_sub, list_sub ->
                        pluginLogger.debug(LOG_TAG, "queryPurchasesAsync SUBS results: ${list_sub.size}")
                        purchasesResult.addAll(list_sub)

                        if (goNext) {
                            processPurchases(purchasesResult, fromQuerySkuDetail)
                        } else {
                            pluginLogger.debug(LOG_TAG,"subs support , withComsume() called")
                            withComsume()
                        }
                    }
                } else {
                    if (goNext) {
                        processPurchases(purchasesResult, fromQuerySkuDetail)
                    } else {
                        pluginLogger.debug(LOG_TAG,"subs not support , withComsume() called")
                        withComsume()
                    }
                }
            }
        }
    }

    /**
     * Loads all current purchases and reports them as PurchaseSucceeded, or as PurchaseFailed for
     * a pending one, because fromQuerySkuDetail is false.
     */
    fun queryPurchases(callback: PurchaseCallback) {

        purchaseCallback = callback

        queryPurchasesAsync(false)
    }

    /**
     * Needs a finished inventory query: the id is matched, ignoring case, only against the stored
     * product details. An already-owned id still goes on to the billing flow; the match is only
     * logged.
     */
    fun purchaseProduct(
        _sku: String,
        developerPayload: String,
        callback: PurchaseCallback
    ) {
        purchaseCallback = callback

        if (!hasQueriedInventory) {
            pluginLogger.warn(LOG_TAG, IABConstants.NOT_QUERY_INVENTORY_ERROR)
        }

        if (getPurchasedProductForSku(_sku) != null) {
            pluginLogger.infomation(LOG_TAG, "Attempting to purchase an item that has already been purchased. That is probably not good idea: $_sku")
        }

        if (hasQueriedInventory) {
            var canPurchase = false

            for (productDetails in this.skus) {
                if (productDetails.productId.equals(_sku, ignoreCase = true)) {
                    // The current activity must exist here; otherwise the not-null assertion
                    // throws. Only the first matching product is launched.
                    this.launchBillingFlow(
                        getActivity()!!,
                        productDetails,
                         developerPayload
                    )
                    canPurchase = true
                    break
                }
            }

            if (!canPurchase) {
                pluginLogger.warn(LOG_TAG, "CANNOT fetch sku type due to inventory returned no valid skus.")
            }
        } else {
            pluginLogger.warn(LOG_TAG, "CANNOT fetch sku type due to inventory not being queried .")
        }
    }

    /**
     * The result of a billing flow arrives here, not from purchaseProduct.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        pluginLogger.debug(LOG_TAG, "onPurchasesUpdated called:responseCode:${billingResult.responseCode}")

        val endTime = System.currentTimeMillis()
        pluginLogger.debug(LOG_TAG, "onPurchasesUpdated endTime - beginTime:${endTime - beginTime}")
        // Drops an update that comes within 100 ms of the last handled one. If one was handled at
        // 5000 ms, one at 5080 (gap 80) is ignored and beginTime stays 5000, while one at 5120
        // (gap 120) is handled.
        if (endTime - beginTime > 100) { // 前回から100ms以内の通知は無視する
            beginTime = endTime
            when (billingResult.responseCode) {
                BillingResponseCode.USER_CANCELED -> UnitySendMessage("PurchaseCancelled", null)
                BillingResponseCode.OK -> {
                    if (purchases != null) {
                        // An OK result with a null list sends nothing to the game.
                        processPurchases(purchases.toSet(), false)
                    }
                }
                BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    pluginLogger.debug(LOG_TAG, billingResult.debugMessage)
                    // When the item is already owned, purchases are reloaded, so the owned
                    // purchase is reported as PurchaseSucceeded.
                    queryPurchasesAsync(false)
                }
                BillingResponseCode.SERVICE_DISCONNECTED -> {
                    // Only starts reconnecting; the game gets no message for this purchase
                    // attempt.
                    connectToPlayBillingService()
                }
                else -> {
                    pluginLogger.infomation(LOG_TAG, billingResult.debugMessage)
                    UnitySendMessage("PurchaseFailed", billingResult.debugMessage)
                }
            }
        }
    }

    // `purchases` 一覧の署名をチェックして、結果を Unity に送る
    private fun processPurchases(purchases: Set<Purchase>, fromQuerySkuDetail: Boolean) =
        CoroutineScope(Job() + Dispatchers.IO).launch {
            pluginLogger.debug(LOG_TAG, "processPurchases called")
            pluginLogger.debug(LOG_TAG, "processPurchases purchasesResult $purchases")

            val restorePurchasesJson = JSONObject()
            val purchaseList = JSONArray()
            val skuList = JSONArray()
            // Holds only the latest passing purchase. If two purchases pass, PurchaseSucceeded
            // carries just the one met last in the set's iteration order.
            var result = JSONObject()
            var pendingPurchase: Purchase? = null
            if (purchases.isNotEmpty()) {
                for (purchase in purchases) {
                    pluginLogger.debug(LOG_TAG, "processPurchases purchaseState ${purchase.purchaseState}. SKU:${purchase.products.first()}")

                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        // A purchased item whose signature fails is left out of every message. It
                        // also adds nothing to purchasesResult here.
                        if (isSignatureValid(purchase)) {
                            purchasesResult.add(purchase)
                            // The parsed purchase fields are sent together with the raw
                            // originalJson string and its signature, so the receiver has the exact
                            // signed text.
                            result = JSONObject(purchase.originalJson)
                                .put("originalJson", purchase.originalJson)
                                .put("signature", purchase.signature)
                            purchaseList.put(result)
                        }
                    } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        purchasesResult.add(purchase)
                        pluginLogger.debug(LOG_TAG, "Received a pending purchase of SKU: ${purchase.products.first()}")
                        pendingPurchase = purchase
                    }
                }
                // The purchases key is left out completely when the set is empty.
                restorePurchasesJson.put("purchases", purchaseList)
            }

            if (fromQuerySkuDetail) {
                for (productDetails in skus) {
                    pluginLogger.infomation(LOG_TAG, "商品詳細：" + productDetails.toString())

                    if (productDetails.productType == BillingClient.ProductType.SUBS){
                        // subs は、基本プラン（offerId なし）のオファーだけに filter する
                        val subscriptionOfferDetailsList = productDetails.subscriptionOfferDetails?.filter { it.offerId == null }

                        val skuJson = JSONObject()
                            .put("productId", productDetails.productId)
                            .put("type", productDetails.productType)
                            .put("price", subscriptionOfferDetailsList?.firstOrNull()?.pricingPhases?.getPricingPhaseList()?.firstOrNull()?.formattedPrice)
                            .put("price_currency_code", subscriptionOfferDetailsList?.firstOrNull()?.pricingPhases?.getPricingPhaseList()?.firstOrNull()?.priceCurrencyCode)
                            .put("title", productDetails.title)
                            .put("price_amount_micros", subscriptionOfferDetailsList?.firstOrNull()?.pricingPhases?.getPricingPhaseList()?.firstOrNull()?.priceAmountMicros)
                            .put("description", productDetails.description)

                        skuList.put(skuJson)
                    } else {
                        val skuJson = JSONObject()
                            .put("productId", productDetails.productId)
                            .put("type", productDetails.productType)
                            .put("price", productDetails.oneTimePurchaseOfferDetails?.formattedPrice)
                            .put("price_currency_code", productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode)
                            .put("title", productDetails.title)
                            .put("price_amount_micros", productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros)
                            .put("description", productDetails.description)

                        skuList.put(skuJson)
                    }
                }
                restorePurchasesJson.put("skus", skuList)
                UnitySendMessage("QueryInventorySucceeded", restorePurchasesJson.toString())
            } else if (result.length() > 0) {
                UnitySendMessage("PurchaseSucceeded", result.toString())
            } else {
                // A pending purchase is reported only when no purchased item passed. If neither
                // exists, nothing is sent.
                if (pendingPurchase != null) {
                    UnitySendMessage("PurchaseFailed", "Received a pending purchase of SKU:${pendingPurchase.products.first()}")
                }
            }
        }

    @Throws(IOException::class)
    private fun isSignatureValid(purchase: Purchase): Boolean {
        // Reads the key that init stored. Whatever Security.verifyPurchase returns decides whether
        // processPurchases reports the purchase.
        return Security.verifyPurchase(Security.BASE_64_ENCODED_PUBLIC_KEY, purchase.originalJson, purchase.signature)
    }

    /**
     * Returns true only for an OK response. A disconnect starts a reconnect and counts as
     * unsupported, so the callers go on with INAPP data only.
     */
    private fun isSubscriptionSupported(): Boolean {
        var succeeded = false
        val billingResult = playStoreBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)

        when (billingResult.responseCode) {
            BillingResponseCode.SERVICE_DISCONNECTED -> connectToPlayBillingService()
            BillingResponseCode.OK -> succeeded = true
            else -> pluginLogger.warn(LOG_TAG, """isSubscriptionSupported() error: ${billingResult.debugMessage}""")
        }
        return succeeded
    }

    /**
     * Builds a one-item product list: INAPP products need no offer token. Subscriptions take the
     * first offer that has an offerId, and fall back to the first base-plan offer.
     */
    private fun launchBillingFlow(activity: Activity, productDetails: ProductDetails, developerPayload: String?) {

        pluginLogger.infomation(LOG_TAG, "productDetails,productId：${productDetails.productId}")
        pluginLogger.infomation(LOG_TAG, "oneTimePurchaseOfferDetails：${productDetails.oneTimePurchaseOfferDetails?.formattedPrice}")

        val filteredOfferDetails = productDetails.subscriptionOfferDetails?.filter { it.offerId != null }
        val filteredOfferDetailsBasePlan = productDetails.subscriptionOfferDetails?.filter { it.offerId == null }
        val offer = filteredOfferDetails?.firstOrNull()?.offerToken
        val offerBasePlan = filteredOfferDetailsBasePlan?.firstOrNull()?.offerToken
        val productDetailsParamsList = mutableListOf<BillingFlowParams.ProductDetailsParams>()
        // BillingFlowParams を構築
        if (productDetails.productType == BillingClient.ProductType.INAPP) {
            pluginLogger.infomation(LOG_TAG, "productType：${BillingClient.ProductType.INAPP}")
            productDetailsParamsList.add(
                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            )
        } else {
            // add returns true, so when an offer token exists this let yields a value and the
            // later Elvis branches are skipped.
            offer?.let {
                pluginLogger.infomation(LOG_TAG, "offerId not null, OfferToken：${it}")
                productDetailsParamsList.add(
                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(it)
                        .build()
                )
            } ?: offerBasePlan?.let {
                pluginLogger.infomation(LOG_TAG, "offerId null, BasePlan OfferToken：${it}")
                productDetailsParamsList.add(
                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(it)
                        .build()
                )
            } ?: UnitySendMessage("PurchaseFailed", "offerToken is null")
        }

        // Launch the billing flow
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        playStoreBillingClient.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * Compares only the first product id of each purchase, ignoring case. When several purchases
     * match, the set's iteration order decides which one is returned.
     */
    private fun getPurchasedProductForSku(sku: String): Purchase? {
        for (purchase in purchasesResult) {
            if (purchase.products.first().equals(sku, ignoreCase = true)) {
                return purchase
            }
        }
        return null
    }

    /**
     * Stores the callback, then refreshes the purchase set before searching it. Only a purchase in
     * the PURCHASED state is consumed; a pending or unknown id gets ConsumePurchaseFailed.
     */
    fun consumeProduct(sku: String, callback: ConsumeCallback) {

        consumeCallback = callback

        pluginLogger.debug(LOG_TAG, "consumeProduct")

        if (!this::playStoreBillingClient.isInitialized) {
            pluginLogger.warn(LOG_TAG, "PlayStoreBillingClient Is Not Initialized.")
            return
        }

        // goNext false keeps processPurchases from running. The lambda runs after the INAPP query,
        // or after the SUBS query when subscriptions are supported.
        queryPurchasesAsync(false, false, withComsume = {
                val purchase = getPurchasedProductForSku(sku)
                if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    handleConsumablePurchasesAsync(mutableListOf(purchase))
                } else {
                    pluginLogger.infomation(
                        LOG_TAG, "Attempting to consume an item that has not been purchased. sku: $sku, purchaseState:${purchase?.purchaseState}"
                    )
                    UnitySendMessage(
                        "ConsumePurchaseFailed",
                        "$sku: you cannot consume product that has not been purchased or if you have not first queried your inventory to retreive the purchases."
                    )
                }
            })
    }

    /**
     * Consumes each purchase. If the consume fails, the same token is acknowledged instead, and
     * either success removes the purchase from purchasesResult and sends ConsumePurchaseSucceeded
     * with its original JSON.
     */
    private fun handleConsumablePurchasesAsync(consumables: List<Purchase>) {
        pluginLogger.debug(LOG_TAG, "handleConsumablePurchasesAsync called")

        for (purchase in consumables) {
            pluginLogger.debug(LOG_TAG, "handleConsumablePurchasesAsync ${purchase.products.first()}:purchaseState:${purchase.purchaseState}")
            val params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            playStoreBillingClient.consumeAsync(
                params
            ) { billingResult, purchaseToken ->
                pluginLogger.debug(
                    LOG_TAG,
                    "responseCode:${billingResult.responseCode},debugMessage:${billingResult.debugMessage}"
                )
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Handle the success of the consume operation.
                    if (purchasesResult.contains(purchase)) {
                        pluginLogger.debug(LOG_TAG, "handleConsumablePurchasesAsync:contains:remove:sku: ${purchase.products.first()},orderId: ${purchase.orderId}")
                        // The set changes only after the library confirms the consume, so a failed
                        // consume keeps the purchase findable.
                        purchasesResult.remove(purchase)
                    }
                    UnitySendMessage("ConsumePurchaseSucceeded", JSONObject(purchase.originalJson).toString())
                } else {
                    pluginLogger.debug(LOG_TAG, "acknowledgeNonConsumablePurchasesAsync ${purchase.products.first()}:purchaseState:${purchase.purchaseState}")
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                    // Runs for any consume failure code. If the acknowledge also fails, the game
                    // gets its debug message as ConsumePurchaseFailed.
                    playStoreBillingClient.acknowledgePurchase(
                        acknowledgePurchaseParams
                    ) { billingResult ->
                        pluginLogger.debug(
                            LOG_TAG,
                            "responseCode:${billingResult.responseCode},debugMessage:${billingResult.debugMessage}"
                        )
                        when (billingResult.responseCode) {
                            BillingClient.BillingResponseCode.OK -> {
                                if (purchasesResult.contains(purchase)) {
                                    // Purchaseを持っている場合は削除
                                    purchasesResult.remove(purchase)
                                }
                                UnitySendMessage("ConsumePurchaseSucceeded", JSONObject(purchase.originalJson).toString())
                            }
                            else -> {
                                pluginLogger.debug(LOG_TAG,"acknowledgeNonConsumablePurchasesAsync response is ${billingResult.responseCode}, ${billingResult.debugMessage}")
                                // Handle error.
                                UnitySendMessage("ConsumePurchaseFailed", billingResult.debugMessage)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns debug logging on or off for IABPluginLogger, which pluginLogger is an instance of.
     */
    fun useDebugLog(isUseDebugLog: Boolean) {
        IABPluginLogger.setDebug(isUseDebugLog)
    }
}
