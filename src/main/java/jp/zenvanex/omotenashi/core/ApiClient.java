/*
 * Posts requests to the measurement server one at a time on one background thread and hands each
 * answer back on the main thread. notifyConversion sends a single conversion, and its answer
 * supplies the app viewer id that queued ApiPendingRequests need before they can be built and
 * sent. The context, the id, the in-flight flag and the queue are shared between these steps and
 * guarded by the instance lock, while network work runs on the executor. After a successful send,
 * the request's changes to the stored ApiContext are saved before its callback runs.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the requests to the measurement server. Requests that need the app viewer id wait until
 * the conversion has given it.
 */
final class ApiClient {
    private static final ApiClient INSTANCE = new ApiClient();
    private static final int REQUEST_TIMEOUT_MS = 10000;

    /**
     * One thread, so requests reach the server in the order send was called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled while no app viewer id is known, then drained and cleared once a conversion answers
     * with one.
     */
    private final List<ApiPendingRequest> waitingForConversion = new ArrayList<>();
    private Context context;
    private String appViewerId;
    /**
     * True from the conversion's send until its answer arrives, so repeated notifyConversion calls
     * send only one conversion.
     */
    private boolean isConversionSending;

    private ApiClient() {
    }

    static ApiClient getInstance() {
        return INSTANCE;
    }

    synchronized String getAppViewerId() {
        return appViewerId;
    }

    /** Sends the conversion once; the app viewer id it answers with lets the waiting requests go. */
    synchronized void notifyConversion(Context context, String eventName) {
        // The application context is kept because send reads it later on the executor thread.
        this.context = context.getApplicationContext();
        // Once the id is known, or while a conversion is in flight, a further call does nothing.
        if (appViewerId != null || isConversionSending) {
            return;
        }
        isConversionSending = true;
        final Component component = new Component(this.context, new PlatformDefaultInfoProvider());
        // null is passed for the app viewer id, since this request is the one that obtains it.
        send(new V1ApiRequest(ApiRequestType.CONVERSION, "v1/Conversion", this.context, component.getConfig(),
                component.getPreference().isSandbox(), new Date(), null, component.getPreference().getOmotenashiId(),
                component.getPersistentId(), new ApiRequestCallback() {
                    @Override
                    public void onRequestResult(ApiResponse response) {
                        onConversionResult(response);
                    }
                }, component.getPlatformInfoProvider()) {
            @Override
            JSONObject createBody() throws JSONException {
                return new JSONObject().put("event_name", eventName);
            }
        });
    }

    private synchronized void onConversionResult(ApiResponse response) {
        // Cleared first, so after a failure a later notifyConversion can try again; the waiting
        // requests stay queued.
        isConversionSending = false;
        if (!response.isSuccess()) {
            OmoteLog.e("Conversion failed: %d", response.getStatusCode());
            return;
        }
        try {
            // A body without app_viewer_id throws JSONException, which leaves the id null and the
            // queue intact.
            appViewerId = new JSONObject(response.getBody()).getString("app_viewer_id");
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
            return;
        }
        // Each queued request is built now that the id exists, and sent in the order it was
        // queued.
        for (ApiPendingRequest pending : waitingForConversion) {
            send(pending.createRequest(context, appViewerId));
        }
        waitingForConversion.clear();
    }

    /** Sends the request at once when the app viewer id is known, else after the conversion. */
    synchronized void enqueueWaitConversion(Context context, String name, ApiPendingRequest pendingRequest) {
        this.context = context.getApplicationContext();
        // With the id known, the request is built and sent now; otherwise it sits in the queue
        // until onConversionResult.
        if (appViewerId != null) {
            send(pendingRequest.createRequest(this.context, appViewerId));
        } else {
            OmoteLog.d("%s waits for the conversion.", name);
            waitingForConversion.add(pendingRequest);
        }
    }

    /** Forgets the app viewer id, the saved token and country, the context and the waiting requests. */
    synchronized void notifyUninstall() {
        // The stored token and country can be cleared only if an earlier conversion or enqueue
        // call saved a context.
        if (context != null) {
            ApiContext.load(context).edit().setToken(null).setCountry(null).build().save(context);
        }
        // With the id gone, later enqueued requests wait again for a conversion.
        appViewerId = null;
        context = null;
        waitingForConversion.clear();
    }

    void send(final ApiRequest request) {
        // Copied before the task is queued, so a later notifyUninstall that nulls the field does
        // not reach this task.
        final Context context = this.context;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Without a context yet (no conversion in this process) there is no context to keep.
                ApiContext apiContext = context == null ? null : ApiContext.load(context);
                // A request may decline to send when the stored context shows its data is already
                // on the server; no callback runs then.
                if (apiContext != null && request.shouldSkip(apiContext)) {
                    return;
                }
                final ApiResponse response = post(request);
                // The stored context changes only on a 2xx answer, and only when a context exists.
                if (response.isSuccess() && apiContext != null) {
                    request.updateContext(apiContext.edit()).save(context);
                }
                // Callbacks run on the main thread, after the context save has been requested.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.getCallback().onRequestResult(response);
                    }
                });
            }
        });
    }

    /**
     * I/O and runtime exceptions become a response with status -1 and the exception message as its
     * body.
     */
    private static ApiResponse post(ApiRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(REQUEST_TIMEOUT_MS);
            connection.setReadTimeout(REQUEST_TIMEOUT_MS);
            connection.setDoOutput(true);
            // The same timeout also goes to the request, and createV1Headers puts it in a header.
            for (Map.Entry<String, String> header : request.getHeaders(REQUEST_TIMEOUT_MS).entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getBody());
            }
            int status = connection.getResponseCode();
            // Non-2xx answers are read from the error stream; for a 404 that stream may be null,
            // which gives an empty body.
            InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new ApiResponse(request.getType(), status, body);
        } catch (IOException | RuntimeException e) {
            OmoteLog.printStackTrace(e);
            // String.valueOf turns a null message into the text "null" rather than a null body.
            return new ApiResponse(request.getType(), -1, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
