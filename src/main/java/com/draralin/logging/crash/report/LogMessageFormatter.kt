/*
 * Joins the message and the throwable's message with " - ", skipping null parts, for example
 * "Upload failed - timeout".
 */
package com.draralin.logging.crash.report

import timber.log.Timber

fun Timber.Tree.formatMessage(message: String?, e: Throwable?):String {
    val sb = StringBuilder()
    if (message != null) {
        sb.append(message)
    }

    if (e != null) {
        val msgText = e.message
        if (msgText != null) {
            if (sb.isNotEmpty()) {
                sb.append(" - ")
            }
            sb.append(msgText)
        }
    }

    return sb.toString()
}
