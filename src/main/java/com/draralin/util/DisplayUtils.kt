package com.draralin.util

import android.content.Context
import android.content.res.Resources

object DisplayUtils {
    /**
     * Rounded to the nearest pixel. Without a context (a detached fragment) the system density is
     * used.
     */
    fun dpToPx(context: Context?, dp: Float): Int {
        val density = (context?.resources ?: Resources.getSystem()).displayMetrics.density
        // 3 dp at density 1.5 is 4.5; adding 0.5 before truncating gives 5.
        return (dp * density + 0.5f).toInt()
    }
}
