/*
 * A pass-through activity: onCreate stores the launching intent in a process-wide holder, and
 * onResume starts the configured launch activity in a new task, copies one payload extra chosen by
 * the stored intent's action, then finishes itself. Remote actions forward "extra", local ones
 * forward "envelop", and any other action forwards nothing. onResume reads the holder with
 * getIntent rather than popIntent, so the stored intent stays there after this activity finishes.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.zenvanex.omotenashi.core.OmoteLog;

public class AppLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before onResume runs, because onResume reads the intent back from the holder and
        // not from getIntent().
        IntentHolder.getInstance().setIntent(getIntent());
        OmoteLog.v("AppLauncherActivity onCreate (Intent = %s)", getIntent().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        final ConfigModel configModel = new ConfigModel(getApplicationContext());
        final String activityName = configModel.getLaunchActivityName();
        // The target class name comes from ConfigModel, so configuration decides which activity
        // opens.
        intent.setClassName(getApplicationContext().getPackageName(), activityName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final Intent launchFromIcon = IntentHolder.getInstance().getIntent();
        if (null != launchFromIcon) {
            final String notifydAction = launchFromIcon.getStringExtra("action");
            NotificationType.Type type = NotificationType.getNotificationTypeFromAction(notifydAction);
            if (type == NotificationType.Type.Remote) {
                if (launchFromIcon.hasExtra("extra")) {
                    intent.putExtra("extra", launchFromIcon.getStringExtra("extra"));
                }
            } else if (type == NotificationType.Type.Local) {
                if (launchFromIcon.hasExtra("envelop")) {
                    intent.putExtra("envelop", launchFromIcon.getStringExtra("envelop"));
                }
            }
        }
        startActivity(intent);
        finish();
    }

    /**
     * Singleton built by the holder-class idiom: sInstance is created when Holder is first loaded,
     * which happens on the first getInstance call.
     */
    static class IntentHolder {
        private Intent mIntent;

        public static IntentHolder getInstance() {
            return Holder.sInstance;
        }

        /**
         * Returns a copy of the stored intent and clears it, so a second call returns null until
         * setIntent runs again. getIntent, by contrast, reads without clearing.
         */
        public Intent popIntent() {
            if (null == mIntent) {
                return null;
            }
            Intent ret = (Intent) mIntent.clone();
            mIntent = null;
            return ret;
        }

        public Intent getIntent() {
            return mIntent;
        }

        public void setIntent(Intent intent) {
            mIntent = intent;
        }

        private static class Holder {
            private static final IntentHolder sInstance = new IntentHolder();
        }
    }
}
