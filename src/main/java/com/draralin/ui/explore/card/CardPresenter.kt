/*
 * Presenter for the card screen that adds nothing to BasePresenter beyond typing it to CardView.
 */
package com.draralin.ui.explore.card

import android.content.Context
import com.draralin.mvp.BasePresenter

class CardPresenter(context: Context) : BasePresenter<CardView>(context)
