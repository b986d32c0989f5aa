/*
 * Exercises the tracking receivers, services and job under Robolectric. Effects are observed
 * through the shadow JobScheduler, the queues of started and stopped services, and stored
 * preference values. track seeds a package by handing its name and recorded time to the package's
 * own code and by installing a PackageInfo whose firstInstallTime the tracking compares against. A
 * pending AppTrackingJob and a running AppTrackingService mark active tracking, and the
 * "is_daydreaming" flag suppresses both.
 */
package io.privonor.sdk.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PersistableBundle;

import io.privonor.sdk.SharedPreferencesProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Milliseconds per minute. Install times below are offsets from a record time; for example, 30
     * * MINUTE is 1,800,000 ms.
     */
    private static final long MINUTE = 60000;

    private final Application app = RuntimeEnvironment.getApplication();

    private List<JobInfo> jobs() {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Each getNextStartedService call removes one intent, so this drains the queue, and a
        // second call returns an empty list until more services start.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private boolean daydreaming() {
        return SharedPreferencesProvider.a(app, "is_daydreaming", false);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast to registered receivers before the caller
        // checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tracked app recorded at the time, and installed at the other. */
    private void track(String packageName, long recordedAt, long installedAt) {
        k.a(app, new l(packageName, recordedAt, false));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Only this time differs between the tracked packages, so it decides which of them are
        // matched.
        info.firstInstallTime = installedAt;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void bootAndUserPresentStartTrackingUnlessDreaming() {
        for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT }) {
            broadcast(action);
            // Both actions are expected to start DeviceStatusService before AppTrackingService and
            // to schedule AppTrackingJob.
            assertEquals(List.of(DeviceStatusService.class.getName(), AppTrackingService.class.getName()), startedServices());
            assertEquals(AppTrackingJob.class.getName(), jobs().get(0).getService().getClassName());
            j.b(app);
        }

        // With the flag set to true before boot, nothing may start and no job may be scheduled.
        SharedPreferencesProvider.a().a("is_daydreaming", true).a(app);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(startedServices().isEmpty());
        assertTrue(jobs().isEmpty());
    }

    @Test
    public void dreamingStopsTrackingAndDestroyResetsTheFlag() {
        // Creating the service registers its dreaming receivers; after destroy, the check expects
        // none of them to be left.
        ServiceController<DeviceStatusService> service = Robolectric.buildService(DeviceStatusService.class).create();
        broadcast(Intent.ACTION_DREAMING_STOPPED);
        assertFalse(daydreaming());
        assertEquals(1, jobs().size());

        // When dreaming starts, the flag is set, pending jobs are cancelled, and
        // AppTrackingService is stopped.
        broadcast(Intent.ACTION_DREAMING_STARTED);
        assertTrue(daydreaming());
        assertTrue(jobs().isEmpty());
        assertEquals(AppTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // An intent with no action must leave the flag as it was.
        new DeviceStatusTracker().onReceive(app, new Intent());
        assertTrue(daydreaming());

        service.destroy();
        assertFalse(daydreaming());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.intentFilter.hasAction(Intent.ACTION_DREAMING_STARTED)));
    }

    @Test
    public void jobMarksInstallsWithinAnHourOfTheirRecord() {
        // Records date from 180 minutes ago. Installs at +0 and +30 minutes are expected to match,
        // while +120 and -1 minute are not, so a match needs an install no earlier than the record
        // and within an hour after it.
        long recordedAt = System.currentTimeMillis() - 180 * MINUTE;
        track("app.zero", recordedAt, recordedAt);
        track("app.half", recordedAt, recordedAt + 30 * MINUTE);
        track("app.late", recordedAt, recordedAt + 120 * MINUTE);
        track("app.early", recordedAt, recordedAt - MINUTE);
        j.a(app);
        JobParameters params = new JobParameters(null, null, 1, new PersistableBundle(), null, null, 0, false, false, false,
                null, null, null);

        AppTrackingJob job = Robolectric.buildService(AppTrackingJob.class).create().get();
        // Returning false with the job finished and no reschedule means all the work completed
        // inside onStartJob.
        assertFalse(job.onStartJob(params));
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertTrue(k.b(app, "app.zero").c() && k.b(app, "app.half").c());
        assertFalse(k.b(app, "app.late").c() || k.b(app, "app.early").c());
        assertTrue(SharedPreferencesProvider.a(app, "install_matched", false));
        assertTrue(SharedPreferencesProvider.a(app, "last_job_run", 0L) >= recordedAt);
        // The job stays pending while app.late and app.early are still unmatched.
        assertEquals(1, jobs().size());

        // Once both are stored again with true as the third argument, another run leaves no
        // pending job.
        k.a(app, new l("app.late", recordedAt, true));
        k.a(app, new l("app.early", recordedAt, true));
        job.onStartJob(params);
        assertTrue(jobs().isEmpty());
    }

    @Test
    public void alarmAndServiceRunTheSameMatch() throws Exception {
        // Recorded 60 minutes ago: an install at +10 minutes matches, and one a minute before the
        // record does not.
        long recordedAt = System.currentTimeMillis() - 60 * MINUTE;
        track("app.alarm", recordedAt, recordedAt + 10 * MINUTE);
        track("app.before", recordedAt, recordedAt - MINUTE);
        new AppTrackingAlarmReceiver().onReceive(app, new Intent());
        assertTrue(k.b(app, "app.alarm").c());
        assertFalse(k.b(app, "app.before").c());
        // The alarm leaves the service running while a record is unmatched, and stops
        // AppTrackingService once none is left.
        assertNull(shadowOf(app).getNextStoppedService());
        k.a(app, new l("app.before", recordedAt, true));
        new AppTrackingAlarmReceiver().onReceive(app, new Intent());
        assertEquals(AppTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        recordedAt = System.currentTimeMillis();
        track("app.service", recordedAt, recordedAt + MINUTE);
        ServiceController<AppTrackingService> service = Robolectric.buildService(AppTrackingService.class).create();
        // The service matches off the test thread, so this polls up to 100 times at 50 ms, about 5
        // seconds at most.
        for (int i = 0; i < 100 && !k.b(app, "app.service").c(); i++) {
            Thread.sleep(50);
        }
        assertTrue(k.b(app, "app.service").c());
        // START_STICKY is returned even for a null intent.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
        service.destroy();
        Field executor = AppTrackingService.class.getDeclaredField("executor");
        executor.setAccessible(true);
        // Destroy must shut down the service's private executor, which is read by reflection.
        assertTrue(((ExecutorService) executor.get(service.get())).isShutdown());
    }
}
