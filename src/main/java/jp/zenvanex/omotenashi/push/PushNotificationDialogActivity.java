/*
 * Shows a push notification popup over the lock screen. onCreate wakes the screen with a timed
 * wake lock, adds a black full-size background when the keyguard is up, and takes the dialog
 * bundle from the launching intent. The bundle is kept across state saves and is replaced by
 * onNewIntent, and onResumeFragments hands it to setupDialog. setupDialog shows
 * PushNotificationDialogFragment only while the activity is resumed and not finishing. onPause
 * dismisses the dialog, releases the wake lock and lowers a static count of resumed instances.
 */
package jp.zenvanex.omotenashi.push;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;

public class PushNotificationDialogActivity extends FragmentActivity {

    public static final String INTENT_EXTRA_DIALOG_BUNDLE = "dialog_bundle";

    /**
     * Shared by all instances; it is raised in onResume and lowered in onPause, so it counts
     * instances that are between those two calls.
     */
    private static AtomicInteger sActiveActivityCount = new AtomicInteger(0);

    private DialogFragment mDialogFragment;
    private Bundle mDialogBundle;
    private boolean mIsRunning;
    private PowerManager.WakeLock mWakeLock;
    public static final long WAKE_LOCK_TIMEOUT_MS = 15000;

    /*
    このActivityが表示中(onResume から onPause の間)かどうかを返す
    */
    public synchronized static boolean isThisActivityActive() {
        return sActiveActivityCount.get() > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1つ目の引数 - PowerManager.SCREEN_BRIGHT_WAKE_LOCK | ACQUIRE_CAUSES_WAKEUP: スクリーンを点灯させる
        // 2つ目の引数 - DEBUG用のタグをつけておく
        // acquire の引数 - wakeLockが自動でreleaseされるまでの時間を指定する
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CyPushNotificationDialog");
        // With reference counting off, the single release in onPause frees the lock; otherwise the
        // lock releases itself after WAKE_LOCK_TIMEOUT_MS (15 seconds).
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);

        KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        boolean locked = keyguardManager.inKeyguardRestrictedInputMode();
        if (locked) {
            FrameLayout frameLayout = new FrameLayout(this);
            // 黒色の背景を設定
            frameLayout.setBackgroundColor(Color.BLACK);
            // 背景色を設定する予定のViewのサイズを設定
            frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ));
            setContentView(frameLayout);
        }

        // This is null when the intent carries no such extra, and then onResumeFragments shows no
        // dialog.
        mDialogBundle = getIntent().getBundleExtra(INTENT_EXTRA_DIALOG_BUNDLE);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mDialogBundle != null) {
            outState.putBundle(INTENT_EXTRA_DIALOG_BUNDLE, mDialogBundle);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            mDialogBundle = savedInstanceState.getBundle(INTENT_EXTRA_DIALOG_BUNDLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mDialogBundle = intent.getBundleExtra(INTENT_EXTRA_DIALOG_BUNDLE);
        // setup dialog in onResumeFragments
    }


    private void setupDialog(final Bundle bundle) {
        // Showing a DialogFragment after the activity's state is saved, or while it is finishing,
        // can throw. So the dialog is skipped unless onResume has set mIsRunning.
        if (this.isFinishing() || !mIsRunning) {
            Log.v("CyPush", "Dialog is not set up to avoid an error.");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // These flags let the window show above the lock screen, turn the screen on and
                // dismiss a non-secure keyguard.
                getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                );
                mDialogFragment = new PushNotificationDialogFragment();
                mDialogFragment.setArguments(bundle);
                mDialogFragment.show(getSupportFragmentManager(), "Dialog");
            }
        });
    }

    @Override
    protected void onResume() {
        sActiveActivityCount.incrementAndGet();
        super.onResume();
        mIsRunning = true;
    }

    @Override
    protected void onPause() {
        if (mDialogFragment != null) {
            // Dismissing with state loss avoids an exception if state was already saved; on the
            // next resume, onResumeFragments shows a new dialog from mDialogBundle.
            mDialogFragment.dismissAllowingStateLoss();
        }
        mIsRunning = false;
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        super.onPause();
        sActiveActivityCount.decrementAndGet();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // This runs on every resume, so a fresh dialog is created each time the activity comes
        // back while mDialogBundle is set.
        if (mDialogBundle != null) {
            setupDialog(mDialogBundle);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
