/*
 * Hooks for a job-running component: handle an Intent, report that a JobScheduler job finished,
 * and decide whether to retry.
 */
package analytics.service;

import android.app.job.JobParameters;
import android.content.Intent;

public interface JobCallback {
    void handleIntent(Intent intent);

    void onJobFinished(JobParameters job_parameters, boolean reschedule_job);

    boolean shouldRetryJob(int flag);
}
