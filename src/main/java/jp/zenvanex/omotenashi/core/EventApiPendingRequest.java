/*
 * Builds deferred measurement-event requests for three push-related events: launch from a
 * notification, token registration and the push-enabled state. Each static factory captures the
 * event data, a callback and a ContextDelegate in an immutable pending request. createRequest
 * later pairs that pending request with a Context and an appViewerId, yielding an EventApiRequest
 * that reads the pending request's fields to produce the URI, headers and body. EventApiRequest
 * forwards shouldSkip and updateContext to the captured delegate. Only token registration uses a
 * non-default delegate, which compares against and stores the token and country held in
 * ApiContext.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory class for server events which returns a {@link ApiPendingRequest}.
 */
class EventApiPendingRequest implements ApiPendingRequest {
    /**
     * Sent, as the decimal string "1", in the sku slot of the push-enabled event only.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final int EVENT_OS_CODE = 1;

    /**
     * Selects the numeric id and action string written to the URI and body, and the ApiRequestType
     * reported by getType.
     */
    private final EventType type;
    private final Config config;
    private final boolean isSandbox;
    private final Date eventDate;
    private final String uniqueId;
    private final String persistentId;
    /**
     * The four string slots below carry different data per factory; each factory's mapping is
     * noted at its call.
     */
    private final String label;
    private final String orderId;
    private final String sku;
    private final String itemName;

    /**
     * Shared by every request built from this pending request, so all of them report to the same
     * callback.
     */
    private final ApiRequestCallback callback;
    private final PlatformInfoProvider platformInfoProvider;
    /**
     * Decides whether a request is skipped against the current ApiContext and how that context is
     * updated afterwards.
     */
    private final ContextDelegate contextDelegate;

    /**
     * The string parameters come in the order label, sku, itemName, orderId, which differs from
     * the field order; callers pass them by position, so reordering either list silently moves
     * data into other body slots.
     */
    EventApiPendingRequest(EventType type,
                           Config config,
                           boolean isSandbox,
                           Date eventDate,
                           String uniqueId,
                           String persistentId,
                           String label,
                           String sku,
                           String itemName,
                           String orderId,
                           ApiRequestCallback callback,
                           PlatformInfoProvider platformInfoProvider,
                           ContextDelegate contextDelegate) {
        this.type = type;
        this.config = config;
        this.isSandbox = isSandbox;
        this.eventDate = eventDate;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.label = label;
        this.orderId = orderId;
        this.sku = sku;
        this.itemName = itemName;
        this.callback = callback;
        this.platformInfoProvider = platformInfoProvider;
        this.contextDelegate = contextDelegate;
    }

    // MARK: - Factories

    /**
     * Create ApiPendingRequest which notifies that user has launched the application from Push message.
     *
     * @param config               Config
     * @param isSandbox            whether if it is sandbox or not
     * @param eventDate            Date that occurred
     * @param uniqueId             uniqueId
     * @param persistentId         persistent-id
     * @param token                sent as the event label
     * @param pushLabel            sent as the item name
     * @param payload              sent as the sku
     * @param callback             callback
     * @param platformInfoProvider PlatformInfoProvider
     * @return ApiPendingRequest
     */
    public static ApiPendingRequest createLaunchFromNotificationApiPendingRequest(Config config,
                                                                                  boolean isSandbox,
                                                                                  Date eventDate,
                                                                                  String uniqueId,
                                                                                  String persistentId,
                                                                                  String token,
                                                                                  String pushLabel,
                                                                                  String payload,
                                                                                  ApiRequestCallback callback,
                                                                                  PlatformInfoProvider platformInfoProvider) {
        // Maps token to label, payload to sku, pushLabel to itemName, and an empty orderId.
        return new EventApiPendingRequest(EventType.LAUNCH_FROM_NOTIFICATION,
                config,
                isSandbox,
                eventDate,
                uniqueId,
                persistentId,
                token,
                payload,
                pushLabel,
                "",
                callback,
                platformInfoProvider,
                ContextDelegate.standardDelegate());
    }

