/*
 * Binds chat rooms to rows showing the partner's avatar and name, filled in only for one-to-one
 * rooms where findPartnerMember finds someone other than meId. The inflater is cached on the first
 * row creation. A click passes the row's room to onItemClickListener.
 */
package com.draralin.ui.chat

import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.draralin.R
import com.draralin.api.db.room.Room
import io.realm.RealmResults
import kotlinx.android.synthetic.main.item_new_chat.view.*

class NewListAdapter(
    private val rooms: RealmResults<Room>,
    private val meId: String
) : RecyclerView.Adapter<NewListAdapter.NewChatViewHolder>() {

    // Cached from the first parent's context and reused for every later row.
    private var inflater: LayoutInflater? = null

    // Read at click time; when null, clicks do nothing.
    var onItemClickListener: ((Room) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewChatViewHolder {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.context)
        }
        val v = inflater!!.inflate(R.layout.item_new_chat, parent, false)
        return NewChatViewHolder(v)
    }

    override fun getItemCount() = rooms.size

    override fun onBindViewHolder(holder: NewChatViewHolder, position: Int) {
        bindRoom(holder, position)
    }

    private fun bindRoom(holder: NewChatViewHolder, i: Int) {
        val v = holder.itemView
        val room = rooms[i]
        // Avatar and name are bound only for one-to-one rooms where a partner member other than
        // meId is found.
        // Other rooms get an empty avatar and name, not those a recycled row last showed.
        v.avatar.setImageURI(null as Uri?)
        v.name.text = ""
        if (room.isOneToOne) {
            val member = room.findPartnerMember(meId)
            if (member != null) {
                val user = member.user
                v.avatar.setImageURI(user.thumbnailUri)
                v.name.text = user.name
            }
        }
        // Set again on each bind so a reused row reports the room now shown in it.
        v.setOnClickListener {
            onItemClickListener?.invoke(room)
        }
    }

    // Holds no fields; bindRoom reaches the row's views through itemView.
    class NewChatViewHolder(v: View) : RecyclerView.ViewHolder(v)
}
