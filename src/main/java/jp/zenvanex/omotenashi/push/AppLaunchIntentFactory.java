package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.co.zenvanex.sdk.AppLauncherActivity;

/**
 * The intent that opens the game through the SDK's AppLauncherActivity with a notification's
 * extras, so that processIntent sees them.
 */
public final class AppLaunchIntentFactory {
    private AppLaunchIntentFactory() {
    }

    public static Intent getIntentFromBundleExtra(Context context, Bundle extras) {
        Intent intent = new Intent(context, AppLauncherActivity.class);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
