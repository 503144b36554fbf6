/*
 * Binds one chat message row, splitting on whether the sender is the current user. For the user's
 * own messages, the time shows only on Normal status, and delete and retry appear only on
 * SentFail. For other users' messages, the sender's avatar loads, a tap on it reports the sender's
 * id, and the time view follows the same Normal rule.
 */
package com.draralin.ui.chat.room.message

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.github.curioustechizen.ago.RelativeTimeTextView
import com.draralin.R.id as ViewIds
import com.draralin.api.db.message.MessageRecord
import com.draralin.api.db.message.Status

open class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(meId: String, message: MessageRecord, avatarClickListener: (userID: String) -> Unit, deleteMessageListener: (message: MessageRecord) -> Unit, retryMessageListener: (message: MessageRecord) -> Unit) {
        // The branch decides which view ids are looked up, so the row layout must contain the
        // views used by that branch.
        if (message.user.id == meId) {
            with(itemView) {
                val time = findViewById<RelativeTimeTextView>(ViewIds.time)
                time.visibility = if (message.status == Status.Normal.name) View.VISIBLE else View.GONE
                time.setReferenceTime(message.createdAt)

                val retryOrDeleteContainer = findViewById<View>(ViewIds.retryOrDeleteContainer)
                retryOrDeleteContainer.visibility = if (message.status == Status.SentFail.name) View.VISIBLE else View.GONE
                // Listeners are attached only on failure. A reused row keeps its old listeners,
                // but the line above hides their container unless the status is SentFail.
                if (message.status == Status.SentFail.name) {
                    findViewById<TextView>(ViewIds.deleteMessage).setOnClickListener { deleteMessageListener.invoke(message) }
                    findViewById<TextView>(ViewIds.retryMessage).setOnClickListener { retryMessageListener.invoke(message) }
                }
            }
        } else {
            with(itemView) {
                val avatar = findViewById<SimpleDraweeView>(ViewIds.avatar)
                avatar.setImageURI(message.user.avatarUrl)
                avatar.setOnClickListener {
                    avatarClickListener.invoke(message.user.id)
                }
                val member_time = findViewById<RelativeTimeTextView>(ViewIds.member_time)
                member_time.visibility = if (message.status == Status.Normal.name) View.VISIBLE else View.GONE
                member_time.setReferenceTime(message.createdAt)
            }
        }
    }
}
