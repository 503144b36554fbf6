/*
 * Gives audio messages their own holder type on top of MessageViewHolder.
 */
package com.draralin.ui.chat.room.message

import android.view.View

class AudioMessageViewHolder(itemView: View) : MessageViewHolder(itemView)
