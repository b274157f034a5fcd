/*
 * Decides whether the app counts as in the foreground by chaining three checks, any of which can
 * return false early: the keyguard must not be restricting input, the screen must be interactive,
 * and a running process marked foreground must list this app's package.
 */
package jp.zenvanex.omotenashi.push;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

final class AppForegroundDetector {
    private AppForegroundDetector() {
    }

    /**
     * The process scan is reached only when the device is unlocked and the screen is on.
     */
    static boolean isAppForeground(Context context) {
        final KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        // 画面がロックされていればフォアグラウンドではない
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return false;
        }

        // スクリーンOFFならばフォアグラウンドではない
        if (isScreenOff(context)) {
            return false;
        }

        // アプリのプロセスがフォアグラウンドならフォアグラウンド
        return isAppForegroundByProcess(context);
    }

    private static boolean isScreenOff(Context context) {
        final PowerManager powerManager = context.getSystemService(PowerManager.class);
        return !powerManager.isInteractive();
    }

    private static boolean isAppForegroundByProcess(Context context) {
        final ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : activityManager.getRunningAppProcesses()) {
            // Only processes at foreground importance count, and a process can host several
            // packages, so each entry of pkgList is compared with this app's package name.
            if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String s : runningAppProcessInfo.pkgList) {
                    if (s.equals(context.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
