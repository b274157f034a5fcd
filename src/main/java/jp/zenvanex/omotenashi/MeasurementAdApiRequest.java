/*
 * Records an ad click with the "MeasurementAd" endpoint and then opens the landing page.
 * sendMeasurementAd sends device details, the ad ID and the advertising data through
 * OmotenashiApiTask rather than the wait task the other requests use. The response must carry a
 * "redirect" URL. When it is an http or https URL, onRequestSuccess launches a VIEW intent for it
 * through the stored Context and then notifies the optional listener.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ReadTimeout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MeasurementAd クラス。
 */
class MeasurementAdApiRequest extends AbstractApiRequest {
    private static final String ENDPOINT = "MeasurementAd";

    private static final String KEY_AD_ID = "AD_ID";

    private final int mAdId;
    /**
     * This is the Context passed to sendMeasurementAd, kept so that onRequestSuccess can start the
     * viewing activity once the response arrives.
     */
    @NonNull
    private final Context mContext;
    /**
     * May be null; getInstanceForTest always passes null.
     */
    @Nullable
    private final MeasurementAdApiListener mListener;

    private MeasurementAdApiRequest(@NonNull Context context, int adId, @Nullable MeasurementAdApiListener listener) {
        mContext = context;
        mAdId = adId;
        mListener = listener;
    }

    /**
     * 広告 ID を計測用 ID に変換して広告をクリックします。
     *
     * @param context 各種 SDK 機能を取得するための Context。
     * @param adId 広告 ID。
     */
    @MainThread
    public static void sendMeasurementAd(@NonNull Context context, int adId, @Nullable MeasurementAdApiListener listener) {
        final MeasurementAdApiRequest instance = new MeasurementAdApiRequest(context, adId, listener);
        instance.doSend(new OmotenashiApiTask(instance,
                true,
                ReadTimeout.NORMAL), true);
    }

    @NonNull
    @Override
    public ApiRequestUrl getUrl() {
        return new OmotenashiApiRequestUrl(ENDPOINT);
    }

    @NonNull
    @Override
    public ApiRequestBody getBody() {
        final UrlEncodedApiRequestBody.Builder builder = new UrlEncodedApiRequestBody.Builder();
        builder.addParam("DEVICE_MODEL", Build.DEVICE);
        builder.addParam("OS", "Android");
        builder.addParam("OS_VERSION", Build.VERSION.RELEASE);
        builder.addParam("CARRIER", Build.BRAND);
        builder.addParam("SCREEN_SIZE", FingerprintUtil.getScreenSizeDescription());
        builder.addParam("IP_ADDRESS", FingerprintUtil.getIpAddress());
        builder.addParam("DEVICE_INFO", FingerprintUtil.getDeviceInfoHash());
        // The ad ID is the only request-specific field; the other device fields are the same ones
        // the install request sends.
        builder.addParam(KEY_AD_ID, String.valueOf(mAdId));
        builder.addParam("ADVERTISING_ID", AdvertisingId.getInstance().getAdvertisingId());
        builder.addParam("AD_TRACKING_ENABLED", AdvertisingId.getInstance().isAdTrackingAvailable() ? "1" : "0");

        return builder.build();
    }

    @NonNull
    @Override
    public ApiRequestHeader getHeader() {
        return new OmotenashiApiRequestHeader();
    }

    @Override
    public void onRequestSuccess(@NonNull String response) {

        try {
            final JSONObject json = new JSONObject(response);
            // A missing "redirect" key throws here and is only logged, so no activity starts and
            // the listener is not called.
            final String uri = json.getString("redirect");

            if (URLUtil.isNetworkUrl(uri)) {
                OmoteLog.i("Redirect URI: %s", uri);
                // Start an activity to show the URI.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                // FLAG_ACTIVITY_NEW_TASK is needed because mContext may be a non-Activity context,
                // and Android will not start an activity from one without this flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

                // The listener fires only after startActivity returns, so it marks a launched
                // redirect, not merely a successful response.
                if (mListener != null) {
                    mListener.onRequestSuccess();
                }
            } else {
                OmoteLog.w("Redirect URI is invalid: %s", uri);
            }
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
    }

    @NonNull
    public static MeasurementAdApiRequest getInstanceForTest(@NonNull Context context, int adId) {
        return new MeasurementAdApiRequest(context, adId, null);
    }
}
