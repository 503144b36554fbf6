/*
 * Receives live match queries from the presenter, refresh calls when those change, and success
 * text with a newly found room's id.
 */
package com.draralin.ui.match

import com.draralin.api.db.match.MatchRecord
import com.draralin.mvp.MvpView
import io.realm.RealmResults

interface MatchView : MvpView {

  fun showMatches(result: RealmResults<MatchRecord>)
  fun showPendingMatches(result: RealmResults<MatchRecord>)
  fun refreshMatches()
  fun refreshPendingMatches()

  fun showMatchSuccess(text: String, roomId: String)
}
