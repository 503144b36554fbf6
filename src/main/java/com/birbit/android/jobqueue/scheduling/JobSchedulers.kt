package com.birbit.android.jobqueue.scheduling

import android.annotation.TargetApi
import android.content.Context
import android.os.Build

/**
 * A helper class to create the job schedulers.
 */
object JobSchedulers {
    /**
     * Returns the scheduler created by GcmJobSchedulerService for the given service class.
     */
    fun createGcmScheduler(
        appContext: Context,
        klass: Class<out GcmJobSchedulerService>
    ): Scheduler {
        // The service class passes straight through, so the returned scheduler is bound to that
        // subclass. This object keeps no state between calls.
        return GcmJobSchedulerService.createSchedulerFor(appContext, klass)
    }

    /**
     * Returns the scheduler created by FrameworkJobSchedulerService for the given service class.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun createFrameworkScheduler(
        appContext: Context,
        klass: Class<out FrameworkJobSchedulerService>
    ): Scheduler {
        // Marked for Lollipop since the framework scheduler runs on the JobScheduler of API 21.
        return FrameworkJobSchedulerService.createSchedulerFor(appContext, klass)
    }
}
