/*
 * Process-wide holder for the advertising ID and the limit-ad-tracking flag, which the request
 * classes read when building their bodies. fetchAdvertisingIdAsync queries Google Play Services in
 * the background and stores the result on the main thread in onPostExecute. Until that completes,
 * or if it fails, the getters return the initial field values.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import jp.zenvanex.omotenashi.core.OmoteLog;

public class AdvertisingId {
    @NonNull
    private String mAdvertisingId = "";

    /**
     * Null until a fetch succeeds; isAdTrackingAvailable treats null as unavailable.
     */
    @Nullable
    private Boolean mIsLimitAdTracking;

    private AdvertisingId() {
    }

    @NonNull
    public static AdvertisingId getInstance() {
        return Holder.sInstance;
    }

    public void fetchAdvertisingIdAsync(@NonNull final Context context) {
        new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {
            @Nullable
            @Override
            protected AdvertisingIdClient.Info doInBackground(Void... params) {
                try {
                    return AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    OmoteLog.w("Google Play Service is not available: %s", e.getMessage());
                } catch (IOException e) {
                    OmoteLog.w("Cannot get Advertising ID: %s", e.getMessage());
                }
                // For any of the caught failures null is returned, and onPostExecute then leaves
                // both fields unchanged.
                return null;
            }

            @Override
            protected void onPostExecute(@Nullable AdvertisingIdClient.Info info) {
                if (info != null) {
                    OmoteLog.v("==========AdvertisingId: %s", info.getId());
                    mAdvertisingId = info.getId();
                    mIsLimitAdTracking = info.isLimitAdTrackingEnabled();
                } else {
                    OmoteLog.v("==========AdvertisingId: is null");
                }
            }
        }.execute();
    }

    @NonNull
    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    public boolean isAdTrackingAvailable() {
        // True only when a fetch succeeded and limit-ad-tracking is off; false before the first
        // fetch, after a failed fetch, or when the user has limited tracking.
        return mIsLimitAdTracking != null && !mIsLimitAdTracking;
    }

    /**
     * Lazy holder: the singleton is created on the first getInstance call, and class
     * initialization guarantees there is only one instance.
     */
    private static class Holder {
        private static final AdvertisingId sInstance = new AdvertisingId();
    }
}
