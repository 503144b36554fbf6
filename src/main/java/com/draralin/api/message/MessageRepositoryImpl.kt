/*
 * Keeps chat messages in the local Realm database in step with the server and with the user's own
 * sends. Remote data arrives two ways: fetchMessageUsers asks the API for messages newer than the
 * newest stored one and saveMessageUserList stores the reply, while fetchMessageUpdates streams
 * Firebase child events through MessageUpdateMapper. Every write opens the default Realm, runs one
 * of the private Realm.Transaction classes or an inline transaction, and closes it. The send
 * methods store a message in Sending status together with a Task row in one transaction, and
 * retryMessage rebuilds such a Task from a stored message through ResendContentVisitor. A room's
 * sync time is recomputed from its newest message whenever messages are added or deleted.
 */
package com.draralin.api.message

import android.net.Uri
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.draralin.api.DraralinApi
import com.draralin.api.ChildEvent
import com.draralin.api.QueryObservables
import com.draralin.api.db.RealmManager
import com.draralin.api.db.Task
import com.draralin.api.db.message.MessageRecord
import com.draralin.api.db.message.Status
import com.draralin.api.db.room.Room
import com.draralin.api.db.UserRecord
import com.draralin.api.json.content.AudioContent
import com.draralin.api.json.content.ContentFactory
import com.draralin.api.json.content.ContentVisitor
import com.draralin.api.json.content.ImageContent
import com.draralin.api.json.content.TextContent
import com.draralin.api.json.message.api.AudioMessageContent
import com.draralin.api.json.message.api.CreateAudioMessage
import com.draralin.api.json.message.api.CreateImageMessage
import com.draralin.api.json.message.api.CreateTextMessage
import com.draralin.api.json.message.api.ImageMessageContent
import com.draralin.api.json.message.api.MessageJson
import com.draralin.api.json.message.api.MessageType
import com.draralin.api.json.message.api.MessageUserListResponse
import com.draralin.api.json.message.api.TextMessageContent
import com.draralin.api.json.message.event.MessageUpdate
import com.draralin.api.json.task.AudioMessageTaskJson
import com.draralin.api.json.task.ImageMessageTaskJson
import com.draralin.api.json.task.TextMessageTaskJson
import com.draralin.api.user.UserRepository
import io.reactivex.Observable
import timber.log.Timber
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import java.io.File
import java.util.Date
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Holds no Realm instance of its own: each write method opens and closes the default instance,
 * while the query methods take the caller's Realm so their live results stay valid for as long as
 * the caller keeps that Realm open.
 */
