/*
 * Sends stored Task rows one at a time, smallest timestamp first, as text, audio or image messages
 * through DraralinApi. start opens a Realm, listens for changes on all tasks and calls
 * processNextTask. Each send first stamps the task's timestamp. On success the task is deleted,
 * the returned message saved and the local message removed; on failure the attempt count kept in
 * type is checked against five. Either outcome calls processNextTask again, so sends chain until
 * no task with type below 5 remains, which clears processing. stop needs start to have run first,
 * because both lateinit fields are set there.
 */
package com.draralin.api.task

import com.google.gson.Gson
import com.draralin.api.DraralinApi
import com.draralin.api.db.Task
import com.draralin.api.db.Task.Type.AUDIO_MESSAGE
import com.draralin.api.db.Task.Type.IMAGE_MESSAGE
import com.draralin.api.db.Task.Type.TEXT_MESSAGE
import com.draralin.api.db.message.Status
import com.draralin.api.json.match.CreateMatch
import com.draralin.api.json.task.AudioMessageTaskJson
import com.draralin.api.json.task.ImageMessageTaskJson
import com.draralin.api.message.MessageDao
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import okhttp3.MultipartBody
import okhttp3.RequestBody
import timber.log.Timber
import java.io.File

/**
 * Manages [Task]
 *
 * Tries to initiate the Task as soon as it's available
 */
