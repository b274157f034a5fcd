package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * Root class of this SDK
 */
public final class Omotenashi {

    private final Component component;

    /**
     * constructor
     *
     * @param context              context
     * @param platformInfoProvider platformInfoProvider
     */
    @SuppressWarnings("WeakerAccess")
    public Omotenashi(Context context, PlatformInfoProvider platformInfoProvider) {
        // Keep this version text equal to the one returned by getSdkVersion().
        OmoteLog.i("Omotenashi SDK version: %s", "4.34.0");
        this.component = new Component(context, platformInfoProvider);
    }

    // MARK: - public static methods

    /**
     * Setter for Debug log flag
     *
     * @param flag Debug Log flag
     */
    public static void setDebugLogEnabled(boolean flag) {
        OmoteLog.setDebugLogEnabled(flag);
    }

    /**
     * Method to get AppViewerId
     *
     * @return appViewerId, or an empty string if there is none
     */
    public static String getAppViewerId() {
        // A null from ApiClient is turned into "", so callers never receive null.
        String tmp = ApiClient.getInstance().getAppViewerId();
        if (tmp == null) {
            tmp = "";
        }
        return tmp;
    }

    // MARK: - public methods

    /**
     * Send conversion request to Omotenashi server.
     *
     * @param eventName the name of the event name
     */
    public void sendConversion(String eventName) {
        // When requests are disabled the conversion is dropped: it returns before ApiClient is
        // called, so nothing is sent later.
        if (!this.component.getPreference().isRequestEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
            return;
        }

        ApiClient.getInstance().notifyConversion(component.getContext(), eventName);
    }

    /**
     * Send Session request to Omotenashi server.
     *
     * @param sessionName  session name
     * @param sessionValue session value
     */
    public void sendSession(String sessionName, String sessionValue) {
        // Same gate as sendConversion; the session is dropped, not deferred.
        if (!this.component.getPreference().isRequestEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
            return;
        }

        // The notification status is read now, when the request is built, and passed into it.
        @SuppressWarnings("Convert2Lambda")
        ApiRequest request = new SessionApiRequest(component.getContext(),
                component.getConfig(),
                component.getPreference().isSandbox(),
                new Date(),
                sessionName,
                sessionValue,
                component.getPreference().getOmotenashiId(),
                component.getPersistentId(),
                NotificationStatus.getCurrentStatus(component.getContext()),
                new ApiRequestCallback() {
                    @Override
                    public void onRequestResult(ApiResponse response) {
                        onRequestResponse(response);
                    }
                },
                this.component.getPlatformInfoProvider());

        ApiClient.getInstance().send(request);
    }

    /**
     * Notify Omotenashi server that the app was launched from a notification.
     * The request is queued until the conversion has been handled.
     *
     * @param token token
     * @param label label
     * @param jsons jsons
     */
    public void sendLaunchFromNotification(String token, String label, JSONObject jsons) {
        // A null jsons becomes an empty payload. The request goes to ApiClient to wait for the
        // conversion rather than being sent directly.
        @SuppressWarnings("Convert2Lambda")
        ApiPendingRequest pendingRequest = EventApiPendingRequest.createLaunchFromNotificationApiPendingRequest(
                this.component.getConfig(),
                this.component.getPreference().isSandbox(),
                new Date(),
                this.component.getPreference().getOmotenashiId(),
                this.component.getPersistentId(),
                token,
                label,
                jsons == null ? "" : jsons.toString(),
                new ApiRequestCallback() {
                    @Override
                    public void onRequestResult(ApiResponse response) {
                        onRequestResponse(response);
                    }
                },
                this.component.getPlatformInfoProvider());

        ApiClient.getInstance().enqueueWaitConversion(this.component.getContext(), "LaunchFromNotification", pendingRequest);
    }

    /**
     * Send device token and country to Omotenashi server.
     * The request is queued until the conversion has been handled.
     *
     * @param token    device token
     * @param locale   country
     * @param listener listener
     */
    public void sendUidAndToken(String token, String locale, EventApiListener listener) {
        // A null or empty token or locale returns without building a request and without calling
        // listener, so the caller gets no result.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(locale)) {
            OmoteLog.e("国もしくはトークンが空です。キャンセルしました。");
            return;
        }

        @SuppressWarnings("Convert2Lambda")
        ApiPendingRequest pendingRequest = EventApiPendingRequest.createRegisterTokenApiPendingRequest(
                this.component.getConfig(),
                this.component.getPreference().isSandbox(),
                new Date(),
                this.component.getPreference().getOmotenashiId(),
                this.component.getPersistentId(),
                token,
                // deviceToken
                locale,
                // country
                new ApiRequestCallback() {
                    // CallbackBlock is notified first. The listener then receives only the success
                    // flag.
                    @Override
                    public void onRequestResult(ApiResponse response) {
                        onRequestResponse(response);
                        if (listener != null) {
                            listener.onRequestResult(response.isSuccess());
                        }
                    }
                },
                this.component.getPlatformInfoProvider());

