/*
 * Reads the measurement server URL from the application's manifest meta-data each time it is
 * asked, and rejects anything that is not an http or https URL.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The SDK's settings from the app's manifest: the measurement server's URL is the meta-data
 * jp.zenvanex.omotenashi.ServerUrl.
 */
class Config {
    static final String KEY_SERVER_URL = "jp.zenvanex.omotenashi.ServerUrl";
    private final Context context;

    Config(Context context) {
        this.context = context;
    }

    String getServerUrl() {
        Bundle metaData;
        try {
            // Read on every call, not cached, so each request's getUri repeats this lookup.
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new InvalidSettingException("Config", e.getMessage());
        }
        String serverUrl = metaData == null ? null : metaData.getString(KEY_SERVER_URL);
        if (serverUrl == null || !serverUrl.matches("https?://.+")) {
            throw new InvalidSettingException("Config", KEY_SERVER_URL + " must be an http(s) URL: " + serverUrl);
        }
        return serverUrl;
    }
}
