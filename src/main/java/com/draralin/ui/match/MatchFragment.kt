/*
 * Shows the user's stories in a horizontal list and pending matches in a two-column grid, inside a
 * scrollable layout that fades the story list and hides the story toolbar as the user scrolls up.
 * The presenter drives it through the MatchView methods: the show methods attach adapters over the
 * given RealmResults, and the refresh methods only notify those adapters.
 * showLessCompetitionTourGuide scrolls to the top with a zero-length animation, and its one-shot
 * end listener builds a TourGuide and plays it on the first story item after 600ms. At most one
 * guide is held in tourGuide, and dismissTourGuide clears it. Reply screens are opened with
 * request code 12312, and their OK results pass a competition id to presenter.listenForRoom.
 */
package com.draralin.ui.match

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import com.draralin.R
import com.draralin.DraralinApplication
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.db.match.MatchRecord
import com.draralin.model.PreferenceStore
import com.draralin.mvp.BaseMvpFragment
import com.draralin.ui.setTourGuideBackgroundColor
import com.draralin.ui.setTourGuidePrimaryColor
import com.draralin.ui.styleSnackbar
import com.draralin.ui.chat.room.RoomActivity
import com.draralin.ui.match.reply.ReplyActivity
import com.draralin.ui.match.story.StoryActivity
import com.draralin.ui.match.story.create.CreateMatchActivity
import com.draralin.common.lazyUnsynchronized

import io.realm.RealmResults

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import timber.log.Timber

import kotlinx.android.synthetic.main.fragment_match.*

import tourguide.tourguide.Overlay
import tourguide.tourguide.Pointer
import tourguide.tourguide.ToolTip
import tourguide.tourguide.TourGuide

class MatchFragment : BaseMvpFragment<MatchView, MatchPresenter>(), MatchView {

    lateinit var matchListTour: MatchListTour

    @Inject
    lateinit var analyticsManager: AnalyticsManager

    @Inject
    lateinit var sharedPreference: PreferenceStore

    private var tourGuide: TourGuide? = null

    /** The delayed play of the less competition tour guide, disposed with the view. */
    private var tourGuideDelay: Disposable? = null