class MessageRepositoryImpl(
    private val apiService: DraralinApi,
    private val userManager: UserRepository,
    private val gson: Gson
) : MessageDao {
    /**
     * Live Firebase queries keyed by uid. fetchMessageUpdates creates an entry, and
     * stopMessageUpdates ends it and drops it.
     */
    private val messageEventQueries = mutableMapOf<String, QueryObservables>()

    override fun fetchMessageUpdates(
        uid: String,
        startAt: Double
    ): Observable<MessageUpdate> {
        // One query is kept per uid and reused on later calls, so a later startAt for the same uid
        // is ignored until stopMessageUpdates removes the entry.
        if (!messageEventQueries.containsKey(uid)) {
            // Children are ordered by their t field, and only those with t at or above startAt are
            // returned, so startAt acts as the point the stream resumes from.
            val firebaseReference = FirebaseDatabase.getInstance().reference.child("user_update/message/$uid/updates").orderByChild("t")
                .startAt(startAt)
            messageEventQueries[uid] = QueryObservables(firebaseReference)
        }

        // The non-null assertion holds because a missing entry was added just above. Only added
        // and changed child events are requested, and each emitted list of events is expanded by
        // MessageUpdateMapper into one update per message id.
        return messageEventQueries[uid]!!
            .observeChildEventsBuffered(
                300,
                TimeUnit.MILLISECONDS,
                50,
                setOf(
                    ChildEvent.Type.CHILD_ADDED,
                    ChildEvent.Type.CHILD_CHANGED
                )
            )
            .flatMap(MessageUpdateMapper(uid))
    }

    /**
     * Subscribers are finished before the entry is removed, so a later fetchMessageUpdates for the
     * same uid builds a fresh query with its new startAt.
     */
    override fun stopMessageUpdates(uid: String) {
        messageEventQueries[uid]?.finishSubscribers()
        messageEventQueries.remove(uid)
    }

    override fun fetchMessageUsers(roomId: String): Observable<MessageUserListResponse> {
        // Only the newest Normal message counts, so Sending or other statuses do not move the
        // point the fetch starts from; 0 is sent when the room has no such message.
        val updatedAt = Realm.getDefaultInstance().use { realm ->
            val latestMessage = realm.where(MessageRecord::class.java)
                .equalTo("room.id", roomId)
                .equalTo("status", Status.Normal.name)
                .findAllSorted("createdAt", Sort.DESCENDING)
                .first(null as MessageRecord?)
            latestMessage?.createdAt ?: 0L
        }
        // Only a Long leaves the use block, so no Realm object is read after the instance is
        // closed.
        return apiService.getMessages(roomId, updatedAt)
    }

    /**
     * Collects distinct sender and room ids and looks each one up once. It then turns every
     * MessageJson into a MessageRecord, groups the records by room and writes all of them in a
     * single transaction.
     */
    fun saveMessages(messageJsonCol: Collection<MessageJson>) {
        // The trace is stopped in finally, so it ends even when a lookup or the transaction
        // throws.
        val saveMessagesTrace = com.google.firebase.perf.FirebasePerformance.startTrace("DB Insert or Update Messages")
        try {
            Realm.getDefaultInstance().use { realm ->
                // query rooms and sender
                val senderIds = mutableSetOf<String>()
                // Sets drop repeated ids, so ten messages from one sender in one room cause just
                // one user lookup and one room lookup.
                val roomIds = mutableSetOf<String>()
                for (messageJson in messageJsonCol) {
                    senderIds.add(messageJson.senderId)
                    roomIds.add(messageJson.roomId)
                }
                // Every sender and room id must be present in these maps. A missing one makes the
                // non-null assertions in the conversion below throw before any write, so nothing
                // from the batch is saved.
                val senderMap = RealmManager.findUsers(realm, senderIds)
                val roomMap = RealmManager.findRooms(realm, roomIds)

                // convert message class to database entity
                val messages = messageJsonCol.map { messageJson ->
                    MessageRecord(
                        messageJson,
                        senderMap[messageJson.senderId]!!,
                        roomMap[messageJson.roomId]!!
                    )
                }

                // group message carrier by roomId
                val roomMessageGroup = mutableMapOf<String, MutableList<MessageRecord>>()
                // Grouping lets the transaction append each room's batch once and compute that
                // room's sync time once.
                for (message in messages) {
                    roomMessageGroup.getOrPut(message.room.id) { ArrayList() }.add(message)
                }

                // start transaction
                realm.executeTransaction(InsertMessagesTransaction(realm, roomMessageGroup, roomMap))
            }
        } finally {
            saveMessagesTrace.stop()
        }
    }

    /**
     * Stores one message through AddMessageTransaction, which also appends it to its room and
     * moves the room's sync time.
     */
    override fun saveMessage(messageJson: MessageJson) {
        val saveMessagesTrace = com.google.firebase.perf.FirebasePerformance.startTrace("DB Insert or Update Message")
        try {
            Realm.getDefaultInstance().use { realm ->
                val sender = RealmManager.findOrCreateUser(realm, messageJson.senderId)
                val room = RealmManager.findOrCreateRoom(realm, messageJson.roomId)
                val message = MessageRecord(messageJson, sender, room)

                // start transaction
                realm.executeTransaction(AddMessageTransaction(room, message, realm))
            }
        } finally {
            saveMessagesTrace.stop()
        }
    }

    /**
     * Returns live results bound to the caller's Realm, oldest first, with messages of every
     * status, Sending ones included.
     */
    override fun queryMessages(realm: Realm, roomId: String): RealmResults<MessageRecord> {
        return realm.where(MessageRecord::class.java)
            .equalTo("room.id", roomId)
            .findAllSorted("createdAt", Sort.ASCENDING)
    }

    /**
     * The local message, its link into the room and the upload Task are written in one
     * transaction, so either all are saved or none. The stored audio content holds the local file
     * path, and the task carries the same path with the request body built from
     * audioMessageContent.
     */
    override fun sendAudioMessage(
        meId: String,
        roomId: String,
        audioFile: File,
        audioMessageContent: AudioMessageContent
    ) {
        Realm.getDefaultInstance().use { realm ->
            val task = Realm.Transaction {
                // findFirst returns null for an unknown id and the cast then throws, which cancels
                // the whole transaction, so no message or task is left behind.
                val me = realm.where(UserRecord::class.java).equalTo("id", meId).findFirst() as UserRecord
                val room = realm.where(Room::class.java).equalTo("id", roomId).findFirst() as Room
                val message = MessageRecord()
                val audioContent = AudioContent()
                audioContent.audioLength = audioMessageContent.audioLength
                audioContent.audioUrl = audioFile.absolutePath

                // A fresh random id identifies the local copy, and the Task below stores this id
                // in its content field.
                message.messageId = UUID.randomUUID().toString()
                message.type = audioMessageContent.type
                message.content = gson.toJson(audioContent)
                message.user = me
                message.room = room
                // The stored createdAt is the current millisecond time, the scale of the server's.
                message.createdAt = Date().time
                // Sending status marks the message as not yet confirmed; updateMessageStatus can
                // change it later.
                message.status = Status.Sending.name

                realm.insertOrUpdate(message)

                // Appending to room.messages makes the message appear in the room's list at once;
                // the room's sync time is not changed here.
                room.messages.add(message)

                val messageTask = Task()
                val audioContentJson = CreateAudioMessage(audioMessageContent)
                val audioMessageTaskJson = AudioMessageTaskJson(
                    room.id,
                    audioFile.absolutePath,
                    gson.toJson(audioContentJson)
                )
                messageTask.taskId = UUID.randomUUID().toString()
                messageTask.roomId = Task.Type.AUDIO_MESSAGE.name
                messageTask.localPath = gson.toJson(audioMessageTaskJson)
                messageTask.content = message.messageId

                realm.insertOrUpdate(messageTask)
            }
            realm.executeTransaction(task)
        }
    }

    /**
     * Follows the same single-transaction steps as sendAudioMessage, but only the text goes into
     * the content and the task carries no file path.
     */
    override fun sendTextMessage(
        meId: String,
        roomId: String,
        textMessageContent: TextMessageContent
    ) {
        Realm.getDefaultInstance().use { realm ->
            val task = Realm.Transaction {
                val me = realm.where(UserRecord::class.java).equalTo("id", meId).findFirst() as UserRecord
                val room = realm.where(Room::class.java).equalTo("id", roomId).findFirst() as Room
                val message = MessageRecord()
                val textContent = TextContent()
                textContent.text = textMessageContent.text

                message.messageId = UUID.randomUUID().toString()
                message.type = textMessageContent.type
                message.content = gson.toJson(textContent)
                message.user = me
                message.room = room
                message.createdAt = Date().time
                message.status = Status.Sending.name

                realm.insertOrUpdate(message)

                room.messages.add(message)

                val messageTask = Task()
                val audioContentJson = CreateTextMessage(textMessageContent)
                val messageJson = TextMessageTaskJson(room.id, gson.toJson(audioContentJson))
                messageTask.taskId = UUID.randomUUID().toString()
                messageTask.roomId = Task.Type.TEXT_MESSAGE.name
                messageTask.localPath = gson.toJson(messageJson)
                messageTask.content = message.messageId

                realm.insertOrUpdate(messageTask)
            }
            realm.executeTransaction(task)
        }
    }

    /**
     * Follows the same steps as sendAudioMessage. The image file is stored as a file URI, used for
     * both the full image and the thumbnail, while the task keeps the plain absolute path.
     */
    override fun sendImageMessage(
        meId: String,
        roomId: String,
        imageFile: File,
        imageMessageContent: ImageMessageContent
    ) {
        Realm.getDefaultInstance().use { realm ->
            val task = Realm.Transaction {
                val me = realm.where(UserRecord::class.java).equalTo("id", meId).findFirst() as UserRecord
                val room = realm.where(Room::class.java).equalTo("id", roomId).findFirst() as Room
                val message = MessageRecord()
                val imageContent = ImageContent()

                val uriBuilder = Uri.Builder()
                // The scheme is set to file and the absolute path is kept as the URI path, so the
                // content holds a URI rather than a bare path.
                uriBuilder.scheme("file").path(imageFile.absolutePath)
                val uriString = uriBuilder.build().toString()

                imageContent.imageUrl = uriString
                imageContent.thumbnailUrl = uriString

                message.messageId = UUID.randomUUID().toString()
                message.type = imageMessageContent.type
                message.content = gson.toJson(imageContent)
                message.user = me
                message.room = room
                message.createdAt = Date().time
                message.status = Status.Sending.name

                realm.insertOrUpdate(message)

                room.messages.add(message)

                val messageTask = Task()
                val imageContentJson = CreateImageMessage(imageMessageContent)
                val messageJson = ImageMessageTaskJson(
                    room.id,
                    imageFile.absolutePath,
                    gson.toJson(imageContentJson)
                )
                messageTask.taskId = UUID.randomUUID().toString()
                messageTask.roomId = Task.Type.IMAGE_MESSAGE.name
                messageTask.localPath = gson.toJson(messageJson)
                messageTask.content = message.messageId

                realm.insertOrUpdate(messageTask)
            }
            realm.executeTransaction(task)
        }
    }

    /**
     * Queues a new upload Task for an existing message. When the message is missing or its content
     * cannot be rebuilt, nothing changes.
     */
    override fun retryMessage(messageId: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction(ResendMessageTransaction(gson, realm, messageId))
        }
    }

    /**
     * An unknown messageId is ignored without error. The status string is stored as given, without
     * being checked against Status.
     */
    override fun updateMessageStatus(
        messageId: String,
        status: String
    ) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction(UpdateStatusTransaction(messageId, status))
        }
    }

    /**
     * Deletes the message and recomputes its room's sync time in one transaction; an unknown id
     * does nothing.
     */
    override fun deleteMessage(messageId: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction(RemoveMessageTransaction(messageId))
        }
    }

    /**
     * Unread messages of the room created at or before from get the read time to; other rooms
     * are not touched.
     */
    override fun updateMessageRange(
        roomId: String,
        from: Long,
        to: Long
    ) {
        // For example, with from 1000 and to 2000, unread messages of the room created at 1000 or
        // earlier get readByMeAt 2000. Messages already read keep their earlier time, and newer
        // ones stay unread.
        val markReadTrace = com.google.firebase.perf.FirebasePerformance.startTrace("DB Read message")
        try {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction(MarkReadTransaction(roomId, from, to))
            }
        } finally {
            markReadTrace.stop()
        }
    }

    /**
     * Unread means readByMeAt is null. The user's own messages are left out, and all rooms are
     * searched.
     */
    override fun queryUnreadMessages(realm: Realm, meId: String): RealmResults<MessageRecord> {
        return realm.where(MessageRecord::class.java).isNull("readByMeAt")
            .notEqualTo("user.id", meId)
            .findAll()
    }

    /**
     * Returns how many messages the server sent. When there are none, nothing is stored, not even
     * users, and 0 is returned.
     */
    override fun saveMessageUserList(messageUserListResponse: MessageUserListResponse): Int {
        // The destructuring takes the message list and the user map from the response's first two
        // components.
        val (messages, userMap) = messageUserListResponse
        val remoteCount = messages.size
        Timber.d(
            "Fetch remote messages for - result - message(%d)/user(%d)",
            remoteCount,
            userMap.size
        )
        if (remoteCount == 0) {
            return 0
        }

        // cache user first
        if (userMap.isNotEmpty()) {
            // Each user from the response is turned into a UserRecord, and all of them are saved
            // in one call.
            val userList = ArrayList<UserRecord>()
            for (user in userMap.values) {
                userList.add(UserRecord(user))
            }
            // Users are stored before the messages because saveMessages needs every sender to be
            // found by its user lookup.
            userManager.saveUsers(userList)
        }
        saveMessages(messages)
        return remoteCount
    }

    /**
     * Counts messages sent by the user across all rooms and statuses, using the caller's Realm.
     */
    override fun countMessages(userId: String, realm: Realm): Long {
        return realm.where(MessageRecord::class.java)
            .equalTo("user.id", userId)
            .count()
    }

    /**
     * Writes a whole batch: it inserts or updates all messages, then appends each room's group to
     * that room and sets the room's sync time.
     */
    private class InsertMessagesTransaction(
        private val realm: Realm,
        private val grouped: Map<String, List<MessageRecord>>,
        private val rooms: Map<String, Room>
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            this.realm.insertOrUpdate(grouped.values.flatten())
            // Each roomId comes from a message whose room was taken from the rooms map, so the
            // lookup below finds it.
            for ((roomId, messageCarrier) in grouped) {
                val room = rooms[roomId]!!
                room.messages.addAll(messageCarrier)
                // The sync time is the newest createdAt in the room's whole list, not just in the
                // batch. If a room holds messages at 500 and 900 and the batch adds one at 700,
                // the sync time stays 900.
                room.setSyncedAt(
                    room.messages.sort("createdAt", Sort.DESCENDING).first().createdAt)
                Timber.d("insertOrUpdateMessages room:%s", room.id)
            }
        }
    }

    private class AddMessageTransaction(
        private val room: Room,
        private val message: MessageRecord,
        private val realm: Realm
    ) : Realm.Transaction {
        /**
         * The list is never empty when it is sorted, since the message has just been added, so
         * first() does not fail.
         */
        override fun execute(realm: Realm) {
            room.messages.add(message)
            room.setSyncedAt(
                room.messages.sort("createdAt", Sort.DESCENDING).first().createdAt)
            this.realm.insertOrUpdate(message)
        }
    }

    private class UpdateStatusTransaction(
        private val messageId: String,
        private val status: String
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            val message = realm.where(MessageRecord::class.java)
                .equalTo("messageId", messageId)
                .findFirst()
            if (message != null) {
                message.status = status
            }
        }
    }

    /**
     * Uses from as an upper bound on createdAt and to as the read time to write. Messages that
     * already carry a read time are not selected, so their time is never overwritten.
     */
    private class MarkReadTransaction(
        private val roomId: String,
        private val from: Long,
        private val to: Long
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            val query = realm.where(MessageRecord::class.java)
                .equalTo("room.id", roomId)
                .lessThanOrEqualTo("createdAt", from)
                .isNull("readByMeAt")
                .findAll()

            for (message in query) {
                message.readByMeAt = to
            }
        }
    }

    /**
     * Builds a fresh Task for a stored message by letting ResendContentVisitor turn the message's
     * content back into a task payload.
     */
    private class ResendMessageTransaction(
        private val gson: Gson,
        private val realm: Realm,
        private val messageId: String
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            val message = this.realm.where(MessageRecord::class.java)
                .equalTo("messageId", messageId)
                .findFirst()
            if (message != null) {
                val contentVisitor = ResendContentVisitor(message, Task(), gson)
                // The content is parsed from the stored type and JSON. A null result means no
                // visitor method runs, and the payload stays empty.
                val content = ContentFactory.getContent(message.type, message.content)
                content?.acceptVisitor(contentVisitor)
                // An empty payload means no visitor method ran, so the status stays as it was and
                // no task is written.
                if (contentVisitor.payload.isNotEmpty()) {
                    message.status = Status.Sending.name
                    val messageTask = contentVisitor.task
                    // Each retry gets a new taskId, so any earlier task rows for the same message
                    // are not replaced.
                    messageTask.taskId = UUID.randomUUID().toString()
                    messageTask.localPath = contentVisitor.payload
                    messageTask.content = message.messageId
                    this.realm.insertOrUpdate(messageTask)
                }
            }
        }
    }

    private class RemoveMessageTransaction(private val messageId: String) :
        Realm.Transaction {
        override fun execute(realm: Realm) {
            val message =
                realm.where(MessageRecord::class.java).equalTo("messageId", messageId).findFirst()
            if (message != null) {
                // The room is read before deletion because the deleted message object can no
                // longer be read afterwards.
                val room = message.room
                // Deleting the message also drops it from room.messages, so the sort below sees
                // only the remaining messages. With messages at 300 and 800, deleting the one at
                // 800 sets the sync time to 300.
                message.deleteFromRealm()
                // An emptied room keeps no synced time.
                room.setSyncedAt(room.messages.sort("createdAt", Sort.DESCENDING).first(null)?.createdAt ?: 0L)
            }
        }
    }

    /**
     * Rebuilds the upload request from stored content. Each process method fills payload with a
     * task JSON for the message's room and sets the task type; if none is called, the payload
     * stays empty.
     */
    private class ResendContentVisitor(
        private val message: MessageRecord,
        val task: Task,
        private val gson: Gson
    ) : ContentVisitor {
        var payload: String = ""

        override fun processTextContent(textContent: TextContent) {
            val messageJson = MessageType.Text.name
            val textMessageContent = TextMessageContent(messageJson, textContent.text)
            val textContentJson = CreateTextMessage(textMessageContent)
            val textMessageTaskJson = TextMessageTaskJson(
                this.message.room.id,
                gson.toJson(textContentJson)
            )
            payload = gson.toJson(textMessageTaskJson)
            task.roomId = Task.Type.TEXT_MESSAGE.name
        }

        /**
         * Only the type goes into the request body; the file comes from the stored imageUrl.
         */
        override fun processImageContent(imageContent: ImageContent) {
            val messageJson = MessageType.Image.name
            val imageMessageContent =
                ImageMessageContent(messageJson)
            val imageContentJson = CreateImageMessage(imageMessageContent)
            val imageMessageTaskJson = ImageMessageTaskJson(
                this.message.room.id,
                imageContent.imageUrl, gson.toJson(imageContentJson)
            )
            payload = gson.toJson(imageMessageTaskJson)

            task.roomId = Task.Type.IMAGE_MESSAGE.name
        }

        /**
         * The length and the file location come from the stored audio content, which
         * sendAudioMessage filled with the local path.
         */
        override fun processAudioContent(audioContent: AudioContent) {
            val messageJson = MessageType.Audio.name
            val audioMessageContent = AudioMessageContent(messageJson, audioContent.audioLength)
            val audioContentJson = CreateAudioMessage(audioMessageContent)
            val audioMessageTaskJson = AudioMessageTaskJson(
                this.message.room.id,
                audioContent.audioUrl,
                gson.toJson(audioContentJson)
            )
            payload = gson.toJson(audioMessageTaskJson)

            task.roomId = Task.Type.AUDIO_MESSAGE.name
        }
    }

    /**
     * Turns one batch of child events into updates, dropping events that fail to decode and
     * keeping one update per message id.
     */
    private class MessageUpdateMapper(private val user: String) :
        io.reactivex.functions.Function<List<ChildEvent>, Observable<MessageUpdate>> {
        override fun apply(childEvents: List<ChildEvent>): Observable<MessageUpdate> =
            mapUpdates(childEvents)

        private fun mapUpdates(childEvents: List<ChildEvent>): Observable<MessageUpdate> {
            Timber.d("Message events:%d", childEvents.size)
            val updates = ArrayList<MessageUpdate?>(childEvents.size)
            for (event in childEvents) {
                var update: MessageUpdate? = null
                // A decode failure is logged with the uid and the event, and only that event is
                // skipped, so one bad child does not end the stream.
                try {
                    val snapshot = event.snapshot
                    val decoded = snapshot.getValue(MessageUpdate::class.java)
                    if (decoded != null) {
                        // The snapshot key becomes the update id, which is also the key used for
                        // de-duplication below.
                        decoded.id = snapshot.key
                        update = decoded
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Map message event error - user:%s - data:%s", user, event)
                }
                updates.add(update)
            }
            val filteredUpdates = updates.filterNotNull()
            // keep only the last update per message id, in arrival order
            val updateMap = LinkedHashMap<String, MessageUpdate>(
                filteredUpdates.size.coerceAtLeast(16)
            )
            // Putting a key again replaces its value but keeps its first position: events A1, B,
            // A2 emit A2 and then B.
            for (update in filteredUpdates) {
                updateMap[update.id] = update
            }
            return Observable.fromIterable(updateMap.values)
        }
    }
}
