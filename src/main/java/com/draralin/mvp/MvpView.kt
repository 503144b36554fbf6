package com.draralin.mvp

import android.content.DialogInterface

/**
 * What every presenter may ask of its view; BaseMvpActivity and BaseMvpFragment answer it.
 */
interface MvpView : com.hannesdorfmann.mosby3.mvp.MvpView {
    fun showLoading()
    fun hideLoading()
    fun showMessage(message: String)
    fun showError(message: String)
    fun showGenericError()
    /**
     * The listener is nullable and passed on unchanged by both base classes.
     */
    fun showErrorDialog(message: String, listener: DialogInterface.OnClickListener?)
    fun hideKeyboard()
}
