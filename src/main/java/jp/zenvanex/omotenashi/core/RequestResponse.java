/*
 * A public, read-only view over an ApiResponse that gives the app's CallbackBlock the type,
 * success flag, status code and body without exposing the package-private class.
 */
package jp.zenvanex.omotenashi.core;

/**
 * What CallbackBlock receives of each request's answer.
 */
public class RequestResponse {
    private final ApiResponse response;

    RequestResponse(ApiResponse response) {
        this.response = response;
    }

    public ApiRequestType getRequestType() {
        return response.getType();
    }

    public boolean isSuccess() {
        return response.isSuccess();
    }

    public int getStatusCode() {
        return response.getStatusCode();
    }

    public String getBody() {
        return response.getBody();
    }
}
