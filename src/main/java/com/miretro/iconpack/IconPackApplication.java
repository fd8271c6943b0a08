/*
 * Schedules a daily update check as unique periodic work whenever the process starts, and supplies
 * WorkManager's configuration on demand through Configuration.Provider, here just the defaults.
 */
package com.miretro.iconpack;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.miretro.iconpack.updates.UpdateCheckWorker;

import java.util.concurrent.TimeUnit;

public final class IconPackApplication extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        // KEEP leaves an already enqueued "update_check" request in place, so each app start
        // neither resets the one-day period nor adds a second copy.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("update_check",
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(UpdateCheckWorker.class, 1, TimeUnit.DAYS).build());
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
