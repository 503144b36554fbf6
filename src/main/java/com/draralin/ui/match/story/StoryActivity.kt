/*
 * Shows the current user's matches as swipeable story pages, opening on the story whose id the
 * presenter passes in. StoryPresenter supplies the live results and calls back into this screen
 * through StoryView. On each page change the screen picks which Snackbar to show from that story's
 * reply count and ended state. Its Snackbars are built once and reused. Touching outside the pages
 * closes the screen.
 */
package com.draralin.ui.match.story

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.view.ViewPager
import com.google.firebase.perf.metrics.AppStartTrace
import com.draralin.R
import com.draralin.api.db.match.MatchRecord
import com.draralin.common.getStringResourceId
import com.draralin.common.lazyUnsynchronized as unsyncLazy
import com.draralin.mvp.BaseMvpActivity
import com.draralin.ui.chat.room.RoomActivity
import com.draralin.ui.match.story.create.CreateMatchActivity
import com.draralin.ui.match.story.detail.StoryDetailAdapter
import com.draralin.ui.styleSnackbar
import com.draralin.util.DisplayUtils
import io.realm.RealmResults
import kotlinx.android.synthetic.main.activity_story.*

/**
 * Activity to display a list of stories
 */
class StoryActivity : BaseMvpActivity<StoryView, StoryPresenter>(), StoryView {

    // lazily created on first access
    private val roomSnackBar : Snackbar by unsyncLazy {
        // Starts with empty text; showRoomSnackBar fills in the text and action on every use.
        Snackbar.make(container, ""
                , Snackbar.LENGTH_INDEFINITE)
                .styleSnackbar()

    }

    private var replyQuotaSnackBar: Snackbar? = null

    private var expiredSnackBar: Snackbar? = null

    override fun createPresenter() = StoryPresenter(this)

    override fun getLayoutId() = R.layout.activity_story

    override fun onCreate(savedInstanceState: Bundle?) {
        // Each lifecycle override reports its timestamp to Firebase Performance's start trace
        // before calling super.
        AppStartTrace.setLauncherActivityOnCreateTime("com.draralin.ui.match.story.StoryActivity")
        super.onCreate(savedInstanceState)
        presenter.loadStories(intent)
    }

    override fun showStories(matches: RealmResults<MatchRecord>, currentStoryId : String) {
        // Keeps up to four pages on each side of the current one alive.
        storyDetailList.offscreenPageLimit = 4
        // A 24dp gap between pages, converted to pixels for this display.
        storyDetailList.pageMargin = DisplayUtils.dpToPx(this, 24f)
        // The adapter reports each created room back here, and the presenter turns it into the
        // room Snackbar.
        storyDetailList.adapter = StoryDetailAdapter(supportFragmentManager, matches) {
            room -> presenter.onRoomCreated(room)
        }

        val onPageListener = object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Redraws the container on every scroll step while pages move.
                viewPagerContainer.invalidate()
            }

            override fun onPageSelected(position: Int) {

                // getOrNull gives null for a position outside the results, such as on an empty
                // list, and then no Snackbar changes.
                val s = matches.getOrNull(position)
                if (s != null) {
                    val replies = s.competitors.size
                    // The quota check comes first, so a story that has ended and also has full
                    // replies shows the quota Snackbar. For example, quota 3 and 3 competitors
                    // shows quota whether or not the story has ended.
                    when {
                        replies >= s.competitionQuota -> showReplyQuota(replies)
                        s.isEnded -> showExpired()
                        else -> hideAllSnackBars()
                    }
                }
            }
        }

        storyDetailList.addOnPageChangeListener(onPageListener)


        // Gives -1 when no story has the id, and the check below handles that the same way as
        // index 0.
        val targetStoryIndex = matches.indexOfFirst {
            // activity should start with the intended story
            it.matchId == currentStoryId
        }
        storyDetailList.currentItem = targetStoryIndex

        // need to force call because when the target story index is the first item,
        // setting the index won't trigger onPageSelected callback. We need to call it manually
        if(targetStoryIndex <= 0) {
            // Runs after the pending layout pass, using whatever page the pager actually settled
            // on.
            storyDetailList.post {
                onPageListener.onPageSelected(storyDetailList.currentItem)
            }
        }

        // Returning true consumes the touch, so any touch on this container closes the screen.
        viewPagerContainer.setOnTouchListener { _, _ ->
            finish()
            true
        }

        container.setOnClickListener {
            finish()
        }
    }

    override fun refreshStories() {
        // The !! relies on showStories having set the adapter first. The presenter only registers
        // the change listener after calling showStories.
        storyDetailList.adapter!!.notifyDataSetChanged()
    }


    // Reuses the one lazily built Snackbar. Each call replaces its text, and the action captures
    // the roomId from this call.
    override fun showRoomSnackBar(text: String, roomId : String) {
        roomSnackBar
                .setText(text)
                .setAction(R.string.chat) {
                    startActivity(RoomActivity.createIntent(this, roomId, "AcceptCompetitionSnackBar"))
                }.show()
    }

    // Built on first need and kept for later pages. Its action opens match creation, logs the
    // click with its source, and closes this screen.
    private fun showReplyQuota(replies: Int) {

        if (replyQuotaSnackBar == null) {
            replyQuotaSnackBar = Snackbar.make(container, "", Snackbar.LENGTH_INDEFINITE)
                    .styleSnackbar()
                    .setAction(R.string.story_reply_quota_limit_reached_snackbar_action) {
                        startActivity(Intent(this, CreateMatchActivity::class.java))
                        presenter.analyticsManager.track("Click create match" , mapOf("source" to  "story_reach_max_replies_snackbar"))
                        finish()
                    }
        }

        replyQuotaSnackBar?.setText(R.string.story_reply_quota_limit_reached_snackbar_text)?.show()

    }

    // Leaves the room Snackbar untouched.
    private fun hideAllSnackBars() {
        replyQuotaSnackBar?.dismiss()
        expiredSnackBar?.dismiss()
    }

    private fun showExpired() {
        if (expiredSnackBar == null) {
            // Looks up the expired message by resource name rather than by a generated R id.
            expiredSnackBar = Snackbar.make(container, getStringResourceId("story_expired_snackbar_text"), Snackbar.LENGTH_INDEFINITE)
                    .styleSnackbar()
                    .setAction(R.string.story_expired_snackbar_action) {
                        startActivity(Intent(this, CreateMatchActivity::class.java))
                        presenter.analyticsManager.track("Click create match" , mapOf("source" to  "story_expired_snackbar"))
                        finish()
                    }
        }
        expiredSnackBar?.show()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.draralin.ui.match.story.StoryActivity")
        super.onStart()
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.draralin.ui.match.story.StoryActivity")
        super.onResume()
    }

    companion object

}
