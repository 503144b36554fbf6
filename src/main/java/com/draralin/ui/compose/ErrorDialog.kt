/*
 * Adds a `compose(context, ...)` extension to any Observable that applies an RxApiUiComposer built
 * from these flags. Defaults: waiting dialog on, success toast on, no custom-handled error codes.
 */
package com.draralin.ui.compose

import android.content.Context
import io.reactivex.Observable

fun <T> Observable<T>.compose(
    context: Context,
    handleWaitingDialog: Boolean = true,
    showDefaultSuccessMessage: Boolean = true,
    customHandledErrorCodes: Set<Int> = emptySet()
): Observable<T> {
    return this.compose(
        RxApiUiComposer(
            context,
            handleWaitingDialog,
            showDefaultSuccessMessage,
            customHandledErrorCodes
        )
    )
}
