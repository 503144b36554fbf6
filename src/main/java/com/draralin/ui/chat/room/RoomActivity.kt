/*
 * Runs a chat room screen as the view half of RoomPresenter. User actions such as sending text,
 * images or audio, tapping messages, asking for a close friend or leaving the room are passed to
 * the presenter. The presenter answers through RoomView methods that set the mate, the title, the
 * message list, the hints and the close-friend bar. Chat bar tabs choose one of three input
 * containers, and showInputContainer keeps only that one visible. A picked or captured image comes
 * back in onActivityResult, goes to the presenter and returns through openImage as a preview.
 * Views are found through findCachedView and kept in a per-activity map.
 */
package com.draralin.ui.chat.room

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.jakewharton.rxbinding2.view.RxView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.draralin.R
import com.draralin.api.db.message.MessageRecord
import com.draralin.api.db.room.Member
import com.draralin.mvp.BaseMvpActivity
import com.draralin.ui.ImageViewerActivity
import com.draralin.ui.audio.AudioRecorderFragment
import com.draralin.ui.chat.room.message.MessageAdapter
import com.draralin.ui.createConfirmDialog
import com.draralin.ui.getColorCompat
import com.draralin.ui.showDialogSafely
import com.draralin.ui.user.profile.UserProfileActivity
import com.draralin.ui.widgets.ChatBarView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.RealmResults
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit

class RoomActivity : BaseMvpActivity<RoomView, RoomPresenter>(), RoomView {
    private val maxImageSize = 800 // Width and height the image preview is resized to.

    /**
     * True only between onStart and onStop; isNearBottom requires it, so new messages do not
     * auto-scroll while the screen is not started.
     */
    private var started = false

    /**
     * Built in onCreate; each CAMERA tab tap subscribes again, and RxPermissions asks for the
     * permissions on subscription, emitting true only when all of them are granted.
     */
    private lateinit var cameraGrant: Observable<Boolean>

    /**
     * Same as cameraGrant but with the storage permissions needed before the PHOTO tab opens a
     * picker.
     */
    private lateinit var albumGrant: Observable<Boolean>

    /**
     * The text, recorder and image input areas, which are shown one at a time.
     */
    private lateinit var inputContainers: Set<View>

    /**
     * Set only by setMate; choosing check_user_profile before the presenter calls setMate throws
     * UninitializedPropertyAccessException, since the property is lateinit.
     */
    private lateinit var mateId: String

    /**
     * Holds EasyImage.canDeviceHandleGallery; the PHOTO tab uses it to choose between the gallery
     * and the document chooser.
     */
    private var cameraAvailable = false

    /**
     * Maps layout ids to views already found, so repeated findCachedView calls skip findViewById.
     */
    private val viewCache = HashMap<Int, View?>()

    fun newPresenter(): RoomPresenter = RoomPresenter(this)

    override fun getLayoutId(): Int = R.layout.activity_room

    override fun createPresenter(): RoomPresenter = newPresenter()

