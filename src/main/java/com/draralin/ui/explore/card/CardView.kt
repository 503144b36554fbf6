/*
 * View contract for the card screen that declares no members of its own beyond MvpView.
 */
package com.draralin.ui.explore.card

import com.draralin.mvp.MvpView

interface CardView : MvpView
