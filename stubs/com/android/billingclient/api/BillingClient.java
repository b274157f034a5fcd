// Stand-in for Google Play billing (the store is not rebuilt): only what IABPlugin calls. It
// answers unpaid: it knows no products and no purchases, and a billing flow yields no purchase,
// unless a test's own call adds one to Store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * In this stub the context is ignored and build() checks nothing, unlike Play Billing, whose
     * build() throws IllegalArgumentException when no purchases-updated listener was set.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * In this stub, setup answers at once on the calling thread with Store.setupResponseCode,
     * unlike the real client, which binds to the Play Store service and reports asynchronously.
     */
    public void startConnection(BillingClientStateListener listener) {
        Store.client = this;
        Store.stateListener = listener;
        ready = Store.setupResponseCode == BillingResponseCode.OK;
        listener.onBillingSetupFinished(result(Store.setupResponseCode));
    }

    /**
     * In this stub any feature name counts as supported once the client is ready, whereas the real
     * client checks the named feature.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails details : Store.products) {
                if (details.getProductId().equals(product.productId)
                        && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        listener.onProductDetailsResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : Store.purchases) {
            if (params.productType.equals(Store.typeOf(purchase.getProducts().get(0)))) {
                found.add(purchase);
            }
        }
        listener.onQueryPurchasesResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), found);
    }

    /**
     * In this stub no purchase screen is shown: the parameters are only recorded, and the flow's
     * result arrives only when a test calls Store.finishFlow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        Store.launchedFlows.add(params);
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = Store.consumeResponseCode;
        if (code == BillingResponseCode.OK && !Store.removePurchase(params.purchaseToken)) {
            code = BillingResponseCode.ITEM_NOT_OWNED;
        }
        listener.onConsumeResponse(result(code), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        boolean owned = false;
        for (Purchase purchase : Store.purchases) {
            owned |= purchase.getPurchaseToken().equals(params.purchaseToken);
        }
        listener.onAcknowledgePurchaseResponse(result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "response code " + code);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    /**
     * What the store knows. Empty until a test's own call fills it.
     */
    public static final class Store {
        public static int setupResponseCode = BillingResponseCode.OK;
        public static int consumeResponseCode = BillingResponseCode.OK;
        public static final List<ProductDetails> products = new ArrayList<>();
        public static final List<Purchase> purchases = new ArrayList<>();
        public static final List<BillingFlowParams> launchedFlows = new ArrayList<>();
        static BillingClient client;
        static BillingClientStateListener stateListener;

        private Store() {
        }

        public static void reset() {
            setupResponseCode = BillingResponseCode.OK;
            consumeResponseCode = BillingResponseCode.OK;
            products.clear();
            purchases.clear();
            launchedFlows.clear();
        }

        /** The connection to the store drops. */
        public static void disconnect() {
            client.ready = false;
            stateListener.onBillingServiceDisconnected();
        }

        /** The billing flow that was launched ends with this code and these purchases. */
        public static void finishFlow(int responseCode, List<Purchase> flowPurchases) {
            client.purchasesUpdatedListener.onPurchasesUpdated(result(responseCode), flowPurchases);
        }

        static String typeOf(String productId) {
            for (ProductDetails details : products) {
                if (details.getProductId().equals(productId)) {
                    return details.getProductType();
                }
            }
            return ProductType.INAPP;
        }

        static synchronized boolean removePurchase(String purchaseToken) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchases.remove(purchase);
                }
            }
            return false;
        }
    }
}
