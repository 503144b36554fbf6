package com.draralin.ui.match.story.detail

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.m
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.db.room.Room
import io.realm.aa

class StoryDetailAdapter(fragmentManager: FragmentManager,
                         private var matches: aa<MatchRecord>,
                         private val roomCreatedListener: (Room) -> Unit) : m(fragmentManager) {
    /**
     * Each page gets a new fragment that carries only the match id and loads the rest itself. The
     * room listener is set on the fragment itself, not through the Bundle.
     */
    override fun a(position: Int): Fragment {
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
