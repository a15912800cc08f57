/*
 * Runs scheduled background jobs. For each start request, it reads the job class name from the
 * "$$task" extra, checks that it is a BackgroundJob subclass, and builds it with its public
 * no-argument constructor. It then hands the job to executeAndNotify, which calls jobFinished when
 * run() completes. Any failure to build the job is logged, and the job is finished at once without
 * reschedule.
 */
package com.jalvibex.library.shared.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import androidx.annotation.NonNull;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.util.StringUtils;

import java.lang.reflect.Constructor;

public final class JalvibexBackgroundJobService extends JobService {

    private static BackgroundJob createJobInstance(JobParameters parameters) {
        String taskClassName = parameters.getExtras().getString("$$task", "");
        if (StringUtils.isNullOrEmpty(taskClassName)) {
            JalvibexLogger.w("JalvibexBackgroundService", "Empty task class identifier");
            return null;
        }

        Class<?> taskClass = null;
        try {
            taskClass = Class.forName(taskClassName);
        } catch (Throwable throwable) {
            JalvibexLogger.e("JalvibexBackgroundService", "Failed to load task class", throwable);
        }

        if (taskClass == null) {
            return null;
        }

        if (!BackgroundJob.class.isAssignableFrom(taskClass)) {
            JalvibexLogger.w("JalvibexBackgroundService", "Invalid task type: " + taskClassName);
            return null;
        }

        try {
            Constructor<?> constructor = taskClass.getConstructor();
            if (!constructor.isAccessible()) {
                constructor.setAccessible(true);
            }
            return (BackgroundJob) constructor.newInstance();
        } catch (Throwable throwable) {
            JalvibexLogger.e("JalvibexBackgroundService", "Failed to create task instance", throwable);
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Hands the application to JalvibexContextProvider when the service is created, before
        // onStartJob runs any job.
        JalvibexContextProvider.setApplication(getApplication());
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        BackgroundJob job = createJobInstance(parameters);
        if (job == null) {
            jobFinished(parameters, false);
            return false;
        }

        // Returns true, which keeps the job active until the callback reports completion through
        // jobFinished.
        return job.executeAndNotify(parameters, this::jobFinished);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A job stopped by the system is not rescheduled.
        return false;
    }

    @Override
    public void onNetworkChanged(@NonNull JobParameters params) {
        // ignore
    }
}
