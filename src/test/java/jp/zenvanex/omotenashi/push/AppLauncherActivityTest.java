/*
 * Checks which extra AppLauncherActivity forwards when it starts the game activity, depending on
 * the notification action.
 */
package jp.zenvanex.omotenashi.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates the launcher with the given intent and returns the next activity it asked to start,
     * as recorded by the shadow application.
     */
    private Intent launch(Intent from) {
        Robolectric.buildActivity(AppLauncherActivity.class, from).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void forwardsTheRemoteExtraOrTheLocalEnvelop() {
        // A remote action forwards only extra, and a local action (name starting with
        // ACTION_LOCAL_PREFIX) forwards only envelop, so the other key is dropped even when
        // present.
        Intent remote = launch(new Intent().putExtra("action", NotificationType.ACTION_REMOTE)
                .putExtra("extra", "{\"screen\":\"shop\"}").putExtra("envelop", "unused"));
        assertEquals("jp.co.zenvanex.stage.StageUnityPlayerActivity", remote.getComponent().getClassName());
        assertEquals("{\"screen\":\"shop\"}", remote.getStringExtra("extra"));
        assertFalse(remote.hasExtra("envelop"));

        Intent local = launch(new Intent().putExtra("action", NotificationType.ACTION_LOCAL_PREFIX + "daily")
                .putExtra("envelop", "{\"label\":\"daily\"}").putExtra("extra", "unused"));
        assertEquals("{\"label\":\"daily\"}", local.getStringExtra("envelop"));
        assertFalse(local.hasExtra("extra"));
    }
}
