/*
 * Binds a list of chat rooms to rows that show the chatmate's avatar and name, a close-friend tick
 * and a preview of the newest message. onCreateViewHolder caches the inflater and two typefaces
 * from the first parent's context, and bindRoom dereferences those typefaces with !!, so rows must
 * be created before any are bound. bindRoom first clears the reused row, then lets a
 * ContentVisitor fill the preview for text, audio or image content, and finally picks the typeface
 * from the message's read state. A click passes the row's room to onItemClickListener.
 */
package com.draralin.ui.chat

import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.draralin.R
import com.draralin.api.db.room.Room
import com.draralin.api.json.content.AudioContent
import com.draralin.api.json.content.ContentFactory
import com.draralin.api.json.content.ContentVisitor
import com.draralin.api.json.content.ImageContent
import com.draralin.api.json.content.TextContent
import io.realm.RealmResults
import io.realm.Sort
import kotlinx.android.synthetic.main.item_chatmate.view.*

class ChatmateAdapter(
    private val rooms: RealmResults<Room>,
    private val meId: String
) : RecyclerView.Adapter<ChatmateAdapter.ChatmateViewHolder>() {

    // Created on the first onCreateViewHolder call and reused for every later row.
    private var inflater: LayoutInflater? = null

    // Loaded from assets once, on the first row creation; bindRoom assumes both typefaces are
    // already set.
    private var regularTypeface: Typeface? = null
    private var mediumTypeface: Typeface? = null

    // Read when a row is clicked, so setting it after rows are bound still takes effect; null
    // makes clicks do nothing.
    var onItemClickListener: ((Room) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatmateViewHolder {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.context)
        }
        if (regularTypeface == null) {
            regularTypeface = Typeface.createFromAsset(parent.context.assets, "fonts/GothamRnd-Book.otf")
        }
        if (mediumTypeface == null) {
            mediumTypeface = Typeface.createFromAsset(parent.context.assets, "fonts/GothamRnd-Medium.otf")
        }
        val v = inflater!!.inflate(R.layout.item_chatmate, parent, false)
        return ChatmateViewHolder(v)
    }

    override fun getItemCount() = rooms.size

    override fun onBindViewHolder(holder: ChatmateViewHolder, position: Int) {
        bindRoom(holder, position)
    }

    private fun bindRoom(holder: ChatmateViewHolder, i: Int) {
        val v = holder.itemView
        // Each room needs a member whose user id differs from meId, or first below throws
        // NoSuchElementException.
        val room = rooms[i]
        // The chatmate is the first member that is not the current user
        val user = room.members.first { it.user.id != meId }.user
        v.avatar.setImageURI(user.thumbnailUri)
        v.name.text = user.name
        // The tick needs both an owner and an acceptance time; either one being null hides it.
        v.closeFriendTick.visibility = if (room.owner != null && room.closeFriendAcceptedAt != null)
            View.VISIBLE
        else
            View.GONE

        // Sorting newest first makes first(null) return the latest message, or null for a room
        // without messages.
        val lastMessage = room.messages.sort("createdAt", Sort.DESCENDING).first(null)
        // A recycled row is cleared first, so a room without a message or with unreadable content
        // does not keep the previous room's message, icon or typeface.
        v.messageIcon.visibility = View.GONE
        v.message.text = ""
        holder.applyTypeface(regularTypeface!!)
        lastMessage?.let {
            // The visitor runs only the branch for the parsed content type: text shows its text
            // with no icon, and audio or image shows an icon with a fixed label.
            ContentFactory.getContent(it.type, it.content)?.acceptVisitor(object : ContentVisitor {
                override fun processTextContent(textContent: TextContent) {
                    v.messageIcon.visibility = View.GONE
                    v.message.text = textContent.text
                }

                override fun processAudioContent(audioContent: AudioContent) {
                    v.messageIcon.visibility = View.VISIBLE
                    v.messageIcon.setImageResource(R.drawable.vector_msg_voice)
                    v.message.text = v.context.getText(R.string.voice_message)
                }

                override fun processImageContent(imageContent: ImageContent) {
                    v.messageIcon.visibility = View.VISIBLE
                    v.messageIcon.setImageResource(R.drawable.vector_msg_picture)
                    v.message.text = v.context.getText(R.string.picture_message)
                }
            })
            // Unread last messages are shown in the medium typeface
            val typeface = if (it.readByMeAt != null) regularTypeface else mediumTypeface
            // The read-state typeface is applied even when the content could not be parsed.
            holder.applyTypeface(typeface!!)
        }
        // Each bind sets a new listener that holds this position's room, so a reused row never
        // reports its old room.
        v.setOnClickListener {
            onItemClickListener?.invoke(room)
        }
    }

    class ChatmateViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Name and message always change together, so they keep the same weight.
         */
        fun applyTypeface(font: Typeface) {
            itemView.name.typeface = font
            itemView.message.typeface = font
        }
    }
}
