/*
 * Feeds a RecyclerView with a fixed "create story" entry followed by one row per match record from
 * a Realm result set. View type 0 is the create-story item at position 0, and type 1 is every
 * match row, so a row's adapter position is its match index plus one. The Context and
 * LayoutInflater come from the first parent seen in onCreateViewHolder and are reused by the
 * binding code. Clicks go to an optional OnItemClickListener set through setItemClickListener;
 * while none is set, taps do nothing.
 */
package com.draralin.ui.match

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.draralin.R
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.db.match.Status
import io.realm.RealmResults
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StoryAdapter(private val matches: RealmResults<MatchRecord>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  interface OnItemClickListener {

    fun onCreateStoryClick()

    fun onMatchClick(match: MatchRecord)
  }

  class CreateStoryViewHolder(container: View) : RecyclerView.ViewHolder(container) {

    val view: View = container
  }

  inner class MatchViewHolder(val container: View) : RecyclerView.ViewHolder(container) {

    /**
     * Hidden when the count is 0 or less, though the text is set either way.
     */
    fun setBadgeCount(count: Int) {
      itemView.findViewById<TextView>(R.id.badge).apply {
        visibility = if (count > 0) View.VISIBLE else View.GONE
        text = "$count"
      }
    }

    /**
     * A blank status leaves only the date: ("03/14", "") gives "03/14", while ("03/14", "done")
     * gives "03/14, done".
     */
    fun setDateStatus(date: String, status: String) {
      itemView.findViewById<TextView>(R.id.dateStatus).apply {
        text = if (status.isNotBlank()) "$date, $status" else date
      }
    }

    fun setRepliesCount(count: Int) {
      itemView.findViewById<TextView>(R.id.replies).apply {
        // Relies on the context captured in onCreateViewHolder; the !! throws if no holder has
        // been created yet.
        text = "$count ${this@StoryAdapter.context!!.getString(R.string.replies)}"
      }
    }

    fun disableActions() {
      itemView.findViewById<TextView>(R.id.dateStatus).apply {
        isEnabled = false
      }

      itemView.findViewById<TextView>(R.id.replies).apply {
        isEnabled = false
      }
    }

    fun enableActions() {
      itemView.findViewById<TextView>(R.id.dateStatus).apply {
        isEnabled = true
      }

      itemView.findViewById<TextView>(R.id.replies).apply {
        isEnabled = true
      }
    }
  }

  companion object {

  }

  private val dateFormat = SimpleDateFormat("MM/dd", Locale.getDefault())
  /**
   * Filled from the first parent in onCreateViewHolder and never cleared afterward.
   */
  private var context: Context? = null
  private var inflater: LayoutInflater? = null

  private var itemClickListener: OnItemClickListener? = null

  override fun getItemCount(): Int {
    // One extra slot holds the create-story item: 3 matches give 4 items, and an empty result
    // still shows the create-story entry.
    return matches.size + 1
  }

  fun setItemClickListener(itemClickListener: OnItemClickListener) {
    this.itemClickListener = itemClickListener
  }

  override fun getItemViewType(position: Int): Int {
    return if (position == 0) 0 else 1
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (position == 0) {
      (holder as CreateStoryViewHolder).view.setOnClickListener({
        itemClickListener?.onCreateStoryClick()
      })
    } else {
      // Position 0 is the "create story" item, so matches are shifted by one
      val match = matches[position - 1]
      (holder as MatchViewHolder).apply {
        setBadgeCount(0)
        // Only matches in the Init status keep their actions enabled and show no status text; any
        // other status is labelled with the expired string and disabled.
        if (match.status == Status.Init.name) {
          setDateStatus(dateFormat.format(Date(match.createdAt)), "")
          enableActions()
        } else {
          setDateStatus(dateFormat.format(Date(match.createdAt)),
              context!!.getString(R.string.expired))
          disableActions()
        }
        // Counts the competitors whose readByMeAt is still null; 2 such out of 5 shows a badge of
        // 2.
        setBadgeCount(match.competitors.filter { it.readByMeAt == null }.size)
        setRepliesCount(match.competitors.size)
        container.setOnClickListener({
          // Passes the bound record, which was captured when this row was last bound.
          itemClickListener?.onMatchClick(match)
        })
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    if (context == null) {
      context = parent.context
    }

    if (inflater == null) {
      inflater = LayoutInflater.from(context)
    }

    // The viewType values match getItemViewType: 0 inflates the create-story layout, and anything
    // else inflates a match row.
    return if (viewType == 0) {
      CreateStoryViewHolder(inflater!!.inflate(R.layout.item_create_story, parent, false))
    } else {
      MatchViewHolder(inflater!!.inflate(R.layout.item_story, parent, false))
    }
  }
}
