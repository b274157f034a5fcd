package jp.zenvanex.omotenashi.core;

import android.util.Log;

/**
 * The log output class used in this SDK. It is possible to switch the output by the flag set by user.
 */
public class OmoteLog {
    /**
     * Every method checks sDebugLogEnabled first, so nothing reaches Logcat while it is false.
     */
    private static final String TAG = "Omotenashi";
    // Disabled by default
    private static boolean sDebugLogEnabled = false;

    /**
     * Debug log setting.
     *
     * @param flag whether if it should be allowed to display the logs
     */
    static void setDebugLogEnabled(boolean flag) {
        // Package-private. Callers outside the package change it through
        // Omotenashi.setDebugLogEnabled.
        sDebugLogEnabled = flag;
    }

    /**
     * Log output (Verbose)
     *
     * @param message message
     * @param args    arguments
     */
    public static void v(String message, Object... args) {
        if (sDebugLogEnabled) {
            // Formatting runs only when logging is on. The single-argument overloads pass text
            // unformatted, so use them for messages that may contain a literal %.
            Log.v(TAG, String.format(message, args));
        }
    }

    /**
     * Log output (Verbose)
     *
     * @param message message
     */
    public static void v(String message) {
        if (sDebugLogEnabled) {
            Log.v(TAG, message);
        }
    }

    /**
     * Log output (Debug)
     *
     * @param message message
     * @param args    arguments
     */
    public static void d(String message, Object... args) {
        if (sDebugLogEnabled) {
            Log.d(TAG, String.format(message, args));
        }
    }

    /**
     * Log output (Debug)
     *
     * @param message message
     */
    public static void d(String message) {
        if (sDebugLogEnabled) {
            Log.d(TAG, message);
        }
    }

    /**
     * Log output (Info)
     *
     * @param message message
     * @param args    arguments
     */
    public static void i(String message, Object... args) {
        if (sDebugLogEnabled) {
            Log.i(TAG, String.format(message, args));
        }
    }

    /**
     * Log output (Info)
     *
     * @param message message
     */
    public static void i(String message) {
        if (sDebugLogEnabled) {
            Log.i(TAG, message);
        }
    }

    /**
     * Log output (Warning)
     *
     * @param message message
     * @param args    arguments
     */
    public static void w(String message, Object... args) {
        if (sDebugLogEnabled) {
            Log.w(TAG, String.format(message, args));
        }
    }

    /**
     * Log output (Warning)
     *
     * @param message message
     */
    public static void w(String message) {
        if (sDebugLogEnabled) {
            Log.w(TAG, message);
        }
    }

    /**
     * Log output (Error)
     *
     * @param message message
     * @param args    arguments
     */
    public static void e(String message, Object... args) {
        if (sDebugLogEnabled) {
            Log.e(TAG, String.format(message, args));
        }
    }

    /**
     * Log output (Error)
     *
     * @param message message
     */
    public static void e(String message) {
        if (sDebugLogEnabled) {
            Log.e(TAG, message);
        }
    }

    /**
     * Routes through e(), which checks the flag again. The trace is written at error level as one
     * message.
     */
    public static void printStackTrace(Throwable tr) {
        if (sDebugLogEnabled) {
            e(Log.getStackTraceString(tr));
        }
    }
}
