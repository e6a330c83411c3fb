package com.vellenia.alivelibrary.jobservice;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Keep-alive job: the system wakes the app's process for it now and then, so that the capture
 * service is not the only thing keeping the process alive.
 */
public class AliveJobService extends JobService {
    public static final int JOB_ID = 1001;
    private static final long INTERVAL_MS = 15 * 60 * 1000;

    /**
     * Schedules the periodic job; scheduling it again replaces the earlier one.
     */
    public static void start(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, AliveJobService.class))
                .setPeriodic(INTERVAL_MS)
                .build();
        scheduler.schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Waking the process is all the job is for: nothing runs on.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
