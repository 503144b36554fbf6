/*
 * Activity.finish already satisfies finish, so the activity adds nothing for it.
 */
package com.draralin.ui.user.intro

import com.draralin.mvp.MvpView

interface UpdateIntroView : MvpView {

  fun finish()
}
