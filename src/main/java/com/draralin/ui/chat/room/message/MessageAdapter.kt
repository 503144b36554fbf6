/*
 * Lists chat messages from live RealmResults in a RecyclerView. getItemViewType picks a layout id
 * from each message's decoded content and its sender. onCreateViewHolder turns that id into a
 * holder class, and onBindViewHolder fills the text, photo or audio views and wires their taps to
 * the listeners passed in. When an audio bar is tapped, playingHolder and currentMessage are set
 * to that holder and message. Later binds compare against them to fire the detach listener when
 * the holder is reused, or the attach listener when the message is bound again.
 * releasePlayingHolder clears both.
 */
package com.draralin.ui.chat.room.message

import android.content.Context
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.facebook.drawee.view.SimpleDraweeView
import com.draralin.R
import com.draralin.R as ViewIds
import com.draralin.api.db.message.MessageRecord
import com.draralin.api.db.message.Status
import com.draralin.api.json.content.AudioContent
import com.draralin.api.json.content.ContentFactory
import com.draralin.api.json.content.ContentVisitor
import com.draralin.api.json.content.ImageContent
import com.draralin.api.json.content.TextContent
import com.draralin.ui.getColorCompat
import com.draralin.ui.widgets.RoundedProgressBar
import com.draralin.util.DisplayUtils
import com.draralin.util.DurationFormatter

import io.realm.RealmResults

/**
 * Lists chat messages from live RealmResults. meId decides whether a message uses the "my" or
 * the "member" layout and colours. The adapter also follows which holder shows the audio message
 * now playing.
 */