class TaskManager(
        private val apiService: DraralinApi,
        private val messageManager: MessageDao,
        private val gson: Gson
) : TaskWorker, RealmChangeListener<RealmResults<Task>> {

    /**
     * Held in a field with its Realm so the change listener stays registered until stop removes
     * it.
     */
    private lateinit var tasks: RealmResults<Task>
    private lateinit var realm: Realm

    // true while a task is being sent, so change notifications don't start another one
    private var processing = false

    override fun start() {
        Timber.d("Task manager - start handle tasks")
        realm = Realm.getDefaultInstance()
        tasks = realm.where(Task::class.java).findAll()
        tasks.addChangeListener(this)
        processNextTask()
    }

    /**
     * Only tasks whose type counter is below 5 are picked, so a task stops being retried once five
     * attempts are counted.
     */
    private fun processNextTask() = Realm.getDefaultInstance().use { it ->
        val results = it.where(Task::class.java).lessThan("type", 5).findAll()

        // Sorting ascending and taking the first picks the oldest timestamp; each send resets the
        // timestamp to now, so a failed task moves behind the others on its next turn.
        results.sortedBy { it.timestamp }.firstOrNull()?.let { task ->

            val taskType = task.roomId
            // The counter goes up before the send rather than after it, so an attempt is counted
            // even if the send never reports back.
            incrementRetryTimes(task.taskId)

            try {
                // The task kind is read by name from roomId; a name with no matching branch leaves
                // processing unchanged and sends nothing.
                when (Task.Type.valueOf(taskType)) {
                    TEXT_MESSAGE -> {
                        processing = true
                        sendTextTask(task)
                    }
                    AUDIO_MESSAGE -> {
                        processing = true
                        sendAudioTask(task)
                    }
                    IMAGE_MESSAGE -> {
                        processing = true
                        sendImageTask(task)
                    }
                    else         -> { }
                }
            } catch (e: IllegalStateException) {
                // Clearing the flag lets the next change notification start a new attempt.
                Timber.e(e, "Try to do message fail")
                processing = false
            }
        } ?: {
            // Runs only when no eligible task is left; the lambda is invoked at once, so change
            // notifications can start processing again.
            processing = false
        }()
    }

    private fun incrementRetryTimes(taskId: String) {
        Realm.getDefaultInstance().use { db ->
            db.executeTransaction(IncrementRetryTransaction(taskId))
        }
    }

    /**
     * Uses type as the attempt counter: a task at 3 becomes 4.
     */
    private class IncrementRetryTransaction constructor(private val taskId: String) : Realm.Transaction {
        override fun execute(realm: Realm) {
            realm.where(Task::class.java).equalTo("taskId", taskId).findFirst()?.let {
                it.type++
            }
        }
    }

    /**
     * Example: a task at type 4 is picked, incremented to 5 and sent; if that send fails, this
     * sees 5 >= 5, marks the message SentFail and deletes the task.
     */
    private fun failTaskIfExhausted(taskId: String) {
        Realm.getDefaultInstance().use { db ->
            db.where(Task::class.java).equalTo("taskId", taskId).findFirst()?.let {
                // After five counted attempts the message is marked SentFail and its task removed,
                // as no task is picked again from then on.
                if (it.type >= 5) {
                    when (Task.Type.valueOf(it.roomId)) {
                        TEXT_MESSAGE, AUDIO_MESSAGE, IMAGE_MESSAGE -> {
                            messageManager.updateMessageStatus(it.content, Status.SentFail.name)
                            deleteTask(it.taskId)
                        }
                        else                        -> { }
                    }
                }
            }
        }
    }

    private fun sendImageTask(task: Task) {
        // task is managed (it comes from a query), so the write needs its own transaction.
        Realm.getDefaultInstance().use { db -> db.executeTransaction { task.timestamp = System.currentTimeMillis() } }
        // localPath holds the task's JSON, which gives the file path, the room and the JSON body
        // to send.
        val jsonFileTask = gson.fromJson(task.localPath, ImageMessageTaskJson::class.java)

        val imageFile = File(jsonFileTask.imageFilePath)
        val media = DraralinApi.imageType
        val mediaData = DraralinApi.jsonType
        val requestFile = RequestBody.create(media, imageFile)

        val attachmentImage = MultipartBody.Part.createFormData(CreateMatch.PART_IMAGE, imageFile.name, requestFile)
        val data = RequestBody.create(mediaData, jsonFileTask.data)

        // Plain values are copied out before the request, so the callbacks do not read the managed
        // task, whose Realm the use block in processNextTask closes.
        val taskId = task.taskId
        val mid = task.content
        val roomId = jsonFileTask.roomId

        apiService.createMessageWithImage(roomId, attachmentImage, data)
                .subscribe(
                        { response ->
                            deleteTask(taskId)
                            messageManager.saveMessage(response.message)
                            // content holds the id of the local placeholder message, which is
                            // replaced by the message the server returned.
                            messageManager.deleteMessage(mid)
                            processNextTask()
                        }
                ) { e ->
                    Timber.e(e)
                    Timber.e("Retry task later")
                    // The attempt has already been counted, so this only acts once the limit is
                    // reached; otherwise the task stays queued for a later retry.
                    failTaskIfExhausted(taskId)
                    processNextTask()
                }
    }

    /**
     * Same flow as sendImageTask, but with the audio file under the audio part name.
     */
    private fun sendAudioTask(task: Task) {
        Realm.getDefaultInstance().use { db -> db.executeTransaction { task.timestamp = System.currentTimeMillis() } }
        val jsonFileTask = gson.fromJson(task.localPath, AudioMessageTaskJson::class.java)

        val audioFile = File(jsonFileTask.audioFilePath)
        val media = DraralinApi.audioType
        val mediaData = DraralinApi.jsonType
        val requestFile = RequestBody.create(media, audioFile)

        val attachmentAudio = MultipartBody.Part.createFormData(CreateMatch.PART_AUDIO, audioFile.name, requestFile)
        val data = RequestBody.create(mediaData, jsonFileTask.data)

        val taskId = task.taskId
        val mid = task.content
        val roomId = jsonFileTask.roomId

        apiService.createMessageWithAttachment(roomId, attachmentAudio, data)
                .subscribe(
                        { response ->
                            deleteTask(taskId)
                            messageManager.saveMessage(response.message)
                            messageManager.deleteMessage(mid)
                            processNextTask()
                        },
                        { e ->
                            Timber.d("Retry task later")
                            failTaskIfExhausted(taskId)
                            processNextTask()
                        }
                )
    }

    /**
     * Sends only the JSON body, with no file part; success and failure are handled as for the
     * other kinds.
     */
    private fun sendTextTask(task: Task) {
        Realm.getDefaultInstance().use { db -> db.executeTransaction { task.timestamp = System.currentTimeMillis() } }
        val jsonFileTask = gson.fromJson(task.localPath, ImageMessageTaskJson::class.java)
        val mediaData = DraralinApi.jsonType
        val data = RequestBody.create(mediaData, jsonFileTask.data)

        val taskId = task.taskId
        val mid = task.content
        val roomId = jsonFileTask.roomId

        apiService.createMessageWithData(roomId, data)
                .subscribe(
                        { response ->
                            deleteTask(taskId)
                            messageManager.saveMessage(response.message)
                            messageManager.deleteMessage(mid)
                            processNextTask()
                        },
                        { e ->
                            Timber.d("Retry task later")
                            failTaskIfExhausted(taskId)
                            processNextTask()
                        }
                )
    }

    private fun deleteTask(taskId: String) {
        Realm.getDefaultInstance().use { db ->
            db.executeTransaction(DeleteTaskTransaction(taskId))
        }
    }

    private class DeleteTaskTransaction(private val taskId: String) : Realm.Transaction {
        /**
         * Deleting a missing task does nothing, because every step is null-safe.
         */
        override fun execute(realm: Realm?) {
            realm?.where(Task::class.java)?.equalTo("taskId", taskId)?.findFirst()?.deleteFromRealm()
        }
    }

    override fun stop() {
        Timber.d("Task manager - stop handle tasks")
        tasks.removeChangeListener(this)
        realm.close()
    }

    /**
     * Fires for every write to Task rows, including this class's own counter, timestamp and delete
     * writes, so the flag keeps a second send from starting while one is in flight.
     */
    override fun onChange(element: RealmResults<Task>) {
        if (!processing) processNextTask()
    }
}
