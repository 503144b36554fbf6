/*
 * Binds a Realm-backed list of competition replies to RecyclerView rows and tracks which row is
 * tied to playback. Each bind fills the sender's details and audio length, picks one of three row
 * states and wires click callbacks that pass the record to the caller. A container tap stores the
 * holder and competition as the selection and fires the play and attach callbacks. Later binds
 * compare each recycled holder with that selection to detach or re-attach, and clearSelection
 * drops it.
 */
package com.draralin.ui.match.story.detail

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.github.curioustechizen.ago.RelativeTimeTextView
import com.draralin.R
import com.draralin.api.db.competition.CompetitionRecord
import com.draralin.api.json.content.ContentFactory
import com.draralin.util.formatYearsSince
import com.draralin.ui.setTextAppearanceCompat

import io.realm.RealmResults
import io.realm.OrderedRealmCollection

/**
 * Apart from competitions, every constructor argument is a callback; row count and position lookup
 * go straight to competitions.
 */
class StoryReplyAdapter(private val competitions: RealmResults<CompetitionRecord>, private val playListener: (CompetitionRecord) -> Unit, private val acceptListener: (CompetitionRecord) -> Unit, private val chatClickListener: (CompetitionRecord) -> Unit, private val playingCompetitionViewAttachListener: (ReplyViewHolder) -> Unit, private val playingCompetitionViewDetachListener: () -> Unit, private val avatarClickListener: (String) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var inflater: LayoutInflater? = null
    /**
     * Both are taken from the first parent given to inflateHolder; context is null until then, and
     * the accepted branch of bindHolder dereferences it.
     */
    private var context: Context? = null

    /**
     * The holder attached for playback and the competition it plays; on rebinding, a recycled
     * holder is detached and the selected competition's holder is attached again.
     */
    private var selectedHolder: ReplyViewHolder? = null
    private var selectedCompetition: CompetitionRecord? = null
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as ReplyViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return inflateHolder(parent, viewType)
    }

    /**
     * viewType is ignored: every row inflates item_story_reply with attachToRoot false, so
     * RecyclerView adds the view itself.
     */
    fun inflateHolder(parent: ViewGroup, viewType: Int): ReplyViewHolder {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.context)
        }
        if (context == null) {
            context = parent.context
        }
        val view = inflater!!.inflate(R.layout.item_story_reply, parent, false)
        return ReplyViewHolder(view)
    }

    fun bindHolder(holder: ReplyViewHolder, position: Int) {
        val competition = (competitions as OrderedRealmCollection<CompetitionRecord>).get(position)
        // Every bind starts as not playing, so a recycled row does not keep the pause icon of
        // another record.
        holder.setPlaying(false)
        holder.setNameAndAge(competition.fromUser.name, formatYearsSince(competition.fromUser.birthYear))
        val contentMeta = ContentFactory.getContent(competition.type, competition.content)
        // getContent may give null; then the row keeps whatever audio length and progress it
        // showed before.
        contentMeta?.acceptVisitor(AudioProgressVisitor(holder))
        val avatar = holder.itemView.findViewById<SimpleDraweeView>(R.id.avatar)
        avatar.setImageURI(competition.fromUser.avatarUrl)
        avatar.setOnClickListener { avatarClickListener(competition.fromUser.id) }
        holder.itemView.findViewById<View>(R.id.nameAndAge).setOnClickListener { avatarClickListener(competition.fromUser.id) }
        // Unread rows get the bold idle style and no status; read ones show the accept prompt when
        // accept is null, otherwise the tick, the chat bubble and the accepted string as status.
        if (competition.readByMeAt != null) {
            if (competition.accept == null) {
                holder.showAcceptPrompt()
                holder.setDateAndStatus(competition.createdAt, "")
            } else {
                holder.showAcceptedState()
                holder.setDateAndStatus(competition.createdAt, context!!.getString(R.string.accepted))
            }
        } else {
            holder.setIdleStyle()
            holder.setDateAndStatus(competition.createdAt, "")
        }
        // The listeners capture this bind's competition, so rebinding a holder replaces them with
        // listeners for the new record.
        holder.itemView.findViewById<View>(R.id.container).setOnClickListener {
            selectedCompetition = competition
            selectedHolder = holder
            playListener(competition)
            playingCompetitionViewAttachListener(holder)
        }
        holder.itemView.findViewById<View>(R.id.accept).setOnClickListener { acceptListener(competition) }
        holder.itemView.findViewById<View>(R.id.chatBubble).setOnClickListener { chatClickListener(competition) }
        // If the selected holder now shows another competition, it is detached but the competition
        // stays selected. When that competition is later bound while no holder is selected, its
        // new holder is attached. Example: item 3 selected in holder H; H rebinds to item 10, so
        // detach fires; item 3 later binds into holder K, so K is attached.
        if (holder == selectedHolder && competition != selectedCompetition) {
            selectedHolder = null
            playingCompetitionViewDetachListener()
        } else if (selectedHolder == null && competition == selectedCompetition) {
            selectedHolder = holder
            playingCompetitionViewAttachListener(holder)
        }
    }

    override fun getItemCount(): Int {
        return competitions.size
    }

    /**
     * notifyItemChanged only schedules the rebind, so by the time it runs both fields are null;
     * the row then resets to not playing and nothing is attached.
     */
    fun clearSelection() {
        if (selectedHolder != null) {
            selectedHolder = null
        }
        if (selectedCompetition != null) {
            notifyCompetitionChanged(selectedCompetition!!)
            selectedCompetition = null
        }
    }

    fun notifyCompetitionChanged(competition: CompetitionRecord) {
        val index = competitions.indexOf(competition)
        // indexOf gives -1 when the record is not in the results; then no row is refreshed.
        if (index != -1) {
            notifyItemChanged(index)
        }
    }

    inner class ReplyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun setNameAndAge(name: String, age: String) {
            val nameAndAge = itemView.findViewById<TextView>(R.id.nameAndAge)
            nameAndAge.text = "$name, $age"
        }

        /**
         * The status is hidden when empty, otherwise shown with a leading comma so it reads as a
         * suffix to the relative date.
         */
        fun setDateAndStatus(date: Long, status: String) {
            val relativeTimeTextView = itemView.findViewById<RelativeTimeTextView>(R.id.date)
            relativeTimeTextView.setReferenceTime(date)
            if (TextUtils.isEmpty(status)) {
                itemView.findViewById<View>(R.id.status).visibility = View.GONE
            } else {
                val statusView = itemView.findViewById<TextView>(R.id.status)
                statusView.text = ", $status"
                itemView.findViewById<View>(R.id.status).visibility = View.VISIBLE
            }
        }

        /**
         * All three state methods set the same three visibilities and the same three text styles,
         * so no state is left over from a recycled row; only the idle state uses bold styles.
         */
        fun setIdleStyle() {
            itemView.findViewById<View>(R.id.tick).visibility = View.GONE
            itemView.findViewById<View>(R.id.chatBubble).visibility = View.GONE
            itemView.findViewById<View>(R.id.acceptContainer).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.nameAndAge).setTextAppearanceCompat(R.style.GothamRnd_Small_Bold)
            itemView.findViewById<TextView>(R.id.date).setTextAppearanceCompat(R.style.GothamRnd_Tiny_Bold)
            itemView.findViewById<TextView>(R.id.status).setTextAppearanceCompat(R.style.GothamRnd_Tiny_Bold)
        }

        fun showAcceptPrompt() {
            itemView.findViewById<View>(R.id.tick).visibility = View.GONE
            itemView.findViewById<View>(R.id.chatBubble).visibility = View.GONE
            itemView.findViewById<View>(R.id.acceptContainer).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.nameAndAge).setTextAppearanceCompat(R.style.GothamRnd_Small)
            itemView.findViewById<TextView>(R.id.date).setTextAppearanceCompat(R.style.GothamRnd_Tiny)
            itemView.findViewById<TextView>(R.id.status).setTextAppearanceCompat(R.style.GothamRnd_Tiny)
        }

        fun showAcceptedState() {
            itemView.findViewById<View>(R.id.tick).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.chatBubble).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.acceptContainer).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.nameAndAge).setTextAppearanceCompat(R.style.GothamRnd_Small)
            itemView.findViewById<TextView>(R.id.date).setTextAppearanceCompat(R.style.GothamRnd_Tiny)
            itemView.findViewById<TextView>(R.id.status).setTextAppearanceCompat(R.style.GothamRnd_Tiny)
        }

        fun setPlaying(isPlaying: Boolean) {
            val actionIcon = itemView.findViewById<ImageView>(R.id.actionIcon)
            // The tag holds the id of the drawable shown, then the image is set from it.
            actionIcon.tag = if (isPlaying) R.drawable.vector_pause_blue_dark else R.drawable.vector_play_blue_dark
            actionIcon.setImageResource(actionIcon.tag as Int)
        }

    }

}
