package com.draralin.jobqueue.job

import com.draralin.api.json.competition.event.CompetitionUpdate
import com.draralin.api.json.match.event.MatchUpdate
import com.draralin.api.json.message.event.MessageUpdate
import com.draralin.api.json.room.event.RoomUpdate
import com.draralin.api.json.user.api.UpdateUser
import com.draralin.api.json.user.api.UserMe
import com.draralin.api.json.user.event.UserUpdate
import java.io.File

/**
 * Receives the decoded parts of queued jobs. The method taking files gets null for a video or
 * profile file that is not part of that update.
 */
interface UpdateHandler {
    fun handleMessageUpdate(messageUpdate: MessageUpdate)
    fun handleUserMe(userMe: UserMe)
    fun handleIdentifier(messageIdentifier: String)
    fun handleUserUpdateFiles(
        userId: String,
        videoFile: File?,
        profileFile: File?,
        userUpdate: UpdateUser
    )

    /**
     * The flag and the value may each be null, so callers pass only what changed under the path.
     */
    fun handleFlagUpdate(path: String, flag: Boolean?, value: String?)
    /**
     * Sets the given field under the path to a Long value.
     */
    fun handleTimedUpdate(field: String, path: String, value: Long)
    fun handleUserUpdates(userUpdates: Collection<UserUpdate>)
    /**
     * Receives a set, so each identifier arrives once.
     */
    fun handleIds(identifiers: Set<String>)
    fun handleRemoval(path: String)
    fun handleRoomUpdates(roomUpdates: Collection<RoomUpdate>)
    fun handleCompetitionUpdates(competitionUpdates: Collection<CompetitionUpdate>)
    fun handleMatchUpdates(matchUpdates: Collection<MatchUpdate>)
}
