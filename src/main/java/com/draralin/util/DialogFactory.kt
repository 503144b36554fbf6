/*
 * Builds dialogs but never shows them, so callers must call show.
 */
package com.draralin.util

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import com.draralin.R

private typealias DialogClickListener = DialogInterface.OnClickListener

class DialogFactory {
    /**
     * The named companion lets callers write DialogFactory.createErrorDialog without an instance.
     */
    companion object Dialogs {
        fun createProgressDialog(context: Context, message: String, cancelable: Boolean) =
            ProgressDialog(context).apply {
                setTitle("")
                setMessage(message)
                setCancelable(cancelable)
                // Indeterminate mode shows a spinner with no progress value.
                isIndeterminate = true
            }

        /**
         * The default error text comes from a fixed resource. A null listener leaves the confirm
         * button only dismissing the dialog.
         */
        fun createErrorDialog(
            context: Context,
            listener: DialogClickListener? = null
        ): AlertDialog = createDialogFromResource(context, R.string.default_error_message, listener)

        fun createDialogFromResource(
            context: Context,
            messageId: Int,
            listener: DialogClickListener? = null
        ): AlertDialog = AlertDialog.Builder(context)
            .setMessage(messageId)
            .setPositiveButton(R.string.confirm, listener)
            .create()

        /**
         * Takes literal text, unlike createDialogFromResource.
         */
        fun createMessageDialog(context: Context, msg: String, listener: DialogClickListener? = null): AlertDialog =
            AlertDialog.Builder(context).setMessage(msg)
                .setPositiveButton(R.string.confirm, listener).create()

    }
}
