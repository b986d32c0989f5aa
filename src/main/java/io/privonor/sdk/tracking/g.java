/*
 * Runs one install-matching pass. Each recently installed package is compared with the tracked
 * apps that k stores, and matches are marked. m's flag is then set, and the time of this run is
 * saved.
 */
package io.privonor.sdk.tracking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.format.DateUtils;

import io.privonor.sdk.SharedPreferencesProvider;
import io.privonor.sdk.m;

/**
 * The install match that AppTrackingJob, the alarm and AppTrackingService run.
 */
public class g {

    private final Context context;

    public g(Context context) {
        this.context = context;
    }

    /**
     * Marks each tracked app first installed at most one hour after it was recorded, and since the
     * last run; reports once when any was marked, then stores this run.
     */
    public void a() {
        // The default is 0 when no run is stored, so on the first run every installed package
        // passes the install-time check.
        long lastJobRun = SharedPreferencesProvider.a(context, "last_job_run", 0L);
        // Set once any package matches, so the flag is written at most once per pass.
        boolean hasMatchingAppInstall = false;
        for (PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(0)) {
            // Packages installed before the previous run were already checked then and are
            // skipped.
            if (packageInfo.firstInstallTime < lastJobRun) {
                continue;
            }
            // Null for packages that are not tracked; apps already matched are left alone.
            l app = k.b(context, packageInfo.packageName);
            if (app != null && !app.c()) {
                // Example: an app recorded at 11,000 ms and installed at 12,000 ms gives 1,000,
                // within the hour of 3,600,000 ms, so it matches; an install at 10,000 gives
                // -1,000 and no match.
                long interval = packageInfo.firstInstallTime - app.b();
                if (interval >= 0 && interval <= DateUtils.HOUR_IN_MILLIS) {
                    app.a(true);
                    // The updated record is written back at once, so a later pass or p sees it as
                    // matched.
                    k.a(context, app);
                    hasMatchingAppInstall = true;
                }
            }
        }
        if (hasMatchingAppInstall) {
            m.a(context).a(context, true);
        }
        // Runs whether or not anything matched, so the next pass checks only newer installs.
        b();
    }

    public void b() {
        SharedPreferencesProvider.a()
                .a("last_job_run", System.currentTimeMillis())
                .a(context);
    }
}
