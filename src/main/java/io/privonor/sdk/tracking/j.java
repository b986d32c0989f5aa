/*
 * Turns install tracking on and off. a starts the services and schedules repeating passes, using
 * JobScheduler from Lollipop on and an inexact repeating alarm before it. b stops the tracking
 * service and cancels both schedules.
 */
package io.privonor.sdk.tracking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import io.privonor.sdk.SharedPreferencesProvider;

/**
 * Starts and stops install tracking.
 */
public class j {

    /**
     * The single job id; scheduling again replaces the earlier job, and b cancels it by this id.
     */
    private static final int JOB_ID = 1;
    /**
     * Fifteen minutes, 900,000 ms, used both as the job period and as the alarm interval.
     */
    private static final long INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    /**
     * Starts the services and the periodic run, unless the device is dreaming.
     */
    public static void a(Context context) {
        // A stored is_daydreaming value of true leaves tracking unstarted; the flag defaults to
        // false.
        if (SharedPreferencesProvider.a(context, "is_daydreaming", false)) {
            return;
        }
        context.startService(new Intent(context, DeviceStatusService.class));
        context.startService(new Intent(context, AppTrackingService.class));
        // On the alarm path the first alarm fires one interval from now, counted in elapsed time,
        // and ELAPSED_REALTIME does not wake the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, AppTrackingJob.class))
                    .setPeriodic(INTERVAL)
                    .build();
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
        } else {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, alarm(context));
        }
    }

    /**
     * Stops AppTrackingService and cancels the job and the alarm.
     */
    public static void b(Context context) {
        context.stopService(new Intent(context, AppTrackingService.class));
        // The job is cancelled only where JobScheduler exists, while the alarm cancel below runs
        // on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
        }
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(context));
    }

    private static PendingIntent alarm(Context context) {
        // The same request code and intent are used on each call, so b's cancel finds the
        // PendingIntent that a scheduled; FLAG_UPDATE_CURRENT reuses it.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AppTrackingAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
