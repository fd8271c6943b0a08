/*
 * Robolectric tests for the update path: the notify-once rule of UpdateCheckWorker, the tap
 * activity's Play intent, and the daily work the application enqueues at start-up. Play's answer
 * is controlled by shadowing AppUpdateManagerFactory with the library's FakeAppUpdateManager.
 * Scheduled tests wait for WorkManager's own success log line, and the WorkManager singleton is
 * cleared after each test.
 */
package com.miretro.iconpack.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UpdateNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Play offers version 12, through the library's own fake. */
    @Implements(AppUpdateManagerFactory.class)
    public static class PlayOffersVersion12 {
        @Implementation
        public static AppUpdateManager create(Context context) {
            // Because create is static, the shadow replaces every manager the worker builds with a
            // fake that reports available version code 12.
            FakeAppUpdateManager play = new FakeAppUpdateManager(context);
            play.setUpdateAvailable(12);
            return play;
        }
    }

    /** WorkManager's singleton outlives a test in one sandbox. */
    @After
    public void resetWorkManager() throws Exception {
        // Clearing the private static instance and the delegate makes the next getInstance build a
        // new WorkManager for the next test's application.
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void notifiesOncePerNewVersionWhenAllowed() {
        // POST_NOTIFICATIONS has not been granted yet, so this call must post nothing.
        assertFalse(UpdateCheckWorker.notifyOnce(app, 11));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(UpdateCheckWorker.notifyOnce(app, 10));
        // Posting to a channel ID that was never created must also report false.
        assertFalse(UpdateCheckWorker.notifyOnce(app, 11, "never_created"));
        assertTrue(UpdateCheckWorker.notifyOnce(app, 11));
        // Repeating version 11 returns false, so exactly one notification exists after all five
        // calls.
        assertFalse(UpdateCheckWorker.notifyOnce(app, 11));

        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("icon_pack_updates", posted.getChannelId());
        assertEquals("Icon Pack update available",
                posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(UpdateActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tapOpensPlayListingAndFinishes() {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The expected ID assumes the test build's package name is com.miretro.iconpack.
        assertEquals("market://details?id=com.miretro.iconpack", play.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = PlayOffersVersion12.class)
    public void scheduledCheckNotifiesOfPlayUpdate() throws Exception {
        assertEquals(1, runScheduledCheck());
    }

    @Test
    public void scheduledCheckWithoutPlayStoreEndsQuietly() throws Exception {
        // Without the shadow the real Play client fails; the worker must still finish with success
        // and post nothing.
        assertEquals(0, runScheduledCheck());
        assertTrue(logged("Play check failed"));
    }

    /** Runs the work that the app enqueued; returns the notifications posted. */
    private int runScheduledCheck() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Exactly one entry confirms that the application's onCreate enqueued the unique work.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("update_check").get().size());
        // Polls at most 200 times with 50 ms sleeps, about 10 seconds in all, idling the main
        // looper so WorkManager's callbacks can run until it logs the worker's success.
        for (int i = 0; i < 200 && !logged("Worker result SUCCESS"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(logged("Worker result SUCCESS"));
        return shadowOf(notifications).size();
    }

    private static boolean logged(String text) {
        // Prefix match against every message Robolectric has captured so far in this test.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(text));
    }
}
