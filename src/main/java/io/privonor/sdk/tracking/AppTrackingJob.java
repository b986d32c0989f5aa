package io.privonor.sdk.tracking;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateUtils;

import io.privonor.sdk.SharedPreferencesProvider;
import io.privonor.sdk.m;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AppTrackingJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            final PackageManager packageManager = getPackageManager();
            final List<PackageInfo> packages = packageManager.getInstalledPackages(0);

            // The default is 0 when no run is stored, so on the first run every installed package
            // passes the install-time check.
            long lastJobRun = SharedPreferencesProvider.a(this, "last_job_run", 0L);

            boolean hasMatchingAppInstall = false;

            for (PackageInfo packageInfo : packages) {
                if (packageInfo.firstInstallTime >= lastJobRun) {
                    l app = k.b(this, packageInfo.packageName);
                    if (app != null && !app.c()) {
                        long interval = packageInfo.firstInstallTime - app.b();
                        // The install must come at most one hour after the app was recorded; an
                        // install before the record is skipped.
                        if (interval >= 0 && interval <= DateUtils.HOUR_IN_MILLIS) {
                            app.a(true);
                            k.a(this, app);

                            hasMatchingAppInstall = true;
                        }
                    }
                }
            }
            if (hasMatchingAppInstall) {
                m.a(this).a(this, true);
            }

            new g(this).b();

            if (!p.a(this)) {
                j.b(this);
            }
        } catch (Throwable ignored) {
            // On failure the job finishes and asks to be rescheduled; on success it finishes
            // without rescheduling.
            jobFinished(params, true);
            return false;
        }
        jobFinished(params, false);
        // Returns false because jobFinished was already called and no work is left running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
