// Stand-in for Google Play billing (the store is not rebuilt): only what IABPlugin calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
