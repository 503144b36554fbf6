/*
 * Integer priorities that the jobs pass to Params; HIGH carries the largest value.
 */
package com.draralin.jobqueue.job

enum class Priority constructor(val priority: Int) {

    LOW(0),
    MID(500),
    HIGH(1000)
}