class MessageAdapter(
        private val meId: String,
        private val messages: RealmResults<MessageRecord>,
        private val playMessageListener: (MessageRecord) -> Unit,
        private val imageMessageClickListener: (Uri) -> Unit,
        private val deleteMessageListener: (MessageRecord) -> Unit,
        private val retryMessageListener: (MessageRecord) -> Unit,
        private val playingMessageViewAttachListener: (MessageViewHolder) -> Unit,
        private val playingMessageViewDetachListener: () -> Unit,
        private val messageReadListener: (MessageRecord) -> Unit,
        private val avatarClickListener: (String) -> Unit) : RecyclerView.Adapter<MessageViewHolder>() {

    /**
     * The layout resource id itself is the view type, so onCreateViewHolder can inflate it
     * directly. A sender id equal to meId picks the "my" layout, any other the "member" one. If
     * ContentFactory returns null, the unknown layout is kept.
     */
    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        var resId = R.layout.item_unknown_message_type
        val content = ContentFactory.getContent(message.type, message.content)
        if (content != null) {
            content.acceptVisitor(object : ContentVisitor {
                override fun processTextContent(textContent: TextContent) {
                    resId = if (message.user.id == meId) R.layout.item_my_text_message else R.layout.item_member_text_message
                }

                override fun processImageContent(imageContent: ImageContent) {
                    resId = if (message.user.id == meId) R.layout.item_my_photo_message else R.layout.item_member_photo_message
                }

                override fun processAudioContent(audioContent: AudioContent) {
                    resId = if (message.user.id == meId) R.layout.item_my_audio_message else R.layout.item_member_audio_message
                }
            })
        }
        return resId
    }

    /**
     * Taken from the first parent seen in onCreateViewHolder and reused for every later holder.
     */
    private var inflater: LayoutInflater? = null
    private var context: Context? = null
    /**
     * Holder last known to show the audio message in currentMessage; null while that message is
     * off screen or nothing plays.
     */
    private var playingHolder: MessageViewHolder? = null
    private var currentMessage: MessageRecord? = null
    /**
     * Follows the live results, so the count changes as Realm updates them.
     */
    override fun getItemCount() = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.context)
        }
        if (context == null) {
            context = parent.context
        }
        // Each content type shares one holder class for both the "my" and "member" layout ids. Any
        // other id falls back to the unknown layout and holder.
        return when (viewType) {
            R.layout.item_member_text_message, R.layout.item_my_text_message -> {
                val inflaterView = inflater!!.inflate(viewType, parent, false)
                TextMessageViewHolder(inflaterView)
            }
            R.layout.item_member_photo_message, R.layout.item_my_photo_message -> {
                val inflaterView = inflater!!.inflate(viewType, parent, false)
                PhotoMessageViewHolder(inflaterView)
            }
            R.layout.item_member_audio_message, R.layout.item_my_audio_message -> {
                val inflaterView = inflater!!.inflate(viewType, parent, false)
                AudioMessageViewHolder(inflaterView)
            }
            else -> {
                val inflaterView = inflater!!.inflate(R.layout.item_unknown_message_type, parent, false)
                UnknownMessageViewHolder(inflaterView)
            }
        }
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = messages[position]
        val status = message.status
        // Fires on every bind of another user's message while readByMeAt is null, so scrolling
        // back to it can fire it again.
        if (message.user.id != meId && message.readByMeAt == null) {
            messageReadListener.invoke(message)
        }
        // Common fields are bound first, then the content visitor below fills the type-specific
        // views.
        holder.bind(meId, message, avatarClickListener, deleteMessageListener, retryMessageListener)
        val content = ContentFactory.getContent(message.type, message.content)
        if (content != null) {
            content.acceptVisitor(object : ContentVisitor {
                override fun processTextContent(textContent: TextContent) {
                    val itemView = holder.itemView
                    val text = itemView.findViewById<TextView>(ViewIds.id.content)
                    text.text = textContent.text
                }

                override fun processImageContent(imageContent: ImageContent) {
                    // The parsed uri is captured by the click listener, so a tap opens the same
                    // image that was loaded.
                    val uri = Uri.parse(imageContent.imageUrl)
                    var itemView = holder.itemView
                    val photo = itemView.findViewById<SimpleDraweeView>(ViewIds.id.photo)
                    photo.setImageURI(uri)
                    itemView = holder.itemView
                    itemView.findViewById<SimpleDraweeView>(ViewIds.id.photo).setOnClickListener { imageMessageClickListener.invoke(uri) }
                }

                override fun processAudioContent(audioContent: AudioContent) {
                    val itemView = holder.itemView
                    val roundedProgressBar = itemView.findViewById<RoundedProgressBar>(ViewIds.id.roundedProgressBar)
                    // Sets a 15dp rounding, converted to pixels for this device.
                    roundedProgressBar.setRound(DisplayUtils.dpToPx(roundedProgressBar.context!!, 15.0f))
                    roundedProgressBar.showPlayIcon()
                    roundedProgressBar.setProgressText(DurationFormatter.format(audioContent.audioLength))
                    // Status is stored as a string and compared with the enum name. While a
                    // message is still sending, a tap only shows a toast.
                    if (status == Status.Sending.name) {
                        roundedProgressBar.setOnCheckListener({ Toast.makeText(roundedProgressBar.context, R.string.message_sending_try_later, Toast.LENGTH_SHORT).show() })
                    } else {
                        roundedProgressBar.setOnCheckListener {
                            // The holder and message are recorded before the listeners run, so
                            // later binds can tell whether this holder still shows the playing
                            // message.
                            playingHolder = holder
                            currentMessage = message
                            playMessageListener.invoke(message)
                            playingMessageViewAttachListener.invoke(holder)
                        }
                    }
                    // Only other users' messages are recoloured. Because "my" and "member" use
                    // different view types, a recoloured holder is never reused for my own
                    // messages.
                    if (meId != message.user.id) {
                        roundedProgressBar.setProgressBackgroundColor(getColorCompat(R.color.colorDarkBlue, roundedProgressBar.context))
                        roundedProgressBar.setProgressColor(getColorCompat(R.color.memberColorProgress, roundedProgressBar.context))
                    }
                }
            })
        }
        // Example: holder H plays message A and is recycled to show B, so the first branch
        // detaches it. When A is bound again into holder K while playingHolder is null, the second
        // branch reattaches K.
        if (holder == playingHolder && message != currentMessage) {
            playingHolder = null
            playingMessageViewDetachListener.invoke()
        } else if (playingHolder == null && message == currentMessage) {
            playingHolder = holder
            playingMessageViewAttachListener.invoke(holder)
        }
    }

    fun notifyMessageChanged(message: MessageRecord) {
        // indexOf returns -1 when the message is not in the live results, and then nothing is
        // notified.
        val index = messages.indexOf(message)
        if (index != -1) {
            notifyItemChanged(index)
        }
    }

    /**
     * The rebind requested for currentMessage runs on a later layout pass, after currentMessage is
     * already null. onBindViewHolder therefore does not reattach a holder to it.
     */
    fun releasePlayingHolder() {
        if (playingHolder != null) {
            playingHolder = null
        }
        if (currentMessage != null) {
            notifyMessageChanged(currentMessage!!)
            currentMessage = null
        }
    }
}
