/*
 * Static helpers that assemble the URI, headers and JSON body bytes for requests to the
 * measurement server. V1ApiRequest calls getUri, createV1Headers and toBody, while
 * createMeasurementEventBody builds a full event body directly. Null header values are dropped,
 * and JSON errors become IllegalArgumentException.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds the parts of the requests to the measurement server.
 */
final class ApiRequestHelper {
    private ApiRequestHelper() {
    }

    /** The server URL, then the relative path, then each path element as a segment. */
    static Uri getUri(String serverUrl, String relativePath, Map<String, String> pathElements) {
        // appendEncodedPath keeps the relative path's slashes, so "v1/Session" adds two segments,
        // while each path element is encoded as one segment.
        Uri.Builder builder = Uri.parse(serverUrl).buildUpon().appendEncodedPath(relativePath);
        // Elements follow the map's iteration order; an empty map adds nothing.
        for (String element : pathElements.values()) {
            builder.appendPath(element);
        }
        return builder.build();
    }

    static Map<String, String> createV1Headers(Context context, Config config, boolean isSandbox, Date eventDate,
                                               String appViewerId, String uniqueId, String persistentId,
                                               int requestTimeOutMs, PlatformInfoProvider platformInfoProvider) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
        // gives millisecond precision in UTC, with the Z written literally.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // LinkedHashMap keeps the headers in insertion order.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-Omotenashi-App-Package", context.getPackageName());
        headers.put("X-Omotenashi-App-Version", appVersion(context));
        headers.put("X-Omotenashi-Sdk-Version", Omotenashi.getSdkVersion());
        headers.put("X-Omotenashi-Fcm-Version", platformInfoProvider.getFcmVersion(context));
        headers.put("X-Omotenashi-Event-Date", format.format(eventDate));
        headers.put("X-Omotenashi-App-Viewer-Id", appViewerId);
        headers.put("X-Omotenashi-Unique-Id", uniqueId);
        headers.put("X-Omotenashi-Persistent-Id", persistentId);
        headers.put("X-Omotenashi-Timeout", String.valueOf(requestTimeOutMs));
        headers.put("X-Omotenashi-Sandbox", isSandbox ? "1" : "0");
        // Drops each header whose value is null, such as the app version when the package is not
        // found or the viewer id before the conversion.
        headers.values().removeAll(Collections.singleton(null));
        return headers;
    }

    private static String appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields null, which the null filter in createV1Headers then
            // removes.
            return null;
        }
    }

    /** The event as JSON; a null value is left out. */
    static byte[] createMeasurementEventBody(int eventId, String action, String label, String orderId, String sku,
                                             String itemName, double price, int quantity, String currency,
                                             boolean isSandbox) {
        try {
            return toBody(new JSONObject()
                    .put("event_id", eventId)
                    .put("action", action)
                    .put("label", label)
                    .put("order_id", orderId)
                    .put("sku", sku)
                    .put("item_name", itemName)
                    .put("price", price)
                    .put("quantity", quantity)
                    .put("currency", currency)
                    .put("is_sandbox", isSandbox));
        } catch (JSONException e) {
            // JSONObject.put throws here only for a non-finite double, such as a NaN price, and
            // that surfaces as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }

    static byte[] toBody(JSONObject json) {
        // The UTF-8 bytes of the compact JSON text.
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
