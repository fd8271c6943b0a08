package com.miretro.iconpack.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void notifiesOncePerNewVersionWhenAllowed() {
        assertFalse(UpdateCheckWorker.notifyOnce(app, 11));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(UpdateCheckWorker.notifyOnce(app, 10));
        assertFalse(UpdateCheckWorker.notifyOnce(app, 11, "never_created"));
        assertTrue(UpdateCheckWorker.notifyOnce(app, 11));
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
        assertEquals("market://details?id=com.miretro.iconpack", play.getDataString());
        assertTrue(activity.isFinishing());
    }
}
