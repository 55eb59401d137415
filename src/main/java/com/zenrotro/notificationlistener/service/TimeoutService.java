/*
 * Schedules JobScheduler jobs that cancel a notification tagged custom after a delay, and cancels
 * such jobs early. scheduleTimeout stores the notification id in the job extras under id. When the
 * job runs, onStartJob reads it back and cancels the notification with that tag and id.
 * cancelForNotification finds a pending job by matching the stored id against a notification's id
 * and tag.
 */
package com.zenrotro.notificationlistener.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TimeoutService extends JobService {

    /**
     * Latency and deadline are both set to the timeout, so the job runs as close to that moment as
     * the scheduler allows. For example, 30 seconds gives 30000 ms for both. Scheduling again with
     * the same jobid replaces the earlier job.
     */
    public static void scheduleTimeout(Context context,
                                       long timeoutInSeconds,
                                       int jobid,
                                       int notifId) {
        ComponentName serviceComponent = new ComponentName(context, TimeoutService.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobid, serviceComponent);
        long timeout = timeoutInSeconds * 1000L;
        builder.setMinimumLatency(timeout);
        builder.setOverrideDeadline(timeout);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("id", notifId);
        builder.setExtras(extras);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // A job without the extra reads 0 here.
        int notifId = params.getExtras().getInt("id");
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel("custom", notifId);
        // Returning false reports that the work is already done, so the job ends without
        // rescheduling.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // There is nothing in flight to retry, so a stopped job is not rescheduled.
        return false;
    }

    public static void cancelTimeout(Context context, int jobid) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // Cancelling by job id does not touch the notification itself.
        jobScheduler.cancel(jobid);
    }

    public static void cancelForNotification(Context context, StatusBarNotification sbn) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            PersistableBundle extras = job.getExtras();
            // Only the first match is cancelled; a notification with any other tag never matches,
            // even if its id does.
            if ((extras != null) && (extras.getInt("id") == sbn.getId()) && "custom".equals(sbn.getTag())) {
                jobScheduler.cancel(job.getId());
                break;
            }
        }
    }
}