        ApiClient.getInstance().enqueueWaitConversion(this.component.getContext(), "RegisterToken", pendingRequest);
    }

    /**
     * Send whether push notifications are enabled to Omotenashi server.
     * The request is queued until the conversion has been handled.
     *
     * @param isPush   isPush
     * @param listener listener
     */
    public void sendIsEnablePush(boolean isPush, EventApiListener listener) {
        @SuppressWarnings("Convert2Lambda")
        ApiPendingRequest pendingRequest = EventApiPendingRequest.createSetEnableApiPendingRequest(
                this.component.getConfig(),
                this.component.getPreference().isSandbox(),
                new Date(),
                this.component.getPreference().getOmotenashiId(),
                this.component.getPersistentId(),
                isPush,
                new ApiRequestCallback() {
                    // Same order as token registration: CallbackBlock first, then the listener
                    // with the success flag.
                    @Override
                    public void onRequestResult(ApiResponse response) {
                        onRequestResponse(response);
                        if (listener != null) {
                            listener.onRequestResult(response.isSuccess());
                        }
                    }
                },
                this.component.getPlatformInfoProvider());

        ApiClient.getInstance().enqueueWaitConversion(this.component.getContext(), "IsEnablePush", pendingRequest);
    }

    /**
     * Get whether the API communication of this SDK is valid or invalid.
     *
     * @return boolean flag
     */
    public boolean isRequestEnabled() {
        return this.component.getPreference().isRequestEnabled();
    }

    /**
     * Setting flag of whether API communication is enabled or not
     *
     * @param flag flag
     */
    public void setRequestEnabled(boolean flag) {
        this.component.getPreference().setRequestEnabled(flag);
    }

    /**
     * With isForceLocal, or when there is no appViewerId yet, local state is cleared through
     * notifyUninstall without contacting the server, and the listener is told it succeeded.
     */
    public void unregister(boolean isForceLocal, UnregisterApiListener listener) {
        String appViewerId = ApiClient.getInstance().getAppViewerId();
        if (isForceLocal || appViewerId == null || appViewerId.isEmpty()) {
            ApiClient.getInstance().notifyUninstall();
            if (listener != null) {
                listener.onUnregistered(true);
            }
            return;
        }

        @SuppressWarnings("Convert2Lambda")
        ApiRequest request = new UnregisterApiRequest(component.getContext(),
                component.getConfig(),
                component.getPreference().isSandbox(),
                new Date(),
                appViewerId,
                this.component.getPreference().getOmotenashiId(),
                this.component.getPersistentId(),
                new ApiRequestCallback() {
                    @Override
                    public void onRequestResult(ApiResponse response) {
                        // Local state is cleared only after a successful server unregister. On
                        // failure it is kept and the listener receives false.
                        if (response.isSuccess()) {
                            ApiClient.getInstance().notifyUninstall();
                        }
                        if (listener != null) {
                            listener.onUnregistered(response.isSuccess());
                        }
                        // Here the listener runs before CallbackBlock, the reverse of the order
                        // used by the event requests.
                        onRequestResponse(response);
                    }
                },
                this.component.getPlatformInfoProvider());

        ApiClient.getInstance().send(request);
    }

    // MARK: - getter / setter

    /**
     * getter of server URL
     *
     * @return server URL
     */
    public String getServerUrl() {
        return this.component.getConfig().getServerUrl();
    }

    /**
     * setter of CallbackBlock
     *
     * @param block Callback Block
     */
    public void setCallbackBlock(CallbackBlock block) {
        this.component.setCallbackBlock(block);
    }

    /**
     * Method to get isSandbox()
     *
     * @return boolean flag representing whether user is in sandbox or not
     */
    public boolean isSandbox() {
        return this.component.getPreference().isSandbox();
    }

    /**
     * Method to setSandbox()
     *
     * <b>NOTE:</b> Only updates the internal cached, non-persistent value used
     * in the SDK at runtime.
     *
     * @param flag flag
     */
    public void setSandbox(boolean flag) {
        // Requests built after this call carry the new flag. Pending requests already queued keep
        // the value captured when they were created.
        this.component.getPreference().setSandbox(flag);
    }

    /**
     * Method to get the current version of FCM used in the project's dependencies.
     *
     * @return FCM version
     */
    public String getFcmVersion() {
        return this.component.getPlatformInfoProvider().getFcmVersion(this.component.getContext());
    }

    /**
     * request result callback
     *
     * @param response response
     */
    private void onRequestResponse(ApiResponse response) {
        // Every request callback in this class ends here, so CallbackBlock sees each response.
        // With no block set, the result is discarded.
        RequestResponse result = new RequestResponse(response);
        CallbackBlock callback = this.component.getCallbackBlock();
        if (callback != null) {
            callback.onRequestResult(result);
        }
    }

    public static String getSdkVersion() {
        // Must match the version logged in the constructor.
        return "4.34.0";
    }
}
