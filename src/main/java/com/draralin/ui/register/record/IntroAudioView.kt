/*
 * Callbacks the presenter uses to update and leave the recording screen.
 */
package com.draralin.ui.register.record

import com.draralin.mvp.MvpView

interface IntroAudioView : MvpView {
    fun openMainActivity()
    fun setHint(text: String, tip: Int)
}
