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
final class y {
    /** Set once initialize has kept the context. */
    static final AtomicBoolean a_3 = new AtomicBoolean(false);

    private static final y instance = new y();

    private final Set<String> localNotificationLabels = Collections.synchronizedSet(new HashSet<String>());
    private final CommandSender sender = new CommandSender();
    private Context context;
    private IReceiveNotificationsCallback receiveCallback;

    private y() {
    }

    static y a() {
        return instance;
    }

    void a(Context context) {
        this.context = context.getApplicationContext();
        a_3.set(true);
    }

    Context b() {
        return context;
    }

    /** A resource id of the app, by name and type. */
    static int a(String name, String type) {
        return PushInternal.getIdentifier(instance.context, name, type);
    }

    CommandSender d() {
        return sender;
    }

    /** Prepares what notifications need: their channel. */
    void f() {
        PushInternal.createNotificationChannel(context);
    }

    void a(boolean enabled) {
        new CyPushPreferences(context).setNotificationsEnabled(enabled);
    }

    boolean j() {
        return new CyPushPreferences(context).isNotificationsEnabled();
    }

    void b(boolean enabled) {
        new CyPushPreferences(context).setNotificationDialogEnabled(enabled);
    }

    boolean k() {
        return new CyPushPreferences(context).isNotificationDialogEnabled();
    }

    Set<String> l() {
        return localNotificationLabels;
    }

    String m() {
        return BuildConfig.VERSION_NAME;
    }

    void a(IReceiveNotificationsCallback callback) {
        receiveCallback = callback;
    }

    IReceiveNotificationsCallback c() {
        return receiveCallback;
    }

    /**
     * Posts commands to the push server named in cypush_config (ServerUrl) on a worker thread.
     */
    final class CommandSender {
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        void a(final x command, final u callback, final int tries) {
            final String serverUrl = ConfigReader.read(context, y.a("cypush_config", "xml")).get("ServerUrl");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String response = null;
                    for (int i = 0; i < tries && response == null; i++) {
                        try {
                            response = post(new URL(new URL(serverUrl), "devices"), command.a());
                        } catch (Exception e) {
                            CyPushLog.error(e);
                        }
                    }
                    callback.a(response != null, response);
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
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("push server answered " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