    /**
     * Create ApiPendingRequest for Push token registration/updating.
     * The request is skipped when token and country are unchanged.
     *
     * @param config               Config
     * @param isSandbox            whether if it is sandbox or not
     * @param eventDate            Date that occurred
     * @param uniqueId             uniqueId
     * @param persistentId         persistent-id
     * @param token                device token
     * @param country              country
     * @param callback             callback
     * @param platformInfoProvider PlatformInfoProvider
     * @return ApiPendingRequest
     */
    public static ApiPendingRequest createRegisterTokenApiPendingRequest(final Config config,
                                                                         final boolean isSandbox,
                                                                         final Date eventDate,
                                                                         final String uniqueId,
                                                                         final String persistentId,
                                                                         final String token,
                                                                         final String country,
                                                                         ApiRequestCallback callback,
                                                                         PlatformInfoProvider platformInfoProvider) {
        // Leaves label null and sku empty, and carries the device token in itemName and the
        // country in orderId.
        return new EventApiPendingRequest(
                EventType.REGISTER_TOKEN,
                config,
                isSandbox,
                eventDate,
                uniqueId,
                persistentId,
                null,
                "",
                token,
                country,
                callback,
                platformInfoProvider,
                new ContextDelegate() {
                    @Override
                    public boolean shouldSkip(ApiContext context) {
                        // TextUtils.equals also counts two nulls as equal; for example, with
                        // stored token "t1" and country "JP", a request for "t1" and "JP" is
                        // skipped, while "t2" and "JP" proceeds.
                        if (TextUtils.equals(token, context.getToken())
                                && TextUtils.equals(country, context.getCountry())) {
                            OmoteLog.i("Token and country are not changed. skip token registration.");
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public ApiContext updateContext(ApiContext.Editor editor) {
                        // Stores the new pair so that a later registration with the same token and
                        // country is caught by shouldSkip.
                        return editor.setToken(token)
                                .setCountry(country)
                                .build();
                    }
                });
    }

    /**
     * Create ApiPendingRequest which notifies whether push notifications are enabled.
     *
     * @param config               Config
     * @param isSandbox            whether if it is sandbox or not
     * @param eventDate            Date that occurred
     * @param uniqueId             uniqueId
     * @param persistentId         persistent-id
     * @param isPush               isPush
     * @param callback             callback
     * @param platformInfoProvider PlatformInfoProvider
     * @return ApiPendingRequest
     */
    public static ApiPendingRequest createSetEnableApiPendingRequest(Config config,
                                                                     boolean isSandbox,
                                                                     Date eventDate,
                                                                     String uniqueId,
                                                                     String persistentId,
                                                                     boolean isPush,
                                                                     ApiRequestCallback callback,
                                                                     PlatformInfoProvider platformInfoProvider) {
        // Puts EVENT_OS_CODE in sku and "ON" or "OFF" in itemName, with a null label and an empty
        // orderId.
        return new EventApiPendingRequest(EventType.IS_ENABLE_PUSH,
                config,
                isSandbox,
                eventDate,
                uniqueId,
                persistentId,
                null,
                String.valueOf(EVENT_OS_CODE),
                isPush ? "ON" : "OFF",
                "",
                callback,
                platformInfoProvider,
                ContextDelegate.standardDelegate());
    }

    // MARK: - implementation of ApiPendingRequest

    @Override
    public ApiRequest createRequest(Context context, String appViewerId) {
        // Passes this pending request along, so each created request reads its data lazily;
        // repeated calls give separate requests sharing the same data and callback.
        return new EventApiRequest(type, context, appViewerId, this);
    }

    /**
     * Lets each factory attach its own skip rule and context update to the otherwise uniform event
     * request.
     */
    private interface ContextDelegate {
        boolean shouldSkip(ApiContext context);

        ApiContext updateContext(ApiContext.Editor editor);

        /**
         * Default behaviour for events that never skip and leave the context unchanged: the editor
         * is built without edits.
         */
        static ContextDelegate standardDelegate() {
            return new ContextDelegate() {
                @Override
                public boolean shouldSkip(ApiContext context) {
                    return false;
                }

                @Override
                public ApiContext updateContext(ApiContext.Editor editor) {
                    return editor.build();
                }
            };
        }
    }

    /**
     * Each constant pairs the numeric id used for the EVENT_ID path element and the body with the
     * action string sent in the body.
     */
    enum EventType {
        LAUNCH_FROM_NOTIFICATION(10001, "LaunchFromNotification"),
        REGISTER_TOKEN(10002, "PushDeviceTokenReceived"),
        IS_ENABLE_PUSH(10003, "IsEnabledPush");

        private final int id;
        private final String action;

        EventType(int id, String action) {
            this.id = id;
            this.action = action;
        }

        public int getId() {
            return id;
        }

        public String getAction() {
            return action;
        }
    }

    static class EventApiRequest implements ApiRequest {
        /**
         * Resolved against the configured server URL in getUri.
         */
        private static final String URI_RELATIVE_PATH = "v1/MeasurementEvent";

        private final Context context;
        private final String appViewerId;
        private final EventType type;
        private final EventApiPendingRequest pendingRequest;

        EventApiRequest(EventType type, Context context, String appViewerId, EventApiPendingRequest pendingRequest) {
            this.type = type;
            this.context = context;
            this.appViewerId = appViewerId;
            this.pendingRequest = pendingRequest;
        }

        @Override
        public ApiRequestType getType() {
            // The default branch runs only if a constant is added to EventType without a case
            // here; getType then throws instead of returning a request type.
            switch (this.type) {
                case IS_ENABLE_PUSH:
                    return ApiRequestType.SEND_ENABLE_PUSH;
                case REGISTER_TOKEN:
                    return ApiRequestType.REGISTER_TOKEN;
                case LAUNCH_FROM_NOTIFICATION:
                    return ApiRequestType.LAUNCH_FROM_NOTIFICATION;
                default:
                    throw new IllegalStateException("Invalid Event Type: " + this.type);
            }
        }

        @Override
        public ApiRequestCallback getCallback() {
            return this.pendingRequest.callback;
        }

        @Override
        public Uri getUri() {
            Map<String, String> pathElements = new HashMap<>();
            // The event id goes in as a string under the EVENT_ID key; for example, REGISTER_TOKEN
            // supplies "10002".
            pathElements.put("EVENT_ID", String.valueOf(this.type.getId()));
            return ApiRequestHelper.getUri(this.pendingRequest.config.getServerUrl(),
                    URI_RELATIVE_PATH, pathElements);
        }

        @Override
        public Map<String, String> getHeaders(int requestTimeOutMs) {
            // Combines the data captured by the factory with the appViewerId given to
            // createRequest and the caller-supplied timeout.
            return ApiRequestHelper.createV1Headers(this.context,
                    this.pendingRequest.config,
                    this.pendingRequest.isSandbox,
                    this.pendingRequest.eventDate,
                    this.appViewerId,
                    this.pendingRequest.uniqueId,
                    this.pendingRequest.persistentId,
                    requestTimeOutMs,
                    this.pendingRequest.platformInfoProvider);
        }

        @Override
        public byte[] getBody() {
            // Passes the label, orderId, sku and itemName slots in this order, followed by the
            // fixed values 0.0, 0 and null, which every event type sends unchanged.
            return ApiRequestHelper.createMeasurementEventBody(this.type.getId(),
                    this.type.getAction(),
                    this.pendingRequest.label,
                    this.pendingRequest.orderId,
                    this.pendingRequest.sku,
                    this.pendingRequest.itemName,
                    0.0,
                    0,
                    null,
                    this.pendingRequest.isSandbox);
        }

        @Override
        public boolean shouldSkip(ApiContext context) {
            // Delegates to the factory-chosen ContextDelegate, so only token registration can
            // return true here.
            return this.pendingRequest.contextDelegate.shouldSkip(context);
        }

        @Override
        public ApiContext updateContext(ApiContext.Editor editor) {
            // Also delegates, so updates the context only for token registration; other events
            // build the editor unchanged.
            return this.pendingRequest.contextDelegate.updateContext(editor);
        }
    }
}
