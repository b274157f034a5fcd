// Stand-in for Google Play billing (the store is not rebuilt): only what IABPlugin calls.
// A purchase is its original JSON (productId, purchaseToken, orderId, purchaseState) and the
// store's signature of it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Reads only productId; the library also reads a productIds array holding several products.
     */
    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    /**
     * Returns the stored number unchanged, whereas the library turns the JSON's pending code into
     * PENDING.
     */
    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.PURCHASED);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Purchase && originalJson.equals(((Purchase) o).originalJson)
                && signature.equals(((Purchase) o).signature);
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
