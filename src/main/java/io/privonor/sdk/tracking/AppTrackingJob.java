package io.privonor.sdk.tracking;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AppTrackingJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            new g(this).a();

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
