/*
 * Binds each MatchRecord of a live Realm query to an item_match row. The adapter works out
 * remaining chances, the expiry countdown, the unread tag, audio length and cover color, then
 * drives a MatchViewHolder whose helpers switch the row between a replies state and a game-over
 * state. Rows are recycled, so every bind rewrites each piece of state a helper may have changed.
 * The first row can also start the fragment's list tour, and row clicks go to the callback given
 * to setListener.
 */
package com.draralin.ui.match

import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import cn.iwgang.countdownview.CountdownView
import com.facebook.drawee.view.SimpleDraweeView
import com.draralin.R
import com.draralin.R.id as ViewIds
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.json.content.AudioContent
import com.draralin.api.json.content.AudioContentVisitor
import com.draralin.api.json.content.ContentFactory
import com.draralin.api.time.now
import com.draralin.util.formatYearsSince
import com.draralin.util.getRandomColor
import io.realm.RealmResults

class MatchAdapter(private val fragment: MatchFragment,
                   private val matches: RealmResults<MatchRecord>)
  : RecyclerView.Adapter<MatchAdapter.MatchViewHolder>() {

  /**
   * Read at click time rather than bind time, so a listener set after rows are bound still gets
   * clicks.
   */
  private var listener: ((MatchRecord) -> Unit)? = null

  class MatchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Also grays the badge to "0", makes the cover opaque and clears the avatar; onBindViewHolder
     * calls it after those were set, so it overrides them.
     */
    fun showGameOver() {
      itemView.findViewById<TextView>(ViewIds.gameOverText).visibility = View.VISIBLE
      itemView.findViewById<LinearLayout>(ViewIds.repliesContainer).visibility = View.GONE
      itemView.findViewById<TextView>(ViewIds.matchBadge).setBackgroundResource(R.drawable.match_badge_gray_22dp)
      itemView.findViewById<TextView>(ViewIds.matchBadge).text = "0"
      itemView.findViewById<SimpleDraweeView>(ViewIds.coverColor).alpha = 1f

      itemView.findViewById<SimpleDraweeView>(ViewIds.avatar).setImageURI(Uri.EMPTY)
    }

    fun showReplies() {
      itemView.findViewById<TextView>(ViewIds.gameOverText).visibility = View.GONE
      itemView.findViewById<LinearLayout>(ViewIds.repliesContainer).visibility = View.VISIBLE
    }

    fun setUnread(unread: Boolean) {
      itemView.findViewById<TextView>(ViewIds.unreadTag).visibility = if (unread) View.VISIBLE else View.GONE
    }

    fun setCoverColor(color: Int) {
      val coverColor = itemView.findViewById<SimpleDraweeView>(ViewIds.coverColor)
      coverColor.hierarchy.setPlaceholderImage(color)
    }

    /**
     * Calls showReplies so that a row recycled from a game-over state shows its replies again.
     */
    fun showBadge(matches: Int) {
      itemView.findViewById<TextView>(ViewIds.matchBadge).setBackgroundResource(R.drawable.match_badge_purple_22dp)
      itemView.findViewById<TextView>(ViewIds.matchBadge).text = "$matches"
      showReplies()
    }

    /**
     * A negative value hides the countdown, and zero or more shows it. Above one hour it shows
     * hours and minutes, otherwise minutes and seconds: 7,200,000 shows white hours and minutes,
     * while 240,000 shows red minutes and seconds.
     */
    fun setCountdown(millis: Long) {
      if (millis < 0) {
        itemView.findViewById<TextView>(ViewIds.countdownPrefix).visibility = View.INVISIBLE
        itemView.findViewById<CountdownView>(ViewIds.countdown).visibility = View.INVISIBLE
      } else {
        // Red once five minutes or less remain
        val color = if (millis > 300000L) Color.WHITE else Color.RED
        val hasHour = millis > 3600000L
        val builder = cn.iwgang.countdownview.DynamicConfig.Builder()
            .setTimeTextColor(color)
            .setSuffixTextColor(color)
            .setShowHour(hasHour)
            .setShowSecond(!hasHour)
            .setShowMinute(true)
            .setShowDay(false)

        itemView.findViewById<TextView>(ViewIds.countdownPrefix).setTextColor(color)
        itemView.findViewById<CountdownView>(ViewIds.countdown).dynamicShow(builder.build())
        itemView.findViewById<CountdownView>(ViewIds.countdown).start(millis)
        itemView.findViewById<TextView>(ViewIds.countdownPrefix).visibility = View.VISIBLE
        itemView.findViewById<CountdownView>(ViewIds.countdown).visibility = View.VISIBLE
      }
    }
  }

  class AudioDurationVisitor(private val holder: MatchViewHolder) : AudioContentVisitor {

    /**
     * Writes the length as minutes:seconds, treating audioLength as seconds, so 125 becomes
     * "2:05".
     */
    override fun processAudioContent(audioContent: AudioContent) {
      val duration = audioContent.audioLength
      val min = (duration / 60).toInt().toString().padStart(1, '0')
      val sec = (audioContent.audioLength % 60).toInt().toString().padStart(2, '0')
      holder.itemView.findViewById<TextView>(ViewIds.audioDurationTime).text = "${min}:$sec"
    }
  }

  /**
   * Created from the first parent's context and reused for every later row.
   */
  private var inflater: LayoutInflater? = null

  override fun getItemCount(): Int =
      matches.count()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder {
    inflater ?: run {
      inflater = LayoutInflater.from(parent.context)
    }
    val view = inflater!!.inflate(R.layout.item_match, parent, false)
    return MatchViewHolder(view)
  }

  override fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
    val match = matches[position]

    val user = match.user
    // With a quota of 3 and 1 competition used, this is 2 and goes on the badge. Once the count
    // reaches the quota it is 0 and the row shows game over.
    val remainingChances = match.competitionQuota - match.competitionCount

    holder.itemView.findViewById<SimpleDraweeView>(ViewIds.avatar).setImageURI(user.avatarUri)
    holder.itemView.findViewById<TextView>(ViewIds.nameAndAge).text = "${user.name}, ${formatYearsSince(user.birthYear)}"

    // Set again on every bind because showGameOver raises it to 1 on recycled rows.
    holder.itemView.findViewById<SimpleDraweeView>(ViewIds.coverColor).alpha = 0.6f

    // A zero quota passes 0, which still shows the countdown. An expiry already past gives a
    // negative value and hides it.
    holder.setCountdown(if (match.competitionQuota == 0) {
      0
    } else {
      match.willExpireAt - now().time
    })
    holder.setUnread(match.readByMeAt == null)

    content@run {
      // The safe call skips the visitor when getContent returns null.
      ContentFactory.getContent(match.subtype, match.content)?.acceptVisitor(AudioDurationVisitor(holder))
    }

    if (remainingChances == 0) {
      holder.showGameOver()
    } else {
      holder.showBadge(remainingChances)
    }

    val isEnded = match.isEnded
    // Checked after the badge so that an ended match shows game over even with chances left.
    if (isEnded) {
      holder.showGameOver()
    }
    holder.setCoverColor(getRandomColor(match.user.id))
    // Only the first row starts the tour, and only while one is pending and none is running, so
    // rebinding row 0 does not restart it.
    if (position == 0
        && fragment.matchListTour.isTourPending
        && !fragment.matchListTour.isTourActive) {
      fragment.matchListTour.startTour(match.matchId,
          isEnded,
          holder.itemView,
          holder.itemView.findViewById(ViewIds.matchBadge),
          holder.itemView.findViewById(ViewIds.countdown),
          holder.itemView.findViewById(ViewIds.playIcon))
    }
    // The lambda captures this bind's record, so a recycled row reports its current match.
    holder.itemView.setOnClickListener { _ ->
      listener?.invoke(match)
    }
  }

  fun setListener(listener: (MatchRecord) -> Unit) {
    this.listener = listener
  }
}
