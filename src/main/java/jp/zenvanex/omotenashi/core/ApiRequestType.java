package jp.zenvanex.omotenashi.core;

/**
 * The kinds of request sent to the measurement server.
 */
public enum ApiRequestType {
    CONVERSION,
    SESSION,
    UNREGISTER,
    LAUNCH_FROM_NOTIFICATION,
    REGISTER_TOKEN,
    SEND_ENABLE_PUSH
}
