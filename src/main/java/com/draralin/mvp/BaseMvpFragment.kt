package com.draralin.mvp

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.hannesdorfmann.mosby3.mvp.MvpPresenter

/**
 * Base of the app's fragments: inflates getLayoutId(); Mosby makes the presenter in onCreate and
 * attaches it in onViewCreated. The presenter hears when the page becomes active or inactive
 * (shown in a pager, resumed, paused). Messages and dialogs go through the hosting screen.
 */
abstract class BaseMvpFragment<V : MvpView, P : MvpPresenter<V>> : MvpFragment<V, P>(), MvpView {

    abstract fun getLayoutId(): Int

    /**
     * Fails when the fragment is detached, with activity null, or hosted by an activity that is
     * not an MvpView.
     */
    private val host: MvpView get() = activity as MvpView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(getLayoutId(), container, false)

    /** The view from onCreateView; throws before it or after onDestroyView. */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Pagers may set the hint before the presenter exists; the safe cast then skips the call.
        // Being active needs both the hint and being resumed.
        super.setUserVisibleHint(isVisibleToUser)
        (presenter as? BasePresenter<*>)?.onActiveChanged(isVisibleToUser && isResumed)
    }

    override fun onResume() {
        // Resumed but hidden in a pager stays inactive, since the hint decides here.
        super.onResume()
        (presenter as? BasePresenter<*>)?.onActiveChanged(userVisibleHint)
    }

    override fun onPause() {
        super.onPause()
        (presenter as? BasePresenter<*>)?.onActiveChanged(false)
    }

    override fun showLoading() = host.showLoading()

    override fun hideLoading() = host.hideLoading()

    override fun showMessage(message: String) = host.showMessage(message)

    override fun showError(message: String) = host.showError(message)

    override fun showGenericError() = host.showGenericError()

    override fun showErrorDialog(message: String, listener: DialogInterface.OnClickListener?) =
        host.showErrorDialog(message, listener)

    override fun hideKeyboard() = host.hideKeyboard()
}
