/*
 * A single instance holds the application context, the local-notification labels, the receive
 * callback and one CommandSender. setContext must run before anything that reads the context:
 * getIdentifier, the channel call, every preference accessor and CommandSender.send. The receivers
 * call setContext themselves while it is still null. Each preference accessor opens a fresh
 * CyPushPreferences over the same stored file, so values persist between calls.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.zenvanex.omotenashi.push.BuildConfig;
import jp.zenvanex.omotenashi.push.PushInternal;

/**
 * The SDK's core: the application context, its settings and the sender of server commands.
 */
final class CyPushCore {
    /** Set once initialize has kept the context. */
    static final AtomicBoolean initialized = new AtomicBoolean(false);

    private static final CyPushCore instance = new CyPushCore();

    /**
     * Each single call locks the set; iterating over it needs a synchronized block on the set
     * itself.
     */
    private final Set<String> localNotificationLabels = Collections.synchronizedSet(new HashSet<String>());
    private final CommandSender sender = new CommandSender();
    private Context context;
    private IReceiveNotificationsCallback receiveCallback;

    private CyPushCore() {
    }

    static CyPushCore getInstance() {
        return instance;
    }

    void setContext(Context context) {
        // Kept as the application context, so no receiver or activity context is held past its
        // caller.
        this.context = context.getApplicationContext();
        initialized.set(true);
    }

    Context getContext() {
        return context;
    }

    /** A resource id of the app, by name and type. */
    static int getIdentifier(String name, String type) {
        return PushInternal.getIdentifier(instance.context, name, type);
    }

    CommandSender getCommandSender() {
        return sender;
    }

    /** Prepares what notifications need: their channel. */
    void createNotificationChannel() {
        PushInternal.createNotificationChannel(context);
    }

    void setNotificationsEnabled(boolean enabled) {
        new CyPushPreferences(context).setNotificationsEnabled(enabled);
    }

    boolean isNotificationsEnabled() {
        return new CyPushPreferences(context).isNotificationsEnabled();
    }

    void setNotificationDialogEnabled(boolean enabled) {
        new CyPushPreferences(context).setNotificationDialogEnabled(enabled);
    }

    boolean isNotificationDialogEnabled() {
        return new CyPushPreferences(context).isNotificationDialogEnabled();
    }

    Set<String> getLocalNotificationLabels() {
        return localNotificationLabels;
    }

    String getSdkVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    void setReceiveNotificationsCallback(IReceiveNotificationsCallback callback) {
        receiveCallback = callback;
    }

    IReceiveNotificationsCallback getReceiveNotificationsCallback() {
        return receiveCallback;
    }

    /**
     * Posts commands to the push server named in cypush_config (ServerUrl) on a worker thread.
     */
    final class CommandSender {
        /**
         * One worker thread runs the commands one after another, in the order they were sent.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        void send(final RegisterCommand command, final RegisterCommandCallback callback, final int tries) {
            // The URL is looked up on the caller's thread at each send; a config without ServerUrl
            // gives null, and then every try below fails.
            final String serverUrl = ConfigReader.read(context, CyPushCore.getIdentifier("cypush_config", "xml")).get("ServerUrl");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String response = null;
                    // Makes up to tries attempts and stops at the first response; with tries 3,
                    // two failures then a success log two errors. A tries of 0 sends nothing and
                    // reports failure.
                    for (int i = 0; i < tries && response == null; i++) {
                        try {
                            // The base is resolved as a relative URL: a base path /push/ gives
                            // /push/devices, but /push without the slash gives /devices.
                            response = post(new URL(new URL(serverUrl), "devices"), command.toJson());
                        } catch (Exception e) {
                            CyPushLog.error(e);
                        }
                    }
                    // The callback runs on the worker thread; success means some response body was
                    // read.
                    callback.onCompleted(response != null, response);
                }
            });
        }

        private String post(URL url, String body) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Any 2xx passes, since 204 / 100 is 2; a 301 gives 3 and throws, which counts as
                // a failed try.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("push server answered " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    // An empty 2xx body gives a non-null empty string, which the caller counts as
                    // success.
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
