/*
 * Each method hands its tag and message to android.util.Log at the matching level. The debug
 * switch lives in the companion, so one setDebug call covers every logger instance, and @JvmStatic
 * lets Java call it as IABPluginLogger.setDebug.
 */
package jp.co.zenvanex.iabplugin

import android.util.Log

/**
 * Writes to the Android log. Debug lines are written only after setDebug(true).
 */
class IABPluginLogger {

    companion object {
        private var isDebug = false

        @JvmStatic
        fun setDebug(isDebug: Boolean) {
            this.isDebug = isDebug
        }
    }

    fun debug(tag: String, message: String) {
        if (isDebug) {
            Log.d(tag, message)
        }
    }

    fun infomation(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
