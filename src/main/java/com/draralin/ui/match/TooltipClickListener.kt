/*
 * Only logs the tapped view for tour guide tooltip clicks.
 */
package com.draralin.ui.match

import android.view.View
import timber.log.Timber

object TooltipClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        Timber.d("Tool tip click:%s", v)
    }
}
