/*
 * Stores the report comment typed into a dialog, turning blank input into null so that only text
 * with content counts.
 */
package com.draralin.ui.chat.room

import com.afollestad.materialdialogs.MaterialDialog

internal class ReportTextListener(private val setComment: (CharSequence?) -> Unit
) : MaterialDialog.InputCallback {
    override fun onInput(dialog: MaterialDialog, input: CharSequence) {
        setComment(if (input.isBlank()) null else input)
    }
}
