/*
 * Requests ads of one type and position from the "Ad" endpoint and hands the parsed AdInfo array
 * to an AdApiListener. showAd builds the request, whose URL query and form body are fixed in the
 * constructor, then sends it through OmotenashiApiWaitTask with CONVERSION as the wait target. On
 * success the response is parsed with AdInfo.buildFromJsonString using the stored ad type, and the
 * listener is called on a newly started thread.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.EnumSet;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ReadTimeout;

/**
 * Ad リクエストクラス。
 */
class AdLinkApiRequest extends AbstractApiRequest {
    private static final String ENDPOINT = "Ad";

    public static final String AD_PARAM_TYPE_ICON = "ICON";
    public static final String AD_PARAM_TYPE_BANNER = "BANNER";
    public static final String AD_PARAM_TYPE_POPUP = "POPUP";
    public static final String AD_PARAM_POSITION_TOP_LEFT = "TOP_LEFT";
    public static final String AD_PARAM_POSITION_TOP_CENTER = "TOP_CENTER";
    public static final String AD_PARAM_POSITION_TOP_RIGHT = "TOP_RIGHT";
    public static final String AD_PARAM_POSITION_BOTTOM_LEFT = "BOTTOM_LEFT";
    public static final String AD_PARAM_POSITION_BOTTOM_CENTER = "BOTTOM_CENTER";
    public static final String AD_PARAM_POSITION_BOTTOM_RIGHT = "BOTTOM_RIGHT";

    /**
     * One URL object per request; the constructor adds SHOW_ID to it, and getUrl returns this same
     * object on every call.
     */
    @NonNull
    private final ApiRequestUrl mRequestUri = new OmotenashiApiRequestUrl(ENDPOINT);

    @NonNull
    private final UrlEncodedApiRequestBody mRequestBody;

    @NonNull
    private final String mAdType;

    @NonNull
    final private AdApiListener mListener;

    /**
     * 広告 ID を取得して広告を表示します。
     */
    @MainThread
    public static void showAd(@NonNull String adType, @NonNull String position, int showId, @NonNull AdApiListener listener) {
        // When API communication mode is off, this returns at once: no request is made and the
        // listener is never called.
        if (!ApiRequestMode.isEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、広告リクエストを行いません。");
            return;
        }

        final AdLinkApiRequest instance = new AdLinkApiRequest(adType, position, showId, listener);
        instance.doSend(new OmotenashiApiWaitTask(instance,
                EnumSet.of(OmotenashiApiWaitTask.WaitTarget.CONVERSION),
                false,
                ReadTimeout.NORMAL), false);
    }

    private AdLinkApiRequest(@NonNull String adType, @NonNull String position, int showId, @NonNull AdApiListener listener) {
        // SHOW_ID is sent twice, in the URL query here and again in the form body below.
        mRequestUri.addQueryParam("SHOW_ID", String.valueOf(showId));

        final UrlEncodedApiRequestBody.Builder builder = new UrlEncodedApiRequestBody.Builder();
        builder.addParam("AD_TYPE", adType);
        builder.addParam("POSITION", position);
        builder.addParam("SHOW_ID", String.valueOf(showId));
        builder.addParam("SIZE_TYPE", "1");
        builder.addParam("DISP_TYPE", "RETINA");
        builder.addParam("OS", "Android");
        // The advertising ID and tracking flag are read from the AdvertisingId singleton at
        // construction, so if its fetch has not finished yet, the values held at that moment are
        // sent.
        builder.addParam("ADVERTISING_ID", AdvertisingId.getInstance().getAdvertisingId());
        builder.addParam("AD_TRACKING_ENABLED", AdvertisingId.getInstance().isAdTrackingAvailable() ? "1" : "0");
        mRequestBody = builder.build();

        // Kept for onRequestSuccess, where it is stamped on every parsed AdInfo.
        mAdType = adType;
        mListener = listener;
    }

    @NonNull
    @Override
    public ApiRequestUrl getUrl() {
        return mRequestUri;
    }

    @NonNull
    @Override
    public ApiRequestBody getBody() {
        return mRequestBody;
    }

    @NonNull
    @Override
    public ApiRequestHeader getHeader() {
        return new OmotenashiApiRequestHeader();
    }

    @Override
    public void onRequestSuccess(@Nullable String response) {
        OmoteLog.i(response);
        // The listener gets no call when the response is null or cannot be parsed; only the log
        // line above happens.
        if (response != null) {
            final AdInfo[] info = AdInfo.buildFromJsonString(response, mAdType);
            if (info != null) {
                // The callback runs on a new background thread, not on the thread that delivered
                // the response, so listener code that touches views must switch to the main thread
                // itself.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onRequestSuccess(info);
                    }
                }).start();
            }
        }
    }

    @NonNull
    public static AdLinkApiRequest getInstanceForTest(@NonNull String adType, @NonNull String position, int showId, @NonNull AdApiListener listener) {
        return new AdLinkApiRequest(adType, position, showId, listener);
    }
}
