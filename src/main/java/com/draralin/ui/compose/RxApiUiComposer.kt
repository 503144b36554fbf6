/*
 * Wraps an Rx API stream with standard UI feedback. It can show a waiting dialog while a
 * subscription is active and a success toast on completion, and it always shows an error dialog
 * chosen by the failure type. apply first moves emissions to the Android main thread, then adds
 * the dialog, success and error side effects in that order. The progressDialog field is the only
 * state shared by the subscribe, terminate, dispose and complete callbacks. No step drops items or
 * errors, so downstream sees the source stream observed on the main thread.
 */
package com.draralin.ui.compose

import android.app.Dialog
import android.content.Context
import android.widget.Toast
import timber.log.Timber
import com.draralin.R
import com.draralin.api.exception.DraralinRestfulException
import com.draralin.ui.dismissDialogSafely
import com.draralin.ui.isActivityFinishing
import com.draralin.ui.showDialogSafely
import com.draralin.ui.sys.UpdateChecker
import com.draralin.util.DialogFactory
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.IOException

/**
 * customHandledErrorCodes lists client error codes that get no message dialog, so the subscriber's
 * own onError must handle them.
 */
internal class RxApiUiComposer<T>(
    private val context: Context,
    private val handleWaitingDialog: Boolean,
    private val showDefaultSuccessMessage: Boolean,
    private val customHandledErrorCodes: Set<Int>
) : ObservableTransformer<T, T> {

    /**
     * Set in doOnSubscribe and read by every dismissal. It stays null when handleWaitingDialog is
     * false, so the dismissal in doOnComplete then does nothing.
     */
    private var progressDialog: Dialog? = null

    override fun apply(ob: Observable<T>): ObservableSource<T> {
        // observeOn comes first so the complete and error callbacks run on the main thread.
        // onSubscribe is still delivered on the thread that subscribes.
        return ob
            .observeOn(AndroidSchedulers.mainThread())
            .let {
                if (handleWaitingDialog)
                    it.doOnSubscribe {
                        Timber.d("UI Composer doOnSubscribe")
                        val dialog = DialogFactory.createProgressDialog(
                            context,
                            context.getString(R.string.waiting),
                            false
                        )
                        dialog.showDialogSafely()
                        // Stored so the terminate, dispose and complete callbacks can close it. A
                        // later subscription through the same composer replaces the reference.
                        progressDialog = dialog
                    }
                        .doOnTerminate {
                            Timber.d("UI Composer doOnTerminate")
                            // doOnTerminate sits upstream of doOnError, so on failure the waiting
                            // dialog closes before the error dialog opens.
                            progressDialog?.dismissDialogSafely()
                        }
                        // A subscription disposed before it ends, e.g. when the screen is left,
                        // dismisses the dialog too.
                        .doOnDispose {
                            progressDialog?.dismissDialogSafely()
                        }
                else it

            }
            .let {
                // When only handleWaitingDialog is set, this only repeats the dismissal already
                // done by doOnTerminate.
                if (handleWaitingDialog || showDefaultSuccessMessage)
                    it.doOnComplete {
                        Timber.d("UI Composer doOnComplete")
                        progressDialog?.dismissDialogSafely()

                        if (showDefaultSuccessMessage) {
                            val toast = Toast.makeText(context, R.string.success, Toast.LENGTH_SHORT)
                            // The toast is built but not shown while the hosting activity is
                            // finishing.
                            if (!context.isActivityFinishing())
                                toast.show()
                        }
                    }
                else it
            }
            .doOnError { ex ->
                Timber.d("UI Composer doOnError")
                // Routing: a DraralinRestfulException by its upgrade flag and error code, an
                // IOException as no network, anything else as fatal. The error still reaches
                // downstream.
                ex
                    .takeIf { it is DraralinRestfulException }
                    ?.let {
                        it as DraralinRestfulException

                        // The upgrade flag takes precedence: a force-update dialog is shown and
                        // the error code is never read.
                        if (it.isUpgradeRequired) {
                            val dialog = UpdateChecker.buildForceUpdateDialog(context).build()
                            dialog.showDialogSafely()

                        } else {
                            // A null errorCode, or any code on a non-client error, falls through
                            // to the generic fatal-error dialog.
                            it.errorCode
                                ?.let { errorCode ->
                                    if (it.isClientError) {
                                        val authTokenInvalidErrorCode =
                                            context.resources.getInteger(R.integer.API_ERR_AUTH_TOKEN_INVALID)
                                        // Examples: a client code equal to the
                                        // API_ERR_AUTH_TOKEN_INVALID integer resource shows the
                                        // force-update dialog. A client code 42 listed in
                                        // customHandledErrorCodes shows nothing. An unlisted
                                        // client code shows the unhandled-error message built from
                                        // the exception's localized message.
                                        if (errorCode == authTokenInvalidErrorCode) {
                                            val dialog = UpdateChecker.buildForceUpdateDialog(context).build()
                                            dialog.showDialogSafely()

                                        } else if (!customHandledErrorCodes.contains(errorCode)) {
                                            (
                                                DialogFactory.createMessageDialog(
                                                    context,
                                                    context.getString(
                                                        R.string.API_UNHANDLED_ERROR,
                                                        it.localizedMessage ?: ""
                                                    )
                                                )
                                            ).showDialogSafely()
                                        }

                                    } else {
                                        (
                                            DialogFactory.createDialogFromResource(
                                                context,
                                                R.string.API_FATAL_ERROR
                                            )
                                        ).showDialogSafely()
                                    }
                                }
                                ?: (
                                    DialogFactory.createDialogFromResource(
                                        context,
                                        R.string.API_FATAL_ERROR
                                    )
                                ).showDialogSafely()
                        }
                    }
                    ?: if (ex is IOException) {
                        (
                            DialogFactory.createDialogFromResource(
                                context,
                                R.string.network_not_available
                            )
                        ).showDialogSafely()
                    } else {
                        (
                            DialogFactory.createDialogFromResource(
                                context,
                                R.string.API_FATAL_ERROR
                            )
                        ).showDialogSafely()
                    }
            }
    }
}
