package jp.zenvanex.omotenashi.core;

/**
 * Debug helpers. All methods are currently no-ops.
 */
@SuppressWarnings({"RedundantIfStatement", "unused"})
public final class OmotenashiPrivate {
    // Static helpers only; this class cannot be instantiated.
    private OmotenashiPrivate() {
    }

    /**
     * Getter of DebugRequestTimeoutMsec
     *
     * @return 0
     */
    public static int getDebugRequestTimeoutMsec() {
        // Always 0, whatever was passed to setDebugRequestTimeoutMsec.
        return 0;
    }

    /**
     * Setter of DebugRequestTimeoutMsec (does nothing)
     *
     * @param msec msec
     */
    public static void setDebugRequestTimeoutMsec(int msec) {
    }

    /**
     * Clears debug info (does nothing).
     */
    public static void clearDebugInfo() {
    }
}
