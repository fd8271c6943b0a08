/*
 * Checks Google Play in the background for a newer app version and posts at most one notification
 * per version. doWork asks Play for update info, waits up to 20 seconds, then passes the available
 * version code to notifyOnce. notifyOnce gates on permission, app and channel settings, and the
 * highest version already notified (kept in private shared preferences). It records a version only
 * after the notification is posted. Because it is static synchronized, concurrent callers cannot
 * interleave the stored-version read and write.
 */
package com.miretro.iconpack.updates;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.miretro.iconpack.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class UpdateCheckWorker extends Worker {
    private static final String PREFS = "update_notifications";
    private static final String NOTIFIED_VERSION = "notified_version";
    private static final int NOTIFICATION_ID = 1701;

    public UpdateCheckWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Uses the default channel id, which is the only id for which notifyOnce creates the channel
     * itself.
     */
    static boolean notifyOnce(Context context, int versionCode) {
        return notifyOnce(context, versionCode, "icon_pack_updates");
    }

    static synchronized boolean notifyOnce(Context context,
                                                  int versionCode,
                                                  String channelId) {
        // Returns false for version codes of 10 or below without touching preferences.
        if (versionCode <= 10) return false;
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) return false;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Skips versions not newer than the stored one; with 14 stored, 14 returns false and 15
        // goes on to post.
        if (versionCode <= prefs.getInt(NOTIFIED_VERSION, 0)) return false;
        // Other channel ids must already exist, or the lookup below yields null and the method
        // returns false on API 26+.
        if ("icon_pack_updates".equals(channelId)) {
            UpdateNotifications.createChannel(context);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = context.getSystemService(NotificationManager.class)
                    .getNotificationChannel(channelId);
            // A missing channel or one the user set to no importance would show nothing, so the
            // version is not recorded and a later run can retry.
            if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }

        Intent intent = new Intent(context, UpdateActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using versionCode as the request code gives each version its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent pending = PendingIntent.getActivity(
                context,
                versionCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_update_notification)
                        .setContentTitle(context.getString(R.string.app_name) + " update available")
                        .setContentText("A new icon pack version is ready on Google Play.")
                        .setContentIntent(pending)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setCategory(NotificationCompat.CATEGORY_STATUS);

        // Permission can be revoked between the check above and this call; the fixed id also makes
        // a newer notice replace an older one.
        try {
            manager.notify(NOTIFICATION_ID, notification.build());
        } catch (SecurityException ignored) {
            Log.w("PackUpdate", "Notification permission changed before posting");
            return false;
        }
        // Written only after a successful post, so a failed attempt leaves the stored version
        // unchanged.
        prefs.edit().putInt(NOTIFIED_VERSION, versionCode).apply();
        return true;
    }

    @NonNull
    @Override
    public Result doWork() {
        // The Play task completes asynchronously, so the latch blocks this worker thread until
        // either listener fires or the timeout ends.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<AppUpdateInfo> result = new AtomicReference<>();
        AppUpdateManager manager = AppUpdateManagerFactory.create(getApplicationContext());
        manager.getAppUpdateInfo()
                .addOnSuccessListener(Runnable::run, info -> {
                    result.set(info);
                    done.countDown();
                })
                .addOnFailureListener(Runnable::run, error -> {
                    Log.w("PackUpdate",
                            "Play check failed: "
                                    + error.getClass().getSimpleName());
                    done.countDown();
                });
        try {
            // On timeout the result stays null, so no notification is posted.
            if (!done.await(20, TimeUnit.SECONDS)) {
                Log.w("PackUpdate", "Play check timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Interruption still reports success, so the work is not retried for this run.
            return Result.success();
        }
        AppUpdateInfo info = result.get();
        // Every path ends in success, so a failed or unavailable check simply waits for the next
        // scheduled run.
        if (info != null
                && info.updateAvailability()
                == UpdateAvailability.UPDATE_AVAILABLE
                && info.availableVersionCode()
                > 10) {
            notifyOnce(getApplicationContext(),
                    info.availableVersionCode());
        }
        return Result.success();
    }
}