    /**
     * The input set and the tab listener are in place before presenter.openRoom runs, so presenter
     * callbacks that switch containers have something to work on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // showInputContainer reads this set, so it must be filled before any tab switch or
        // presenter callback runs.
        inputContainers = setOf(findCachedView(R.id.textContainer) as LinearLayout,
                findCachedView(R.id.recorderContainer) as FrameLayout,
                findCachedView(R.id.imageContainer) as FrameLayout)
        cameraAvailable = EasyImage.canDeviceHandleGallery(this)

        setUpToolbar()

        (findCachedView(R.id.chatBarView) as ChatBarView).setTabListener { tab -> switchMsgControl(tab) }

        // Passes the launching intent to the presenter; Launcher.createIntent below puts the
        // room_id and open_source extras into such intents.
        presenter.openRoom(intent)

        setUpButtonListeners()

        setUpToolbar()

        // The spread turns the array into the vararg list that request expects.
        cameraGrant = RxPermissions(this).request(*arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        albumGrant = RxPermissions(this).request(*arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    override fun onStart() {
        super.onStart()
        started = true
    }

    override fun onStop() {
        super.onStop()
        started = false
    }

    override fun setMate(mate: Member) {
        mateId = mate.user.id
    }

    /**
     * Each button stream passes only the first click in any 500 ms window, so a double tap does
     * not send twice; an error is logged and ends that button's subscription.
     */
    private fun setUpButtonListeners() {
        RxView.clicks(findCachedView(R.id.sendText) as ImageView)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Blank text, whether empty or whitespace only, is not sent and is left in the
                    // field; the field is cleared only after a send.
                    val message = (findCachedView(R.id.textField) as EditText).text.toString()
                    if (!message.isBlank()) {
                        (presenter as RoomPresenter).sendTextMessage(message)
                        (findCachedView(R.id.textField) as EditText).setText("")
                    }
                }, { Timber.e(it) })

        // Sends the image the presenter already holds from showImagePreview; this button has no
        // image argument.
        RxView.clicks(findCachedView(R.id.imageSendButton) as SimpleDraweeView)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    (presenter as RoomPresenter).sendImageMessage()
                }, { Timber.e(it) })

        // Cancels an image by clicking the chat bar's text view, which returns to the text input,
        // then clears the preview with Uri.EMPTY.
        RxView.clicks(findCachedView(R.id.cancelImageButton) as SimpleDraweeView)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    ((findCachedView(R.id.chatBarView) as ChatBarView).findViewById<View>(R.id.text) as ImageView).callOnClick()
                    (findCachedView(R.id.imagePreview) as SimpleDraweeView).setImageURI(Uri.EMPTY)
                }, { Timber.e(it) })

        RxView.clicks(findCachedView(R.id.closeFriendAdd) as Button)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    (presenter as RoomPresenter).requestToCloseFriend()
                }, {
                    Timber.e(it)
                })
    }

    /**
     * stackFromEnd makes the list fill from the bottom up, like a chat. The adapter receives
     * callbacks in this order: message click, open image, delete, retry, set holder, clear holder,
     * enqueue job and open profile by user id.
     */
    override fun setUpMessageList(meId: String, messages: RealmResults<MessageRecord>) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.stackFromEnd = true
        (findCachedView(R.id.messageList) as RecyclerView).layoutManager = layoutManager
        (findCachedView(R.id.messageList) as RecyclerView).adapter = MessageAdapter(meId, messages,
                { message -> (presenter as RoomPresenter).handleMessageClick(message) },
                { uri ->
                    val i = Intent(this, ImageViewerActivity::class.java)
                    // The tapped image's uri goes to ImageViewerActivity as the intent data.
                    i.data = uri
                    startActivity(i)
                },
                { message -> (presenter as RoomPresenter).deleteMessage(message) },
                { message -> (presenter as RoomPresenter).retryMessage(message) },
                { (presenter as RoomPresenter).setMessageViewHolder(it) },
                { (presenter as RoomPresenter).clearMessageViewHolder() },
                { (presenter as RoomPresenter).enqueueMessageJob(it) },
                { id: String -> startActivity(UserProfileActivity.newIntent(this, id)) })
    }

    override fun showName(title: String) {
        setTitle(title)
    }

    /**
     * TEXT and MIC change the visible container. CAMERA and PHOTO leave the containers as they are
     * and only launch a picker once permission is granted; the result comes back in
     * onActivityResult.
     */
    private fun switchMsgControl(tab: ChatBarView.Tab) {
        when (tab) {
            ChatBarView.Tab.TEXT -> showInputContainer(findCachedView(R.id.textContainer) as LinearLayout)
            ChatBarView.Tab.MIC -> {
                showInputContainer(findCachedView(R.id.recorderContainer) as FrameLayout)
                // The tag makes this a single recorder; switching back to MIC reuses the existing
                // fragment, and its listener is attached each time, so a recorder restored after
                // the activity is recreated sends to this activity.
                val fragment = supportFragmentManager.findFragmentByTag(AudioRecorderFragment::class.java.name) as AudioRecorderFragment?
                (fragment ?: AudioRecorderFragment.create()).let { recorder ->
                    recorder.setRecorderStatusListener(object : AudioRecorderFragment.RecorderStatusListener {
                        // Only a finished recording is sent, and the presenter receives just the
                        // file and its duration.
                        override fun onRecordingFinished(audio: File, duration: Float, meetsMinDuration: Boolean?, fileSize: Float?) {
                            (presenter as RoomPresenter).sendAudioMessage(audio, duration)
                        }

                        override fun onCancelled() {

                        }

                        override fun onSendRequested() {

                        }
                    })
                    // Only a newly created recorder is added, under the class-name tag that the
                    // lookup above searches for; commitAllowingStateLoss lets the commit run even
                    // after the state has been saved.
                    if (fragment == null) supportFragmentManager.beginTransaction()
                            .replace(R.id.recorderContainer, recorder, AudioRecorderFragment::class.java.name)
                            .commitAllowingStateLoss()
                }
            }
            ChatBarView.Tab.CAMERA -> {
                cameraGrant.subscribe({ isGranted ->
                    if (isGranted) {
                        // Request code 0; onActivityResult does not check it and gives every OK
                        // result to EasyImage.
                        EasyImage.openCamera(this, 0)
                    }
                }, { Timber.e(it) })
            }
            ChatBarView.Tab.PHOTO -> {
                albumGrant.subscribe({ isGranted ->
                    if (isGranted) {
                        if (cameraAvailable) EasyImage.openGallery(this, 0)
                        else EasyImage.openChooserWithDocuments(this, getString(R.string.add_photo), 0)
                    }
                }, { Timber.e(it) })
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_room, menu)
        return true
    }

    private fun setUpToolbar() {
        setSupportActionBar(findCachedView(R.id.toolbar) as Toolbar)

        // Show the Up button in the action bar.
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The handled items do not return early, so super's result is returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.check_user_profile -> {
                startActivity(UserProfileActivity.newIntent(this, mateId))
            }
            R.id.leave_room -> {
                // These locals are captured by the dialog callbacks: the checkbox and input
                // listeners write them, and the positive button reads them at confirm time.
                var isReportAbuse = false
                var reportComment: CharSequence? = null
                // Null until the dialog is built, which is why ReportCheckListener takes a lambda
                // and reads the box only when the checkbox changes.
                var commentBox: EditText? = null
                val dialog = createConfirmDialog(
                        messageRes = R.string.leave_room_confirm_text)
                        .onPositive { _, _ ->
                            presenter.updateRoomPreference(isReportAbuse, reportComment?.toString())
                            finish()
                        }
                        .alwaysCallInputCallback()
                        .input(R.string.report_abuse_text_placeholder, 0, true, ReportTextListener { reportComment = it })
                        .checkBoxPromptRes(R.string.report_abuse, false, ReportCheckListener({ commentBox }, { isReportAbuse = it }))
                        .show()
                // Hidden at first; the comment box appears only after the report checkbox is
                // checked.
                commentBox = dialog.inputEditText
                commentBox?.visibility = View.INVISIBLE

                dialog.showDialogSafely()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Refreshes the whole adapter, then scrolls only if the user was already at the newest
     * messages, so someone reading older messages is not pulled down.
     */
    override fun scrollToBottom() {
        (findCachedView(R.id.messageList) as RecyclerView).adapter!!.notifyDataSetChanged()
        if (isNearBottom()) {
            scrollToLastMessage(true)
        }
    }

    // True when the item before the newest one is the last visible one and the activity is started.
    private fun isNearBottom(): Boolean {
        val layoutManager = (findCachedView(R.id.messageList) as RecyclerView).layoutManager as LinearLayoutManager
        // Example: 10 items with last visible position 8 gives 8 == 10 - 2, which is true; with
        // last visible position 5 it is false.
        return layoutManager.findLastVisibleItemPosition() == (findCachedView(R.id.messageList) as RecyclerView).adapter!!.itemCount - 2 && started
    }

    /**
     * Scrolls to position itemCount - 1, the newest message; smooth animates the scroll, otherwise
     * it jumps.
     */
    override fun scrollToLastMessage(smooth: Boolean) {
        val adapterCount = (findCachedView(R.id.messageList) as RecyclerView).adapter!!.itemCount
        if (smooth) (findCachedView(R.id.messageList) as RecyclerView).smoothScrollToPosition(adapterCount - 1)
        else (findCachedView(R.id.messageList) as RecyclerView).scrollToPosition(adapterCount - 1)
    }

    /**
     * Any result other than RESULT_OK, such as a cancelled camera, switches back to the text tab;
     * OK results are decoded by EasyImage.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (resultCode != Activity.RESULT_OK) {
            showInputContainerForCamera()
        } else {
            EasyImage.handleActivityResult(requestCode, resultCode, intent, this, object : DefaultCallback() {
                override fun onImagesPicked(imageFiles: MutableList<File>, source: EasyImage.ImageSource, type: Int) {
                    // Only the first file is used, even when several are returned.
                    val imageFile = imageFiles[0]
                    (presenter as RoomPresenter).showImagePreview(imageFile)
                }

                // A failed pick is logged with its source and type, and the user sees a toast; the
                // input containers stay as they are.
                override fun onImagePickerError(e: Exception, source: EasyImage.ImageSource, type: Int) {
                    Timber.e(e, "Image picker error - source:%s - type:%d", source, type)
                    Toast.makeText(this@RoomActivity, R.string.load_image_error, Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    /**
     * Sets the three containers directly rather than through showInputContainer. Fresco rotates
     * the image by its orientation and resizes it to fit maxImageSize on each side before the
     * preview shows it.
     */
    override fun openImage(image: Uri) {
        (findCachedView(R.id.recorderContainer) as FrameLayout).visibility = View.GONE
        (findCachedView(R.id.textContainer) as LinearLayout).visibility = View.GONE
        (findCachedView(R.id.imageContainer) as FrameLayout).visibility = View.VISIBLE
        val imageRequest = ImageRequestBuilder
                .newBuilderWithSource(image)
                .setAutoRotateEnabled(true)
                .setResizeOptions(ResizeOptions(maxImageSize, maxImageSize))
                .build()

        // Passing the old controller lets Fresco reuse the preview's existing controller for the
        // new request.
        val controller = Fresco.newDraweeControllerBuilder()
                .setOldController((findCachedView(R.id.imagePreview) as SimpleDraweeView).controller)
                .setImageRequest(imageRequest)
                .build()
        (findCachedView(R.id.imagePreview) as SimpleDraweeView).controller = controller
    }

    /**
     * Clicks the chat bar's text view to bring back the text input, the same way the cancel-image
     * button does.
     */
    fun showInputContainerForCamera() {
        ((findCachedView(R.id.chatBarView) as ChatBarView).findViewById<View>(R.id.text) as ImageView).callOnClick()
    }

    override fun updateMessage(message: MessageRecord) {
        ((findCachedView(R.id.messageList) as RecyclerView).adapter as MessageAdapter).notifyMessageChanged(message)
    }

    override fun releasePlayingMessage() {
        (findCachedView(R.id.messageList) as RecyclerView).adapter.let { (it as MessageAdapter).releasePlayingHolder() }
    }

    /**
     * Unlike showGuestHint, this also sets a dark red background on the hint bar.
     */
    override fun showLeaveHint(mateName: String) {
        (findCachedView(R.id.guestHintContainer) as LinearLayout).setBackgroundColor(getColorCompat(R.color.DarkRed, this))
        (findCachedView(R.id.guestHintContainer) as LinearLayout).visibility = View.VISIBLE
        (findCachedView(R.id.guestHintText) as TextView).text = getString(R.string.mate_leave_hint, mateName)
    }

    fun showGuestHint(mateName: String) {
        (findCachedView(R.id.guestHintContainer) as LinearLayout).visibility = View.VISIBLE
        (findCachedView(R.id.guestHintText) as TextView).text = getString(R.string.room_guest_hint, mateName)
    }

    fun hideGuestHint() {
        (findCachedView(R.id.guestHintContainer) as LinearLayout).visibility = View.GONE
    }

    /**
     * Hides the chat bar, and the null argument hides all three input containers.
     */
    override fun showEmptyState() {
        (findCachedView(R.id.chatBarView) as ChatBarView).visibility = View.GONE
        showInputContainer(null)
    }

    /**
     * Hides the chat bar but keeps the recorder container visible, then clicks the bar's mic view.
     */
    fun showRecordingHint() {
        (findCachedView(R.id.chatBarView) as ChatBarView).visibility = View.GONE
        showInputContainer(findCachedView(R.id.recorderContainer) as FrameLayout)
        ((findCachedView(R.id.chatBarView) as ChatBarView).findViewById<View>(R.id.mic) as ImageView).callOnClick()
    }

    /**
     * Same steps as showRecordingHint, except that the chat bar is shown again.
     */
    override fun hideRecordingHint() {
        (findCachedView(R.id.chatBarView) as ChatBarView).visibility = View.VISIBLE
        showInputContainer(findCachedView(R.id.recorderContainer) as FrameLayout)
        ((findCachedView(R.id.chatBarView) as ChatBarView).findViewById<View>(R.id.mic) as ImageView).callOnClick()
    }

    /**
     * Hides the whole close-friend bar, whatever state it was showing.
     */
    override fun hideCloseFriendBar() {
        (findCachedView(R.id.closeFriendContainer) as LinearLayout).visibility = View.GONE
    }

    /**
     * Invite state: blue background, with the tick and the add button visible so the user can send
     * a request.
     */
    override fun showCloseFriendInvite(mateName: String) {
        (findCachedView(R.id.closeFriendContainer) as LinearLayout).visibility = View.VISIBLE
        (findCachedView(R.id.closeFriendContainer) as LinearLayout).setBackgroundResource(R.color.colorDarkBlue)
        (findCachedView(R.id.inviteCloseFriendTick) as ImageView).visibility = View.VISIBLE
        (findCachedView(R.id.closeFriendAdd) as Button).visibility = View.VISIBLE
        (findCachedView(R.id.friendInviteDesc) as TextView).text = getString(R.string.tip_to_request_close_friend, mateName)
        (findCachedView(R.id.friendInviteDesc) as TextView).setTextColor(getColorCompat(android.R.color.white, this))
    }

    /**
     * Pending state: grey background, no tick and no button, so nothing can be tapped while the
     * request waits.
     */
    override fun showCloseFriendPending(mateName: String) {
        (findCachedView(R.id.closeFriendContainer) as LinearLayout).visibility = View.VISIBLE
        (findCachedView(R.id.closeFriendContainer) as LinearLayout).setBackgroundResource(R.color.colorDisabledText)
        (findCachedView(R.id.inviteCloseFriendTick) as ImageView).visibility = View.GONE
        (findCachedView(R.id.closeFriendAdd) as Button).visibility = View.GONE
        (findCachedView(R.id.friendInviteDesc) as TextView).setText(R.string.tip_to_wait_close_friend_accept)
        (findCachedView(R.id.friendInviteDesc) as TextView).setTextColor(getColorCompat(R.color.colorDarkBlue, this))
    }

    /**
     * Request state: the same layout as the invite state, but the button text changes to accept
     * the mate's request.
     */
    override fun showCloseFriendRequest(mateName: String) {
        (findCachedView(R.id.closeFriendContainer) as LinearLayout).visibility = View.VISIBLE
        (findCachedView(R.id.closeFriendContainer) as LinearLayout).setBackgroundResource(R.color.colorDarkBlue)
        (findCachedView(R.id.inviteCloseFriendTick) as ImageView).visibility = View.VISIBLE
        (findCachedView(R.id.closeFriendAdd) as Button).visibility = View.VISIBLE
        (findCachedView(R.id.closeFriendAdd) as Button).setText(R.string.action_to_accept_close_friend_request)
        (findCachedView(R.id.friendInviteDesc) as TextView).text = getString(R.string.tip_to_accept_close_friend_request, mateName)
        (findCachedView(R.id.friendInviteDesc) as TextView).setTextColor(getColorCompat(android.R.color.white, this))
    }

    /**
     * Shows one container and hides every other member of inputContainers. Passing null shows
     * nothing and hides all three.
     */
    private fun showInputContainer(container: View?) {
        container?.visibility = View.VISIBLE

        inputContainers
                .filter { it != container }
                .forEach { it.visibility = View.GONE }
    }

    /**
     * A null result from findViewById is stored too, but the null check looks the view up again on
     * the next call.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            viewCache[id] = view
        }
        return view
    }

    /**
     * Builds the intent that opens a room, carrying room_id and open_source as string extras in
     * one bundle.
     */
    companion object Launcher {
        fun createIntent(context: Context, roomId: String, openSource: String): Intent {
            val intent = Intent(context, RoomActivity::class.java)
            val b = Bundle()
            b.putString("room_id", roomId)
            b.putString("open_source", openSource)
            intent.putExtras(b)
            return intent
        }
    }
}
