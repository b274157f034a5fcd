/*
 * Bundles the application context with the Preference, Config and platform info provider built
 * around it, so one object can hand request builders all they need. Only the callback can change;
 * everything else is fixed at construction.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.provider.Settings;

/**
 * What the SDK's parts share: the context, settings, ids and the app's callback.
 */
class Component {
    private final Context context;
    private final PlatformInfoProvider platformInfoProvider;
    private final Preference preference;
    private final Config config;
    private CallbackBlock callbackBlock;

    Component(Context context, PlatformInfoProvider platformInfoProvider) {
        // Storing the application context keeps a passed-in activity from being held.
        this.context = context.getApplicationContext();
        this.platformInfoProvider = platformInfoProvider;
        this.preference = new Preference(this.context);
        this.config = new Config(this.context);
    }

    Context getContext() {
        return context;
    }

    Preference getPreference() {
        return preference;
    }

    Config getConfig() {
        return config;
    }

    /** The device's ANDROID_ID. */
    String getPersistentId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    PlatformInfoProvider getPlatformInfoProvider() {
        return platformInfoProvider;
    }

    CallbackBlock getCallbackBlock() {
        return callbackBlock;
    }

    /**
     * A later call replaces the earlier callback, and null leaves none set.
     */
    void setCallbackBlock(CallbackBlock callbackBlock) {
        this.callbackBlock = callbackBlock;
    }
}
