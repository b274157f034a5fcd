/*
 * Sends the install (conversion) measurement to the "Install" endpoint. sendConversion stores the
 * viewer ID, returns early if a completed conversion is already recorded, and otherwise sends
 * through OmotenashiApiWaitTask with REFERRER as the wait target. The body is built from device
 * details, the stored viewer ID, the advertising data and any stored referrer. The INSTALL_ID from
 * a successful response is saved through InstallIdPreferences.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.util.EnumSet;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ReadTimeout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversion リクエストクラス。
 */
class ConversionApiRequest extends AbstractApiRequest {
    private static final String ENDPOINT = "Install";

    /** Android ID。 **/
    @NonNull
    private final String mAndroidId;

    private ConversionApiRequest() {
        final Context context = Component.getInstance().getContext();
        // Needs Component to already hold a Context; the Android ID is read once here and reused
        // by every getBody call.
        mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * AppViewer ID を取得して Conversion API にデータを送信します。
     *
     * @param viewerId AppViewerId。
     */
    @MainThread
    public static void sendConversion(@NonNull String viewerId) {
        // 初回計測前のみ実行
        if (!ApiRequestMode.isEnabled()) {
            // When API mode is off, this returns without storing the viewer ID or sending
            // anything.
            OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
            return;
        }
        // The viewer ID is saved before the completion check, so it is updated even when no
        // request follows.
        AppViewerIdPreference.set(viewerId);
        final Context context = Component.getInstance().getContext();
        // Once a conversion is recorded, later calls only log the saved install ID and return.
        if (InstallIdPreferences.isConversionCompleted(context)) {
            OmoteLog.i("Conversion is already done (ID=%s)", InstallIdPreferences.getInstallId(context));
            return;
        }

        final ConversionApiRequest instance = new ConversionApiRequest();
        instance.doSend(new OmotenashiApiWaitTask(instance,
                EnumSet.of(OmotenashiApiWaitTask.WaitTarget.REFERRER),
                false,
                ReadTimeout.NORMAL), false);
    }

    @NonNull
    @Override
    public ApiRequestUrl getUrl() {
        final ApiRequestUrl url = new OmotenashiApiRequestUrl(ENDPOINT);
        return url;
    }

    @NonNull
    @Override
    public ApiRequestBody getBody() {
        // Preferences and the advertising ID are read each time the body is built, not at the
        // moment sendConversion was called.
        final UrlEncodedApiRequestBody.Builder builder = new UrlEncodedApiRequestBody.Builder();
        builder.addParam("DEVICE_MODEL", Build.DEVICE);
        builder.addParam("OS", "Android");
        builder.addParam("OS_VERSION", Build.VERSION.RELEASE);
        builder.addParam("CARRIER", Build.BRAND);
        builder.addParam("SCREEN_SIZE", FingerprintUtil.getScreenSizeDescription());
        builder.addParam("IP_ADDRESS", FingerprintUtil.getIpAddress());
        builder.addParam("DEVICE_INFO", FingerprintUtil.getDeviceInfoHash());
        builder.addParam("ANDROID_ID", mAndroidId);
        builder.addParam("APP_VIEWER_ID", AppViewerIdPreference.safeGet());
        builder.addParam("ADVERTISING_ID", AdvertisingId.getInstance().getAdvertisingId());
        builder.addParam("AD_TRACKING_ENABLED", AdvertisingId.getInstance().isAdTrackingAvailable() ? "1" : "0");
        final String referrer = ReferrerPreference.safeGet();
        // safeGet returns "" when nothing is stored, so INSTALL_REFERRER is left out entirely
        // rather than sent blank.
        if (!referrer.isEmpty()) {
            builder.addParam("INSTALL_REFERRER", referrer);
        }
        return builder.build();
    }

    @NonNull
    @Override
    public ApiRequestHeader getHeader() {
        return new OmotenashiApiRequestHeader();
    }

    @Override
    public void onRequestSuccess(@NonNull String response) {
        OmoteLog.i(response);
        try {
            final JSONObject json = new JSONObject(response);
            // A response without INSTALL_ID, or one that is not JSON, throws here; the conversion
            // is then not marked completed and the exception is only logged.
            String installId = json.getString("INSTALL_ID");

            // 成功した場合、Install ID を保存する
            final Context context = Component.getInstance().getContext();
            InstallIdPreferences.setConversionCompleted(context, installId);
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
    }

    @NonNull
    public static ConversionApiRequest getInstanceForTest() {
        return new ConversionApiRequest();
    }
}
