package com.birbit.android.jobqueue.h

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService
import com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService
import com.birbit.android.jobqueue.scheduling.Scheduler

/**
 * A helper class to create the job schedulers.
 */
object g {
    /**
     * Returns the scheduler created by GcmJobSchedulerService for the given service class.
     */
    fun a(
        appContext: Context,
        klass: Class<out GcmJobSchedulerService>
    ): Scheduler {
        // The unchecked cast to e throws ClassCastException if c.a returns a different type; klass
        // must be a subclass of c.
        return GcmJobSchedulerService.createSchedulerFor(appContext, klass) as Scheduler
    }

    /**
     * Returns the scheduler created by FrameworkJobSchedulerService for the given service class.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun b(
        appContext: Context,
        klass: Class<out FrameworkJobSchedulerService>
    ): Scheduler {
        // Marked for Lollipop since a_2 is the framework scheduler path; the cast to e fails at
        // runtime on a mismatched result.
        return FrameworkJobSchedulerService.createSchedulerFor(appContext, klass) as Scheduler
    }
}
