/*
 * Injects its data sources, then keeps the view in step with the current user's match and
 * pending-match Realm queries through change listeners, which detachView removes. listenForRoom
 * waits for a room with a given id to appear and reports it to the view once.
 */
package com.draralin.ui.match

import android.content.Context
import com.draralin.R
import com.draralin.DraralinApplication
import com.draralin.api.competition.CompetitionApi
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.db.room.Room
import com.draralin.api.match.MatchDao
import com.draralin.api.room.RoomRepository
import com.draralin.api.user.UserRepository
import com.draralin.model.PreferenceStore
import com.draralin.mvp.BasePresenter
import io.reactivex.Completable
import io.realm.RealmResults
import java.util.concurrent.Callable
import javax.inject.Inject
import timber.log.Timber

class MatchPresenter(context: Context) : BasePresenter<MatchView>(context) {

  @Inject
  internal lateinit var matchManager: MatchDao
  @Inject
  internal lateinit var userManager: UserRepository
  @Inject
  internal lateinit var configManager: CompetitionApi
  @Inject
  internal lateinit var sharedPreference: PreferenceStore
  @Inject
  internal lateinit var roomManager: RoomRepository

  private var roomResults: RealmResults<Room>? = null
  /** The inbox queries whose listeners call the view; dropped when the view detaches. */
  private val observedMatches = mutableListOf<RealmResults<MatchRecord>>()

  /**
   * Lazy because property initializers run before init injects sharedPreference, so the id is read
   * on first use.
   */
  private val meIdLazy = lazy { sharedPreference.getString("user_id") }
  private val meId by meIdLazy

  init {
    DraralinApplication.appComponent.inject(this)
  }

  /**
   * Each call adds two more listened queries, and all of them are released together on detach.
   */
  fun observeMatches() {
    val results = matchManager.queryMatches(realm, meId)
    view.showMatches(results)
    results.addChangeListener { _ ->
      view.refreshMatches()
    }
    val pendingResults = matchManager.queryPendingMatches(realm, meId)
    view.showPendingMatches(pendingResults)
    pendingResults.addChangeListener { _ ->
      view.refreshPendingMatches()
    }
    observedMatches += listOf(results, pendingResults)
  }

  override fun detachView(retainInstance: Boolean) {
    super.detachView(retainInstance)
    (observedMatches + listOfNotNull(roomResults)).forEach { it.removeAllChangeListeners() }
    observedMatches.clear()
  }

  fun clearEndedStories() {
    matchManager.markEndedMatchesRead(meId)
  }

  fun clearEndedMatches() {
    matchManager.markEndedPendingMatchesRead(meId)
  }

  fun clearMatches() {
    // Runs on the IO scheduler and is not awaited.
    Completable.fromCallable(Callable {
      matchManager.clearMatches()
    }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe()
  }

  fun listenForRoom(competitionId: String, reply: Boolean) {
    // Drops the previous room watch so only one competition is watched at a time.
    roomResults?.removeAllChangeListeners()
    val results = roomManager.findRoomsById(realm, competitionId)
    results.addChangeListener { result, _ ->
      Timber.d("listenRoomCreate:%s - result:%s", competitionId, result)
      if (!result.isEmpty()) {
        // Stop listening once the room exists
        results.removeAllChangeListeners()
        showReplySuccess(result[0], reply)
      }
    }
    roomResults = results
  }

  private fun showReplySuccess(room: Room, reply: Boolean) {
    val text = context.getString(R.string.reply_match_success)
    view.showMatchSuccess(text, room.id)
  }
}
