/*
 * Runtime exception whose message has the form "[tag] msg", formatted with Locale.US.
 */
package jp.zenvanex.omotenashi.core;

import java.util.Locale;

public class InvalidSettingException extends RuntimeException {
    public InvalidSettingException(String tag, String msg) {
        super(String.format(Locale.US, "[%s] %s", tag, msg));
    }
}
