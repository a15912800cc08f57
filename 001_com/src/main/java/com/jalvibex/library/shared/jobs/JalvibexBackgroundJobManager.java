/*
 * Schedules BackgroundJob subclasses with the platform JobScheduler so that
 * JalvibexBackgroundJobService later runs them. Each request gets a fresh id from
 * BackgroundJobPreferences, a network type, a fixed linear backoff, and extras naming the job
 * class under "$$task" plus the "$$namespace" tag. The scheduler and the service component are
 * resolved lazily from JalvibexContextProvider and cached on the single shared instance.
 * Scheduling can therefore succeed later even if no context existed when the instance was built.
 */
package com.jalvibex.library.shared.jobs;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class JalvibexBackgroundJobManager {

    private volatile static JalvibexBackgroundJobManager instance;

    /**
     * Cached after the first successful lookup; it stays null while lookup fails, so each schedule
     * attempt tries again.
     */
    private JobScheduler jobScheduler;
    private ComponentName componentName;

    private JalvibexBackgroundJobManager() {
        Context context = JalvibexContextProvider.getContext();
        if (context != null) {
            // If no context is available yet, this stays null and scheduleWithExtras tries again.
            componentName = new ComponentName(context, JalvibexBackgroundJobService.class);
        }
    }

    @NonNull
    public static JalvibexBackgroundJobManager getInstance() {
        if (instance == null) {
            synchronized (JalvibexBackgroundJobManager.class) {
                if (instance == null) {
                    instance = new JalvibexBackgroundJobManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reports only whether scheduling succeeded; the job id is dropped.
     */
    public boolean scheduleJob(@NonNull Class<? extends BackgroundJob> job, @NonNull BackgroundJobNetworkRequirements networkRequirements, @Nullable PersistableBundle parameters) {
        return scheduleWithExtras(job, networkRequirements, null, parameters) != null;
    }

    @Nullable
    public Integer scheduleJob(@NonNull Class<? extends BackgroundJob> job, @NonNull BackgroundJobNetworkRequirements networkRequirements, @Nullable Map<String, Object> parameters) {
        return scheduleWithExtras(job, networkRequirements, parameters, null);
    }

    private Integer scheduleWithExtras(@NonNull Class<? extends BackgroundJob> job,
                                       @NonNull BackgroundJobNetworkRequirements networkRequirements,
                                       @Nullable Map<String, Object> parameters,
                                       @Nullable PersistableBundle bundle) {


        JobScheduler scheduler = getJobScheduler();
        if (scheduler == null) {
            JalvibexLogger.w("JalvibexBackgroundJobManager", "Failed to obtain JobScheduler");
            return null;
        }

        if (componentName == null) {
            Context context = JalvibexContextProvider.getContext();
            if (context != null) {
                componentName = new ComponentName(context, JalvibexBackgroundJobService.class);
            }
        }

        if (componentName == null) {
            JalvibexLogger.w("JalvibexBackgroundJobManager", "Cannot schedule job: context not available");
            return null;
        }

        BackgroundJobPreferences preferences = BackgroundJobPreferences.getInstance();
        // An id is used up even if scheduling below fails.
        int jobId = preferences.getAndIncrementLastBundleJobId();
        JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName);

        applyNetworkRequirement(builder, networkRequirements);

        // Before Android Q, a job that needs no network also gets a minimum latency of zero, which
        // sets a start condition without delaying the job.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && networkRequirements == BackgroundJobNetworkRequirements.NO) {
            builder.setMinimumLatency(0);
        }

        applyJobExtras(builder, job, parameters, bundle);
        applyBackoffPolicy(builder);

        JobInfo jobInfo = builder.build();
        int result = JobScheduler.RESULT_FAILURE;
        // Any exception from schedule() is logged and leaves result at RESULT_FAILURE, so the
        // method returns null rather than throwing.
        try {
            result = scheduler.schedule(jobInfo);
        } catch (Throwable throwable) {
            JalvibexLogger.e("JalvibexBackgroundJobManager", "Failed to schedule job", throwable);
        }

        if (result == JobScheduler.RESULT_SUCCESS) {
            return jobId;
        }

        return null;
    }

    private void applyNetworkRequirement(JobInfo.Builder builder, BackgroundJobNetworkRequirements requirements) {
        if (requirements == BackgroundJobNetworkRequirements.NO) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
        } else if (requirements == BackgroundJobNetworkRequirements.UNMETERED) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        } else {
            // ANY_NETWORK, and any value not matched above, requires some network connection.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
    }

    private void applyJobExtras(JobInfo.Builder builder, Class<? extends BackgroundJob> job, Map<String, Object> parameters, PersistableBundle bundle) {
        // Caller values are written first: map entries, then bundle entries, which replace map
        // entries with the same key. "$$task" and "$$namespace" are written last, so a caller
        // cannot override them.
        PersistableBundle extras = new PersistableBundle();
        if (parameters != null) {
            putExtras(extras, parameters);
        }

        if (bundle != null) {
            extras.putAll(bundle);
        }

        // The service reads this fully qualified class name back and instantiates it by
        // reflection, so the class needs a public no-argument constructor.
        extras.putString("$$task", job.getName());
        extras.putString("$$namespace", "com.jalvibex");

        builder.setExtras(extras);
    }

    private void applyBackoffPolicy(JobInfo.Builder builder) {
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        // Linear backoff from a 30 000 ms base: a job that asks for retry waits about 30 s, then
        // 60 s, then 90 s after successive failures.
        builder.setBackoffCriteria(TimeUnit.SECONDS.toMillis(30), JobInfo.BACKOFF_POLICY_LINEAR);
    }

    /**
     * Copies only String, Integer, Long, Boolean and Double values and double, int, long and
     * String arrays; null values and any other type are skipped without notice.
     */
    private static void putExtras(PersistableBundle bundle, Map<String, Object> parameters) {
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                bundle.putString(entry.getKey(), (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Boolean) {
                // PersistableBundle.putBoolean exists only from API 22, so on older versions true
                // is stored as int 1 and false as 0, and the job must read the value with getInt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    bundle.putBoolean(entry.getKey(), (Boolean) value);
                } else {
                    bundle.putInt(entry.getKey(), (Boolean) value ? 1 : 0);
                }
            } else if (value instanceof Double) {
                bundle.putDouble(entry.getKey(), (Double) value);
            } else if (value instanceof double[]) {
                bundle.putDoubleArray(entry.getKey(), (double[]) value);
            } else if (value instanceof int[]) {
                bundle.putIntArray(entry.getKey(), (int[]) value);
            } else if (value instanceof long[]) {
                bundle.putLongArray(entry.getKey(), (long[]) value);
            } else if (value instanceof String[]) {
                bundle.putStringArray(entry.getKey(), (String[]) value);
            }
        }
    }

    private JobScheduler getJobScheduler() {
        if (jobScheduler != null) {
            return jobScheduler;
        }

        Context context = JalvibexContextProvider.getContext();
        if (context == null) {
            JalvibexLogger.w("JalvibexBackgroundJobManager", "Context is null in getJobScheduler()");
            return null;
        }

        // Holds the local lookup result; the field is assigned only when a scheduler was obtained.
        JobScheduler jobScheduler = null;
        try {
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        } catch (Throwable e) {
            JalvibexLogger.e("JalvibexBackgroundJobManager", "Failed to get JobScheduler", e);
        }

        if (jobScheduler != null) {
            // From API 34 the scheduler is scoped to the "com.jalvibex" namespace, so these job ids
            // do not clash with the host app's own jobs. On older versions they share the app's id
            // space.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                jobScheduler = jobScheduler.forNamespace("com.jalvibex");
            }
            this.jobScheduler = jobScheduler;
        }

        return this.jobScheduler;
    }
}
