/*
 * Sends a lifetime-value measurement to the "MeasurementLTV" endpoint. sendLtv merges the caller's
 * parameters and the LTV ID into a new map. getBody writes every entry of that map as a form
 * field, followed by the advertising ID and the tracking flag. The request goes through
 * OmotenashiApiWaitTask with CONVERSION as the wait target, and this class overrides no response
 * handler.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ReadTimeout;

/**
 * LTV リクエストクラス。
 */
class LtvApiRequest extends AbstractApiRequest  {
    private static final String ENDPOINT = "MeasurementLTV";

    public static final String LTV_PARAM_ID = "LTV_PARAM_ID";
    public static final String LAV_PARAM_CURRENCY = "LTV_PARAM_CURRENCY";
    public static final String LTV_PARAM_PRICE = "LTV_PARAM_PRICE";
    public static final String LTV_PARAM_QUANTITY = "LTV_PARAM_QUANTITY";
    public static final String LTV_PARAM_SKU = "LTV_PARAM_SKU";

    /**
     * Keys become form field names; values are sent as given.
     */
    private final Map<String, String> mParameters;

    private LtvApiRequest(@NonNull Map<String, String> parameters) {
        mParameters = parameters;
    }

    /**
     * LTV 計測を実行します。
     *
     * @param id LTV ID。
     * @param params パラメータ群。
     */
    @MainThread
    public static void sendLtv(int id, @NonNull Map<String, String> params) {
        if (!ApiRequestMode.isEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、LTV 計測を行いません。");
            return;
        }

        // Copying leaves the caller's map unmodified, and the put overrides any LTV_PARAM_ID the
        // caller passed; e.g. sendLtv(7, {LTV_PARAM_PRICE=100}) gives {LTV_PARAM_PRICE=100,
        // LTV_PARAM_ID=7}.
        Map<String, String> allParameters = new HashMap<>(params);
        allParameters.put(LTV_PARAM_ID, String.valueOf(id));
        final LtvApiRequest instance = new LtvApiRequest(allParameters);
        instance.doSend(new OmotenashiApiWaitTask(instance,
                EnumSet.of(OmotenashiApiWaitTask.WaitTarget.CONVERSION),
                true,
                ReadTimeout.NORMAL), false);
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
        // HashMap iteration order is unspecified, so the order of these fields in the body can
        // differ between runs.
        for (Map.Entry<String, String> entry : mParameters.entrySet()) {
            builder.addParam(entry.getKey(), entry.getValue());
        }
        builder.addParam("ADVERTISING_ID", AdvertisingId.getInstance().getAdvertisingId());
        builder.addParam("AD_TRACKING_ENABLED", AdvertisingId.getInstance().isAdTrackingAvailable() ? "1" : "0");
        return builder.build();
    }

    @NonNull
    @Override
    public ApiRequestHeader getHeader() {
        return new OmotenashiApiRequestHeader();
    }

    @NonNull
    public static LtvApiRequest getInstanceForTest(int id, @NonNull Map<String, String> params) {
        // Builds the same merged map as sendLtv, but skips the API mode check and does not send.
        Map<String, String> allParameters = new HashMap<>(params);
        allParameters.put(LTV_PARAM_ID, String.valueOf(id));
        return new LtvApiRequest(allParameters);
    }
}
