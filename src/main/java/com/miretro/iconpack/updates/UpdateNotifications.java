/*
 * Registers the channel that update notifications post to; on API levels below 26 channels do not
 * exist, so nothing is done there.
 */
package com.miretro.iconpack.updates;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

final class UpdateNotifications {
    static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Repeating this with the same ID only refreshes the name; the system keeps any
            // importance already set.
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("icon_pack_updates", "Icon pack updates",
                            NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
