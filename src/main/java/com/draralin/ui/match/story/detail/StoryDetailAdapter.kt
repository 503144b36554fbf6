/*
 * Feeds a view pager with one StoryDetailFragment per MatchRecord, giving each page its match's id
 * under the argument key arg_match_id and the same room-created callback.
 */
package com.draralin.ui.match.story.detail

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.db.room.Room
import io.realm.RealmResults

class StoryDetailAdapter(fragmentManager: FragmentManager,
                         private var matches: RealmResults<MatchRecord>,
                         private val roomCreatedListener: (Room) -> Unit) : FragmentStatePagerAdapter(fragmentManager) {
    /**
     * The position indexes straight into matches, so it must stay below getCount(); the fragment
     * hands these arguments to its presenter in onActivityCreated.
     */
    override fun getItem(position: Int): Fragment {
        val match = matches[position]
        val fragment = StoryDetailFragment.newInstance()
        val arguments = Bundle()
        arguments.putString("arg_match_id", match.matchId)
        fragment.arguments = arguments
        fragment.setRoomListener(roomCreatedListener)

        return fragment
    }

    override fun getCount(): Int { return matches.size }
}