    /**
     * Created once, so showLessCompetitionTourGuide can find this exact instance in
     * animator.listeners and avoid adding it twice.
     */
    private val scrollableAnimatorListenerForLessCompetitionTourGuide: Animator.AnimatorListener by lazyUnsynchronized {
        object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // Removes itself so later runs of the same animator do not replay the guide unless
                // showLessCompetitionTourGuide adds it again.
                animation.removeListener(this)
                // Built before the delay, so any previous guide is cleaned up at once rather than
                // 600ms later.
                val tourGuide = createLessCompetitionTourGuide()

                // Plays the tour guide on the first story item after a 600ms delay.
                tourGuideDelay = Completable.timer(600, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { findFirstStoryItemView()?.apply { tourGuide.playOn(this) } }
            }
        }
    }

    /**
     * A single snackbar is reused, and showMatchSuccess replaces its text and action on every
     * call.
     */
    private val roomSnackBar: Snackbar by lazyUnsynchronized {
        Snackbar.make(container, "", Snackbar.LENGTH_LONG)
                .styleSnackbar()
    }

    private val noMatchTipSnackBar: Snackbar by lazyUnsynchronized {
        Snackbar.make(container, R.string.no_match_tips, Snackbar.LENGTH_LONG)
                .styleSnackbar()
                .setAction(R.string.create) {
                    // The source "no_match_tip" tells this entry point apart from "main_button" in
                    // the story adapter.
                    startActivity(Intent(activity, CreateMatchActivity::class.java))
                    analyticsManager.track("Click create match",
                            mapOf("source" to "no_match_tip"))
                }
    }

    /**
     * Safe to call repeatedly, because after cleanup the field is null and the next call does
     * nothing.
     */
    fun dismissTourGuide() {
        tourGuide?.cleanUp()
        tourGuide = null
    }

    fun createLessCompetitionTourGuide(): TourGuide {
        // Keeps at most one live guide by cleaning up any earlier one before building a new one.
        dismissTourGuide()

        val tourGuide = TourGuide.init(activity)
                .with(TourGuide.Technique.CLICK)
                .setPointer(Pointer()
                        .setTourGuidePrimaryColor(activity!!)
                )
                .setToolTip(ToolTip()
                        .setTourGuideBackgroundColor(activity!!)
                        .setTitle(getString(R.string.less_competition_tip_title))
                        .setDescription(getString(R.string.less_competition_tip_content))
                        .setOnClickListener(TooltipClickListener)
                )
        // Tapping the overlay both cleans up the guide and clears the field.
        tourGuide.setOverlay(Overlay().setOnClickListener { dismissTourGuide() })
        this.tourGuide = tourGuide
        return tourGuide
    }

    override fun createPresenter(): MatchPresenter {
        // Requires the fragment to be attached, or the !! throws.
        return MatchPresenter(context!!)
    }

    override fun getLayoutId() = R.layout.fragment_match

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must run before onActivityCreated, which passes analyticsManager and
        // sharedPreference to MatchListTour.
        DraralinApplication.appComponent.inject(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only on first creation.
        presenter.clearMatches()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must exist before a pending match is clicked, because the click listener reads
        // isTourActive.
        matchListTour = MatchListTour(activity!!, analyticsManager, sharedPreference)
        presenter.observeMatches()
        setUpStoryToolbarMenu()
        setUpMatchesToolbarMenu()

        setUpScrollableLayout()
    }

    private fun setUpScrollableLayout() {
        val scrollableLayout = scrollable_layout
        // The layout asks matchList whether it can still scroll in the given direction before
        // taking the scroll itself.
        scrollableLayout.setCanScrollVerticallyDelegate {
            matchList.canScrollVertically(it)
        }
        scrollableLayout.setDraggableView(matchesToolbar)
        scrollableLayout.addOnScrollChangedListener { currentY, _, maxY ->

            val percentage = currentY.toFloat() / maxY.toFloat()

            storyList.alpha = 1f - percentage

            // Below maxY the toolbar stays in place. Past it, the toolbar moves by the overflow,
            // so currentY 320 with maxY 300 gives 20px.
            val translationFactor = when {
                currentY < maxY -> 0f
                else -> (currentY - maxY).toFloat()
            }
            matchesToolbar.translationY = translationFactor

            // Exact float comparisons fire only at exactly 0 or exactly maxY. Past maxY the
            // percentage is above 1, so neither branch runs.
            if (percentage == 1f) {
                myStoriesToolbar
                        .animate().setDuration(100)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .scaleY(0f).alpha(0f)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)
                                // Set to GONE only after the fade ends, so the animation stays
                                // visible.
                                myStoriesToolbar.visibility = View.GONE
                            }
                        })
            } else if (percentage == 0f) {
                // Also resets scaleX, although hiding changes only scaleY.
                myStoriesToolbar.animate().setDuration(100)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .scaleX(1f).scaleY(1f).alpha(1f)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)
                                myStoriesToolbar.visibility = View.VISIBLE
                            }
                        })
            }
        }
        // Fling distance left over by the layout is passed to matchList so the motion continues
        // there.
        scrollableLayout.setOnFlingOverListener { y, _ ->
            matchList.smoothScrollBy(0, y)
        }
    }

    private fun setUpStoryToolbarMenu() {
        myStoriesToolbar.inflateMenu(R.menu.menu_story)
        myStoriesToolbar
                .setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.delete -> {
                            presenter.clearEndedStories()
                        }
                        else -> {
                        }
                    }
                    // Returning false reports the click as not handled.
                    false
                }
    }

    private fun setUpMatchesToolbarMenu() {
        matchesToolbar.inflateMenu(R.menu.menu_match)
        matchesToolbar
                .setOnMenuItemClickListener {
                    // Any item in this menu clears ended matches, whatever its id.
                    presenter.clearEndedMatches()
                    false
                }
    }

    /**
     * Returns null when there is no layout manager or item 0 is not laid out, and then the guide
     * is not played.
     */
    private fun findFirstStoryItemView(): View? = storyList
            .layoutManager
            ?.findViewByPosition(0)


    /**
     * Scrolls the contents to the top and displays the tour guide for the less competition tip.
     */
    fun showLessCompetitionTourGuide() {
        Timber.d("showLessCompetitionTourGuide")
        storyList.scrollToPosition(0)
        matchList.scrollToPosition(0)
        // Zero duration makes the jump to the top immediate, so the end listener fires right after
        // start.
        val animator = scrollable_layout.animateScroll(0)
                .setDuration(0)

        // Guards against adding the listener twice if animateScroll hands back the same animator
        // on a later call.
        if (!animator.listeners.contains(scrollableAnimatorListenerForLessCompetitionTourGuide)) {
            animator.addListener(scrollableAnimatorListenerForLessCompetitionTourGuide)
        }
        animator.start()
    }

    override fun showMatches(matches: RealmResults<MatchRecord>) {
        // Each call installs a fresh horizontal layout manager and adapter, replacing the previous
        // ones.
        val layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }
        storyList.layoutManager = layoutManager
        val adapter = StoryAdapter(matches)
        adapter.setItemClickListener(object : StoryAdapter.OnItemClickListener {
            override fun onCreateStoryClick() {
                startActivity(Intent(activity, CreateMatchActivity::class.java))
                dismissTourGuide()
                // Cleans up any tour guide before tracking the create-match click with source
                // "main_button".
                analyticsManager.track("Click create match",
                        mapOf("source" to "main_button"))
            }

            override fun onMatchClick(match: MatchRecord) {
                val intent = Intent(activity, StoryActivity::class.java)
                val bundle = Bundle()
                // StoryActivity receives the match id under the key "current_story_id".
                bundle.putString("current_story_id", match.matchId)
                intent.putExtras(bundle)
                startActivity(intent)
            }
        })
        storyList.adapter = adapter
    }

    override fun showPendingMatches(matches: RealmResults<MatchRecord>) {
        val layoutManager = GridLayoutManager(context, 2)
        matchList.layoutManager = layoutManager
        val adapter = MatchAdapter(this, matches)

        matchList.adapter = adapter
        // While the tour is active, a click completes the tour and tags the reply screen
        // "MatchListTour". Otherwise it tags it "MatchList". Both use request 12312, which
        // onActivityResult checks.
        adapter.setListener { match ->
            if (matchListTour.isTourActive) {
                matchListTour.completeTour()
                startActivityForResult(
                        ReplyActivity.createIntent(context!!, match.matchId, "MatchListTour")
                    , 12312)
            } else {
                startActivityForResult(
                        ReplyActivity.createIntent(context!!, match.matchId, "MatchList")
                    , 12312)
            }

        }
    }

    override fun refreshMatches() {
        // Safe-call: does nothing if no adapter has been attached yet.
        storyList.adapter?.notifyDataSetChanged()
    }

    override fun refreshPendingMatches() {
        matchList.adapter?.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores results that are cancelled, that have no data, or that come from other requests.
        if (requestCode == 12312 && resultCode == Activity.RESULT_OK && data != null) {
            // A missing "from_tutor" extra counts as false.
            val fromTutor = data.getBooleanExtra("from_tutor", false)
            val competitionId = data.getStringExtra("competition_id")
            // Without a "competition_id" extra, nothing is passed to the presenter.
            if(competitionId != null) {
                presenter.listenForRoom(competitionId, fromTutor)
            }
        }
    }

    override fun showMatchSuccess(text: String, roomId: String) {
        // The action captures this call's roomId, so the chat button always opens the most recent
        // room shown.
        roomSnackBar.setText(text).setAction(R.string.chat) {
            startActivity(RoomActivity.createIntent(activity!!, roomId, "CompetitionSuccessSnackBar"))
        }.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels a pending 600ms play so it does not reach for the story list after the view is
        // gone.
        tourGuideDelay?.dispose()

    }

    companion object {
        fun newInstance() = MatchFragment()
    }
}
