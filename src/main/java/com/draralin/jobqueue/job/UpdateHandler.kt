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
 * Receives the decoded parts of queued jobs. The method taking files gets null for an image or
 * audio file that is not part of that update.
 */
interface UpdateHandler {
    fun handleMessageUpdate(messageUpdate: MessageUpdate)
    fun handleUserMe(userMe: UserMe)
    fun updateReadMatchTime(matchId: String)
    fun handleUserUpdateFiles(
        userId: String,
        imageFile: File?,
        audioFile: File?,
        userUpdate: UpdateUser
    )

    /**
     * The abuse flag and the comment may each be null, so callers pass only what they report.
     */
    fun leaveRoom(roomId: String, abuse: Boolean?, abuseComment: String?)
    /**
     * Marks the message read in the room at the given time.
     */
    fun updateReadMessageTime(roomId: String, messageId: String, time: Long)
    fun handleUserUpdates(userUpdates: Collection<UserUpdate>)
    /**
     * Receives a set, so each room id arrives once.
     */
    fun cleanResourcesAfterUpdateRooms(roomIds: Set<String>)
    fun updateReadCompetitionTime(competitionId: String)
    fun handleRoomUpdates(roomUpdates: Collection<RoomUpdate>)
    fun handleCompetitionUpdates(competitionUpdates: Collection<CompetitionUpdate>)
    fun handleMatchUpdates(matchUpdates: Collection<MatchUpdate>)
}
