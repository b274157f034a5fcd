/*
 * Trampoline activity for notification taps. Each time it resumes, it records the intent it was
 * started with, starts the app activity named in the cypush_config XML resource with that intent's
 * extras, hands the new intent to CyPushAPI and closes itself. The recorded intent stays readable
 * through intentLaunchBy after the activity finishes.
 */
package jp.co.zenvanex.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

public class AppLauncherActivity extends Activity {
    /**
     * Overwritten on every onResume; setIntentLaunchBy lets other code replace or clear it.
     */
    private static Intent launchBy = null;

    public static Intent intentLaunchBy() {
        return launchBy;
    }

    public static void setIntentLaunchBy(Intent launchBy) {
        AppLauncherActivity.launchBy = launchBy;
    }

    @Override
    protected void onResume() {
        super.onResume();

        launchBy = getIntent();

        Intent launchIntent = new Intent();
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        int configResource = getResources().getIdentifier("cypush_config", "xml", getPackageName());

        Map<String, String> appConfig = ConfigReader.read(this, configResource);

        String activityPackage = appConfig.get("NotificationLaunchActivityPackage");
        String activityName = appConfig.get("NotificationLaunchActivityName");
        // The target class is the configured package plus the name, e.g. "com.example" and
        // "MainActivity" give "com.example.MainActivity", resolved inside this app's own package.
        launchIntent.setClassName(getApplicationContext().getPackageName(), activityPackage + "." + activityName);
        launchIntent.putExtras(launchBy.getExtras());

        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setupNotifications reads this flag and skips channel setup for launches from a push.
        launchIntent.putExtra("START_FROM_PUSH", true);
        startActivity(launchIntent);

        // handleLaunchIntent prefers this stored intent over the one it is given, so the callback
        // sees the copied extras.
        CyPushAPI.setLaunchIntent(launchIntent);
        finish();
    }
}
