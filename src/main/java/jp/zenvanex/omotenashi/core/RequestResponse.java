package jp.zenvanex.omotenashi.core;

/**
 * What CallbackBlock receives of each request's answer.
 */
public class RequestResponse {
    private final ApiRequestType requestType;
    private final boolean isSuccess;
    private final int statusCode;
    private final String body;

    RequestResponse(ApiResponse response) {
        this.requestType = response.getType();
        this.isSuccess = response.isSuccess();
        this.statusCode = response.getStatusCode();
        this.body = response.getBody();
    }

    public ApiRequestType getRequestType() {
        return requestType;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
