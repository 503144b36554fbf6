/*
 * Gives each screen a Mosby activity that is also the app's MvpView. It wraps the base context for
 * Calligraphy, forwards resume and pause to a BasePresenter, and shows toasts, dialogs and the
 * soft keyboard on the presenter's behalf. At most one loading dialog exists at a time. It lives
 * in loadingDialog, is created only when that field is null, and is cleared by hideLoading, which
 * onDestroy also calls.
 */
package com.draralin.mvp

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.draralin.util.DialogFactory
import com.hannesdorfmann.mosby3.mvp.MvpActivity
import com.hannesdorfmann.mosby3.mvp.MvpPresenter
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Base of the app's screens: the presenter is made and attached by Mosby in onCreate, then the
 * layout of getLayoutId() is set. The presenter hears when the screen is shown or hidden.
 */
abstract class BaseMvpActivity<V : MvpView, P : MvpPresenter<V>> : MvpActivity<V, P>(), MvpView {

    /**
     * Non-null only while a progress dialog is on screen, so repeated showLoading calls reuse it
     * instead of stacking new dialogs.
     */
    private var loadingDialog: Dialog? = null

    abstract fun getLayoutId(): Int

    override fun attachBaseContext(newBase: Context) {
        // Wrapping here means every view inflated through this context picks up the Calligraphy
        // fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
    }

    override fun onResume() {
        // The safe cast skips presenters that are not a BasePresenter, so any MvpPresenter can
        // still be used.
        super.onResume()
        (presenter as? BasePresenter<*>)?.onViewVisibilityChanged(true)
    }

    override fun onPause() {
        super.onPause()
        (presenter as? BasePresenter<*>)?.onViewVisibilityChanged(false)
    }

    override fun onDestroy() {
        // The dialog is dismissed before super.onDestroy so it does not outlive the activity's
        // window.
        hideLoading()
        super.onDestroy()
    }

    override fun showLoading() {
        if (loadingDialog == null) {
            loadingDialog = DialogFactory.createProgressDialog(this, "", false).apply { show() }
        }
    }

    override fun hideLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    override fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun showError(message: String) {
        DialogFactory.createMessageDialog(this, message).show()
    }

    override fun showGenericError() {
        DialogFactory.createErrorDialog(this).show()
    }

    override fun showErrorDialog(message: String, listener: DialogInterface.OnClickListener?) {
        DialogFactory.createMessageDialog(this, message, listener).show()
    }

    override fun hideKeyboard() {
        // With no focused view there is no window token, so there is nothing to hide.
        val focus = currentFocus ?: return
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(focus.windowToken, 0)
    }
}
