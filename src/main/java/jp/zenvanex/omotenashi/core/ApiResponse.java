/*
 * An immutable answer tagged with its request type; isSuccess uses integer division, so any 2xx
 * counts (204 / 100 = 2), while -1 / 100 = 0 fails.
 */
package jp.zenvanex.omotenashi.core;

/**
 * The server's answer: its HTTP status (-1 when none came) and body.
 */
class ApiResponse {
    private final ApiRequestType type;
    private final int statusCode;
    private final String body;

    ApiResponse(ApiRequestType type, int statusCode, String body) {
        this.type = type;
        this.statusCode = statusCode;
        this.body = body;
    }

    ApiRequestType getType() {
        return type;
    }

    boolean isSuccess() {
        return statusCode / 100 == 2;
    }

    int getStatusCode() {
        return statusCode;
    }

    String getBody() {
        return body;
    }
}
