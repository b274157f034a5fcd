// Stand-in for Google Play billing (the store is not rebuilt): only what IABPlugin calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
