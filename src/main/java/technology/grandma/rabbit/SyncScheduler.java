/*
 * Registers a network-constrained periodic sync job with WorkManager and records in shared
 * preferences when a sync was saved. syncIfStale compares that time with now and re-enqueues the
 * job once it is more than six days old.
 */
package technology.grandma.rabbit;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

class SyncScheduler {

    // if no sync has been saved for 6 days sync again
    public static void syncIfStale(Context context){
        // 86,400,000 fits in int, so the int multiplication does not overflow before widening.
        long millisPerDay = 24 * 60 * 60 * 1000;
        long sixDays = 6 * millisPerDay;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of 0 makes a device with no saved sync always count as stale.
        long lastSyncTime = sharedPreferences.getLong("lastSyncTime", 0);
        long currentTime = System.currentTimeMillis();
        // If the clock moved back before lastSyncTime, the difference is negative and no sync is
        // scheduled.
        if (currentTime - lastSyncTime > sixDays)
            scheduleSync(context);
    }

    public static void scheduleSync(Context context){

        // The job runs only while a network connection is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // repeat this work every 5 days
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(SyncWorker.class, 5*24*60, TimeUnit.MINUTES)
                .addTag("CLOUD_SYNC_WORK_REQUEST_TAG")
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .build();

        // REPLACE cancels any job already under this name and enqueues the new one, so each call
        // restarts the five-day period. Retries back off linearly from 10 seconds.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("CLOUD_SYNC_WORK_NAME", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    public static void saveSyncTime(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores wall-clock milliseconds, the same clock syncIfStale compares against.
        editor.putLong("lastSyncTime", System.currentTimeMillis());
        editor.apply();
    }
}
