/*
 * Shows one match's story detail as an MVP view: a presenter built from the context gets the
 * fragment's arguments once the activity is created, then drives the screen through
 * StoryDetailView calls for date and status, playback progress and icon, reply count and the reply
 * list. User actions flow the other way: a tap on matchContainer and the StoryReplyAdapter
 * callbacks for play, accept, chat and player-view attach or detach all go to the presenter. Room
 * creation is passed on to the listener set by the pager adapter. setCompetitions must run before
 * clearReplies or addReply, which cast the list's adapter.
 */
package com.draralin.ui.match.story.detail

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.draralin.R
import com.draralin.api.db.competition.CompetitionRecord
import com.draralin.api.db.match.Status
import com.draralin.api.db.room.Room
import com.draralin.mvp.BaseMvpFragment
import com.draralin.ui.chat.room.RoomActivity
import com.draralin.ui.getColorCompat
import com.draralin.ui.user.profile.UserProfileActivity
import io.realm.RealmResults
import kotlinx.android.synthetic.main.fragment_story_detail.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StoryDetailFragment : BaseMvpFragment<StoryDetailView, StoryDetailPresenter>(), StoryDetailView {
    override fun createPresenter(): StoryDetailPresenter {
        return newPresenter()
    }

    override fun getLayoutId(): Int =
        R.layout.fragment_story_detail

    /**
     * Null until setRoomListener is called, and notifyRoomCreated does nothing while it is null.
     */
    private var roomListener: ((Room) -> Unit)? = null
    fun setRoomListener(listener: ((Room) -> Unit)?) {
        this.roomListener = listener
    }

    fun newPresenter(): StoryDetailPresenter {
        // Throws if the fragment has no context when this is called.
        return StoryDetailPresenter(context!!)
    }

    public override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Throws unless the fragment was given arguments, as StoryDetailAdapter does.
        presenter.loadFromArguments(arguments!!)
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each tap is forwarded without local state, and the icon changes only when the presenter
        // calls setPlaying.
        matchContainer.setOnClickListener { presenter.updatePlaybackState() }
    }

    public override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun setCompetitions(competitions: RealmResults<CompetitionRecord>) {
        // Each call replaces the list's layout manager and adapter, so any earlier selection in
        // the old adapter is dropped.
        storyReplyList.layoutManager = LinearLayoutManager(context)
        storyReplyList.adapter = StoryReplyAdapter(
                competitions = competitions,
                playListener = { competition -> presenter.selectCompetition(competition) },
                acceptListener = { competitionId -> presenter.acceptCompetition(competitionId) },
                chatClickListener = { competitionId -> presenter.openRoom(competitionId) },
                playingCompetitionViewAttachListener = { playerView -> presenter.bindPlayingView(playerView) },
                playingCompetitionViewDetachListener = { presenter.clearPlayingView() },
                avatarClickListener = { userId -> startActivity(UserProfileActivity.newIntent(context!!, userId)) }
        )
    }

    override fun setDateAndStatus(date: Date, status: String) {
        val text = dateFormat.format(date)
        // The status string is compared with the enum constant's name; for an expired match on 7
        // March the text reads "03/07, " followed by the expired string, in the badge colour.
        if (status == Status.Expire.name) {
            dateAndStatus.setTextColor(getColorCompat(R.color.colorBadge, activity!!))
            dateAndStatus.text = String.format("%s, %s", text, getString(R.string.expired))
        } else {
            dateAndStatus.text = text
        }
    }

    override fun setProgressText(progressText: String) { this.progressText.text = progressText }

    override fun setPlaying(playing: Boolean) { actionIcon.setImageResource(if (playing) R.drawable.ic_pause_white_18dp else R.drawable.ic_play_arrow_white_18dp) }

    override fun showReplyCount(count: Int, limit: Int) {
        // When count is 3 and limit is 3, the quota message appears in the badge colour. When
        // count is 1 or 0, the singular string is used, and the plural is used only above 1.
        if (count >= limit) {
            this.replyCount.setTextColor(getColorCompat(R.color.colorBadge, activity!!))
            this.replyCount.text = getString(R.string.reply_quota_limit_reached)
        } else {
            this.replyCount.text = String.format("%s %s", count, getString(if (count > 1) R.string.replies else R.string.reply))
        }
    }

    override fun refreshReplies() { storyReplyList.adapter?.notifyDataSetChanged() }

    /**
     * The cast throws if setCompetitions has not yet installed a StoryReplyAdapter.
     */
    override fun clearReplies() { (storyReplyList.adapter as StoryReplyAdapter).clearSelection() }

    override fun addReply(competition: CompetitionRecord) { (storyReplyList.adapter as StoryReplyAdapter).notifyCompetitionChanged(competition) }

    override fun openRoom(roomId: String) {
        RoomActivity.createIntent(context!!, roomId, "CompetitionListButton")
                .also { startActivity(it) }
    }

    override fun notifyRoomCreated(room: Room) { roomListener?.invoke(room) }

    override fun setProgress(progress: Float) { progressBar.setProgress(progress) }

    companion object {
        /**
         * A single formatter is shared by every instance, and its locale is fixed when the
         * companion is first initialized.
         */
        private val dateFormat = SimpleDateFormat("MM/dd", Locale.getDefault())

        fun newInstance(): StoryDetailFragment { return StoryDetailFragment() }
    }
}
