/*
 * Holds an immutable token and country pair kept in a private SharedPreferences file, so requests
 * can compare against what the server last accepted. load reads both values, with null when a
 * value is absent, and save writes them back. Changes go through an Editor, which copies the
 * current pair, lets its setters replace fields and builds a new instance.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The token and country last sent with success, kept across restarts.
 */
class ApiContext {
    private static final String NAME = "omo_api_context";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_COUNTRY = "country";
    private final String token;
    private final String country;

    private ApiContext(String token, String country) {
        this.token = token;
        this.country = country;
    }

    static ApiContext load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return new ApiContext(preferences.getString(KEY_TOKEN, null), preferences.getString(KEY_COUNTRY, null));
    }

    /**
     * apply writes in the background; a null value removes the key, so load then reads null again.
     */
    void save(Context context) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_COUNTRY, country)
                .apply();
    }

    String getToken() {
        return token;
    }

    String getCountry() {
        return country;
    }

    Editor edit() {
        return new Editor(this);
    }

    /**
     * Leaves the source ApiContext unchanged; only build yields the changed pair.
     */
    static class Editor {
        private String token;
        private String country;

        private Editor(ApiContext context) {
            token = context.token;
            country = context.country;
        }

        Editor setToken(String token) {
            this.token = token;
            return this;
        }

        Editor setCountry(String country) {
            this.country = country;
            return this;
        }

        ApiContext build() {
            return new ApiContext(token, country);
        }
    }
}
