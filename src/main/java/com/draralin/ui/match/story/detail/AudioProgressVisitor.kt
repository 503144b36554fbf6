/*
 * Fills a reply row's audio widgets from its content: the clip length, formatted by
 * DurationFormatter, goes into the progress text and the progress bar is set back to zero.
 */
package com.draralin.ui.match.story.detail

import android.widget.TextView

import com.draralin.R
import com.draralin.api.json.content.AudioContent
import com.draralin.api.json.content.AudioContentVisitor
import com.draralin.util.DurationFormatter
import com.draralin.ui.widgets.BackgroundPlayerProgressBar
import com.draralin.ui.match.story.detail.StoryReplyAdapter.ReplyViewHolder

class AudioProgressVisitor(private val holder: ReplyViewHolder) : AudioContentVisitor {
    override fun processAudioContent(audioContent: AudioContent) {
        val progressText = holder.itemView.findViewById<TextView>(R.id.progressText)
        progressText.text = DurationFormatter.format(audioContent.audioLength)
        // Rows are recycled, so without this reset a row could still show another clip's progress.
        holder.itemView.findViewById<BackgroundPlayerProgressBar>(R.id.backgroundPlayerProgressBar).setProgress(0f) // Reset the progress bar
    }

}
