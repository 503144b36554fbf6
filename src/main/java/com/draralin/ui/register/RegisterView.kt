/*
 * Callbacks RegisterPresenter drives: photo preview and readiness, submit and busy state,
 * registration success, and the countdown.
 */
package com.draralin.ui.register

import android.net.Uri
import com.draralin.mvp.MvpView

interface RegisterView : MvpView {

    fun setSubmitEnabled(enabled: Boolean)

    fun setBusy(busy: Boolean)

    fun showCountdown(countdownNumber: Int)

    fun onRegisterSuccess()

    fun onCountdownFinished()

    fun showPhotoPreview(uri: Uri)

    fun showPhotoReady()

}
