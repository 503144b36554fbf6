/*
 * Drives a chat room screen by loading a room from the local Realm database and binding its
 * messages to the view. When the room is missing or has an empty type, it first fetches room users
 * and message users from the server, stores them, and then opens the room. Change listeners on the
 * room and on the message query push updates into the view, and detachView removes them again.
 * Send methods hand messages to the message store and set scrollPending, so the next change to the
 * results scrolls to the last message. Audio clicks toggle or start playback and report progress
 * into the held MessageViewHolder's progress bar. openRoom must run before the other calls,
 * because meId and currentRoom are lateinit.
 */
package com.draralin.ui.chat.room

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.afollestad.materialdialogs.MaterialDialog
import com.draralin.R
import com.draralin.R as ViewIds
import com.draralin.DraralinApplication
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.db.UserRecord
import com.draralin.api.db.message.MessageRecord
import com.draralin.api.db.room.Room
import com.draralin.api.json.RoomUserListResponse
import com.draralin.api.json.content.AudioContent
import com.draralin.api.json.content.AudioContentVisitor
import com.draralin.api.json.content.ContentFactory
import com.draralin.api.json.message.api.AudioMessageContent
import com.draralin.api.json.message.api.ImageMessageContent
import com.draralin.api.json.message.api.MessageType
import com.draralin.api.json.message.api.MessageUserListResponse
import com.draralin.api.json.message.api.TextMessageContent
import com.draralin.api.json.room.api.RoomJson
import com.draralin.api.message.MessageDao
import com.draralin.api.retry.compose
import com.draralin.api.retry.withRetry
import com.draralin.api.room.RoomRepository
import com.draralin.api.user.UserRepository
import com.draralin.jobqueue.job.UpdateHandler
import com.draralin.model.PreferenceStore
import com.draralin.model.player.AudioPlayer
import com.draralin.mvp.BasePresenter
import com.draralin.rx.consumeError as emptyErrorHandle
import com.draralin.rx.consumeObject as emptySubscribeHandle
import com.draralin.ui.createAlertDialog
import com.draralin.ui.compose.compose as withErrorDialog
import com.draralin.ui.chat.room.message.MessageViewHolder
import com.draralin.ui.widgets.RoundedProgressBar
import com.draralin.util.DurationFormatter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.realm.RealmChangeListener
import io.realm.RealmResults
import org.reactivestreams.Subscription
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class RoomPresenter(context: Context) : BasePresenter<RoomView>(context), AudioPlayer.ErrorListener {
  @Inject lateinit var roomManager: RoomRepository
  @Inject lateinit var userManager: UserRepository
  @Inject lateinit var messageManager: MessageDao
  @Inject lateinit var analyticsManager: AnalyticsManager
  @Inject lateinit var sharedPreference: PreferenceStore
  @Inject lateinit var audioPlayer: AudioPlayer
  @Inject lateinit var jobManager: UpdateHandler
  /**
   * Set by openRoom from the stored user id; any method that reads it before openRoom has run
   * throws, since it is lateinit.
   */
  private lateinit var meId: String
  /**
   * Holds either the stored room or, while a server fetch is pending, a new Room();
   * onViewVisibilityChanged tracks only when its id is not empty.
   */
  private lateinit var currentRoom: Room
  /**
   * Holds the modifiedAt of the room last drawn; updateRoomView returns early while the room's
   * modifiedAt still equals it.
   */
  private var lastRoomUpdate: Long? = null
  /**
   * Holds the last clicked message, so a click on a different message can ask the view to redraw
   * the old one.
   */
  private var lastMessage: MessageRecord? = null
  private var messageViewHolder: MessageViewHolder? = null
  private var openSource: String? = null
  /**
   * Set by showImagePreview and read by sendImageMessage, which does nothing while it is null.
   */
  private var imageFile: File? = null
  private var scrollPending: Boolean = false
  /** What this screen listens to, dropped when the view detaches (the main thread's Realm outlives it). */
  private var messageResults: RealmResults<MessageRecord>? = null
  /**
   * Holds the room that got a change listener in initRoom, so detachView can remove that listener.
   */
  private var listenedRoom: Room? = null

  init {
    // Fills every @Inject field before any other method of the presenter can run.
    DraralinApplication.appComponent.inject(this)
  }

  fun openRoom(intent: Intent) {
    // Kept for the Open room event that onViewVisibilityChanged sends.
    openSource = intent.extras.getString("open_source")
    meId = sharedPreference.getUserId()
    val roomId = intent.extras.getString("room_id")
    // A view created again (the presenter is kept across a rotation) has drawn nothing yet.
    lastRoomUpdate = null

    // initRoom returns false when it has started a server fetch; in that case the fetch's callback
    // binds the messages instead of this method.
    if (!initRoom(roomId)) {
      return
    }

    bindMessages(roomId)
    analyticsManager.track("Open room")
  }

  private fun bindMessages(roomId: String) {
    val messageResults = messageManager.queryMessages(
      realm, roomId
    )
    view.setUpMessageList(meId, messageResults)
    this.messageResults = messageResults

    // Each change to the message results scrolls to the bottom, but a smooth scroll to the last
    // message is forced only once after a local send, because each send method sets scrollPending and this
    // listener clears it.
    messageResults.addChangeListener(object : RealmChangeListener<RealmResults<MessageRecord>> {
      override fun onChange(results: RealmResults<MessageRecord>) {
        view.scrollToBottom()
        if (!scrollPending) return
        scrollPending = false
        view.scrollToLastMessage(true)
      }
    })
  }

  private fun initRoom(roomId: String): Boolean {

    Timber.d("Init room:%s", roomId)

    val room = roomManager.findRoom(realm, roomId)
    // A room with an empty type is treated as not yet synced, so the users are fetched from
    // the server instead of using the local copy.
    if (room != null && room.type.isNotEmpty()) {
      currentRoom = room
      listenedRoom = room
      room.addChangeListener(object : RealmChangeListener<Room> {
        override fun onChange(updatedRoom: Room) {
          updateRoomView()
        }
      })
      updateRoomView()
      return true
    } else {
      Timber.d("Init room:%s fail", roomId)
      currentRoom = Room()
    }

    // Both server fetches go through compose with the same arguments.
    val roomUsers = compose(
      roomManager.fetchRoomUsers(listOf<String>(roomId)), 100,
      TimeUnit.MILLISECONDS, 5, 5, 10_000L)

    // zipWith pairs the room-user response with the message-user response, so the combiner runs
    // only once both have arrived; the saves happen on the emitting thread, before observeOn moves
    // to the main thread.
    roomUsers
      .zipWith(
        compose(
          messageManager.fetchMessageUsers(roomId), 100,
          TimeUnit.MILLISECONDS, 5, 5, 10_000L),
        BiFunction<RoomUserListResponse, MessageUserListResponse, Boolean> { roomUserListResponse, messageUserListResponse ->
          // The message users are only stored when the room came back with users
          val roomUserCount = roomManager.saveRoomUserList(roomUserListResponse) != 0
          // Example: saveRoomUserList returns 0, which gives false, so no message users are saved
          // and the not-found dialog is shown.
          if (roomUserCount) {
            messageManager.saveMessageUserList(messageUserListResponse)
          }
          roomUserCount
        })
      .observeOn(AndroidSchedulers.mainThread())
      .onErrorReturnItem(false)
      .doOnNext(Consumer<Boolean> { found ->
        // A room that came back is stored now, so it opens as a stored room does; only a room
        // that did not come back, or a failed fetch, gets the dialog.
        if (found) {
          // Runs initRoom again; it returns true only if the stored room now has a non-empty type,
          // and otherwise it starts another fetch.
          if (initRoom(roomId)) bindMessages(roomId)
          return@Consumer
        }
        Timber.d("Init room fail dialog")
        context.createAlertDialog()
          .content(R.string.ERR_ROOM_NOT_FOUND)
          .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
            view.finish()
          })
          .show()
      })
      .subscribe(Consumer<Any>(::emptySubscribeHandle), Consumer<Throwable>(::emptyErrorHandle))

    // Returning false tells openRoom not to bind messages yet.
    return false
  }

  private fun updateRoomView() {
    val room = currentRoom
    val roomUpdateTime = lastRoomUpdate
    // Example: a room drawn with modifiedAt 5 sets lastRoomUpdate to 5; a later change that still
    // has 5 returns here, while one with 6 redraws.
    if (roomUpdateTime != null && roomUpdateTime == room.modifiedAt) {
      return
    }
    lastRoomUpdate = room.modifiedAt
    // Only one-to-one rooms go on to show a partner, a name and the close-friend state; other
    // rooms stop after the time is recorded.
    if (!room.isOneToOne) return

    // The !! throws if either member is missing from a one-to-one room.
    val meMember = room.findMemberById(meId)!!
    val partnerMember = room.findPartnerMember(meId)!!
    val user = partnerMember.user
    view.setMate(partnerMember)
    view.showName(user.name)

    // The partner having left is checked before the user being an outcast, so the leave hint wins
    // when both hold.
    if (!partnerMember.isMember) {
      view.showEmptyState()
      view.showLeaveHint(user.name)
      view.hideCloseFriendBar()
      return
    }

    if (meMember.isOutcast) {
      view.showEmptyState()
      view.hideCloseFriendBar()
      return
    }

    view.hideRecordingHint()
    updateRoomStatus(room, meMember.user, user)
  }

  private fun updateRoomStatus(room: Room, meUser: UserRecord, partnerUser: UserRecord) {
    // Once a close-friend request has been accepted, the bar and the loading state are hidden and
    // nothing else is shown.
    if (room.closeFriendAcceptedAt != null) {
      view.hideCloseFriendBar()
      view.hideLoading()
      return
    }

    // A null owner shows the invite, the partner as owner shows a request from them, and any other
    // owner shows the pending state.
    val owner = room.owner
    if (owner == null) {
      view.showCloseFriendInvite(partnerUser.name)
    } else if (owner == partnerUser) {
      view.showCloseFriendRequest(partnerUser.name)
    } else {
      view.showCloseFriendPending(partnerUser.name)
    }
  }

  fun sendAudioMessage(audioFile: File, audioLength: Float) {

    val messageContent = AudioMessageContent(MessageType.Audio.name, audioLength)
    messageManager.sendAudioMessage(meId, currentRoom.id, audioFile, messageContent)
    // scrollPending is set after the send so the next change to the message results scrolls to
    // the last message.
    scrollPending = true

    analyticsManager.track("Send message",
      mapOf("type" to "audio", "audio_duration" to audioLength) + currentRoom.toMap())
  }

  fun sendTextMessage(message: String) {

    val messageContent = TextMessageContent(MessageType.Text.name, message)
    messageManager.sendTextMessage(meId, currentRoom.id, messageContent)
    scrollPending = true

    analyticsManager.track("Send message",
      mapOf("type" to "text", "text_len" to message.length) + currentRoom.toMap())
  }

  fun sendImageMessage() {
    // Needs showImagePreview to have run first; compression runs on the io scheduler and the send
    // runs later on the main thread, and a failure is only logged, so no message is sent.
    if (imageFile == null) return

    // Compresses the picked image to a JPEG before sending it
    id.zelory.compressor.Compressor(context)
      .setMaxWidth(512)
      .setQuality(80)
      .setCompressFormat(Bitmap.CompressFormat.JPEG)
      .compressToFileAsFlowable(imageFile!!)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .doOnSubscribe(Consumer<Subscription> { view.hideKeyboard() })
      .subscribe(Consumer<File> { file ->
        scrollPending = true
        val messageContent = ImageMessageContent(MessageType.Image.name)
        messageManager.sendImageMessage(meId, currentRoom.id, file, messageContent)

        analyticsManager.track("Send message",
          mapOf("type" to "image") + currentRoom.toMap())
      }, Consumer<Throwable> { t -> Timber.e(t) })
  }

  fun showImagePreview(file: File) {
    imageFile = file

    val path = Uri
      .Builder()
      .scheme(ContentResolver.SCHEME_FILE)
      .path(file.absolutePath)

    // The file: scheme URI is built from the absolute path, and its string is parsed back into a
    // Uri for the view.
    val safeUri = Uri.parse(path.build().toString())
    view.openImage(safeUri)
  }

  fun handleMessageClick(message: MessageRecord) {
    clearPreviousMessageView(message)
    lastMessage = message
    // getContent can return null, and then nothing plays; audio content reaches
    // processAudioContent through the visitor.
    val content = ContentFactory.getContent(message.type, message.content)

    content?.acceptVisitor(object : AudioContentVisitor {
      override fun processAudioContent(audioContent: AudioContent) {
        // Matching the last path segment means the player already holds this audio, so a click
        // resumes, pauses or replays it without a new progress listener or an analytics event.
        if (audioPlayer.uri?.lastPathSegment == Uri.parse(audioContent.audioUrl).lastPathSegment) {
          when {
            audioPlayer.isPaused -> audioPlayer.resume()
            audioPlayer.isPlaying -> audioPlayer.pause()
            else -> audioPlayer.play(Uri.parse(audioContent.audioUrl), this@RoomPresenter)
          }
        } else {
          // Different audio gets a new progress listener, stops any current playback and logs a
          // play event.
          playAudioContent(audioContent)
          logPlayAudioEvent(message)
        }
      }
    })

  }

  private fun logPlayAudioEvent(message: MessageRecord) {
    analyticsManager.track("Play audio message",
      mapOf("message_id" to message.messageId) + message.room.toMap())
  }

  private fun playAudioContent(audioContent: AudioContent) {
    audioPlayer.setProgressListener(object : AudioPlayer.ProgressListener {
      override fun onProgress(progress: Float) {
        // progress is a fraction of the clip; for example, audioLength 10 at progress 0.25 gives
        // 2.5, which is formatted for the progress text.
        val duration = audioContent.audioLength * progress
        val timeDuration = DurationFormatter.format(duration)
        // Updates only while a view holder is set; after clearMessageViewHolder, progress is
        // dropped.
        messageViewHolder?.itemView?.findViewById<RoundedProgressBar>(ViewIds.id.roundedProgressBar)?.let {
          it.setProgressText(timeDuration)
          it.setProgress(progress)
          when {
            audioPlayer.isPlaying -> it.showPauseIcon()
            else -> it.showPlayIcon()
          }
        }
      }

      override fun onCompletion() {
        view.releasePlayingMessage()
      }

    })

    // Any current playback is stopped before the new URI starts.
    if (audioPlayer.isPlaying) {
      audioPlayer.stop()
    }

    audioPlayer.play(Uri.parse(audioContent.audioUrl), this)
  }

  private fun clearPreviousMessageView(message: MessageRecord) {
    lastMessage?.let {
      // Clicking the same message again does not redraw it.
      if (it != message) {
        view.updateMessage(it)
      }
    }
  }

  fun setMessageViewHolder(messageViewHolder: MessageViewHolder) {
    this.messageViewHolder = messageViewHolder
  }

  fun clearMessageViewHolder() {
    this.messageViewHolder = null
  }

  fun requestToCloseFriend() {
    val room = currentRoom
    // withErrorDialog shows failures to the user, and on success the returned room JSON is saved
    // locally before the request is tracked.
    roomManager.sendCloseFriendRequest(room.id).withRetry()
      .withErrorDialog(context)
      .subscribe(Consumer<RoomJson> { json ->
        roomManager.saveRoom(json)
        analyticsManager.track("Close friend request", room.toMap())
      }, Consumer<Throwable>(::emptyErrorHandle))
  }

  fun deleteMessage(messageRecord: MessageRecord) {
    messageManager.deleteMessage(messageRecord.messageId)
  }

  fun retryMessage(messageRecord: MessageRecord) {
    messageManager.retryMessage(messageRecord.messageId)
  }

  fun enqueueMessageJob(messageRecord: MessageRecord) {
    jobManager.updateReadMessageTime(currentRoom.id, messageRecord.messageId, messageRecord.createdAt)
  }

  fun updateRoomPreference(muted: Boolean?, theme: String?) {
    roomManager.leaveRoom(currentRoom.id, muted, theme)
  }

  override fun onViewVisibilityChanged(visible: Boolean) {

    // Any playback is released on every visibility change, whether the view is shown or hidden.
    audioPlayer.release()

    if (visible && currentRoom.id.isNotEmpty()) {
      analyticsManager.track("Open room", mapOf("open_source" to openSource!!) + currentRoom.toMap())
    }

    super.onViewVisibilityChanged(visible)
  }

  override fun detachView(retainInstance: Boolean) {
    super.detachView(retainInstance)
    // Removes the listeners added by initRoom and bindMessages so they no longer call a detached
    // view; the next openRoom adds them again.
    messageResults?.removeAllChangeListeners()
    listenedRoom?.removeAllChangeListeners()
  }

  override fun onError(error: AudioPlayer.ErrorType) {
    // The view's playing state is cleared and the player released first; network errors then get
    // their own message, and all others get the generic error.
    view.releasePlayingMessage()
    audioPlayer.release()

    when (error) {
      AudioPlayer.ErrorType.NETWORK_ERROR ->
        view.showError(context.getString(R.string.network_not_available))
      else -> view.showGenericError()
    }
  }

}
