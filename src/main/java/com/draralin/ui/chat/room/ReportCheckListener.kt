/*
 * Shows the abuse-report comment box only while the report checkbox is checked, and passes each
 * checked state on through setReportAbuse.
 */
package com.draralin.ui.chat.room

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText

internal class ReportCheckListener(private val commentBox: () -> EditText?,
                                   private val setReportAbuse: (Boolean) -> Unit) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        commentBox()?.visibility = if (isChecked) View.VISIBLE else View.INVISIBLE
        setReportAbuse(isChecked)
    }
}
