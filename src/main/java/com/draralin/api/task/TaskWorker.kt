package com.draralin.api.task

/**
 * start() is paired with stop(); stop() releases what start() acquired.
 */
interface TaskWorker {
    /**
     * Initializing listening for Tasks and handes them appropriately
     */
    fun start()

    /**
     * Stopping the task worker
     */
    fun stop()
}
