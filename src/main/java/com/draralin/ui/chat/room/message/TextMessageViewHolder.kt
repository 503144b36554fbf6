/*
 * Text message row that inherits all binding from MessageViewHolder unchanged.
 */
package com.draralin.ui.chat.room.message

import android.view.View

class TextMessageViewHolder(itemView: View) : MessageViewHolder(itemView)
