package com.draralin.ui.match

import android.view.View

object TooltipClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // Only logs the clicked view; it does not dismiss the guide.
        b.a.a.a("Tool tip click:%s", v)
    }
}
