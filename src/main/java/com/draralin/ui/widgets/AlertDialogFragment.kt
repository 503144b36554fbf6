/*
 * Shows a full-screen, non-cancelable dialog that sets the current user's avatar beside a room
 * partner's and words its title and action button by an alert type. Callers build it through
 * newInstance, which stores the type and room id in the arguments that onViewCreated reads back.
 * onViewCreated opens a Realm, finds the room through the injected repository and the user id in
 * the preference store, fills the views, wires the buttons and then closes the Realm. The send
 * button opens RoomActivity for the room with the button tag that the matched alert type set.
 */
package com.draralin.ui.widgets

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.draralin.R
import com.draralin.DraralinApplication
import com.draralin.api.db.room.Room
import com.draralin.api.room.RoomRepository
import com.draralin.model.PreferenceStore
import com.draralin.ui.getColorCompat
import com.draralin.ui.chat.room.RoomActivity
import io.realm.Realm
import javax.inject.Inject

class AlertDialogFragment : DialogFragment() {
    // Identifies which dialog button opened the room; passed on to RoomActivity
    private var buttonTag: String? = null

    @Inject
    lateinit var roomManager: RoomRepository

    @Inject
    lateinit var sharedPreference: PreferenceStore

    companion object {
        /**
         * The keys written here must match the ones onViewCreated reads, and keeping them in
         * arguments lets them survive fragment recreation.
         */
        fun newInstance(type: String, roomId: String): AlertDialogFragment {
            val bundle = Bundle()
            bundle.putString("alert_type", type)
            bundle.putString("room_id", roomId)
            return AlertDialogFragment().also { it.arguments = bundle }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Injection has to run here, before onViewCreated reads roomManager and sharedPreference,
        // or those lateinit fields throw on first use.
        DraralinApplication.appComponent.inject(this)
    }

    override fun onStart() {
        super.onStart()

        // This runs in onStart because the dialog's window exists by then; MATCH_PARENT in both
        // directions makes the dialog fill the screen over the match background colour.
        dialog.window.apply {
            val backgroundColor = getColorCompat(R.color.matchDialogBackground, context)

            setBackgroundDrawable(ColorDrawable(backgroundColor))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // requestFeature only works before the window gets content, so it is called while the
            // dialog is being created and before the view is attached.
            window.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Back presses and outside touches cannot close the dialog, so only the button listeners
        // below can dismiss it.
        isCancelable = false

        return inflater.inflate(R.layout.fragment_match_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val alertType = arguments!!.getString("alert_type")
        val roomId = arguments!!.getString("room_id")

        val realm = Realm.getDefaultInstance()
        val room: Room? = roomManager.findRoom(realm, roomId)
        val userId = sharedPreference.getString("user_id")

        // When the room is not found, the layout keeps its default texts and no click listener is
        // attached.
        if (room != null) {
            room.findMemberById(userId)
                ?.let {
                    view.findViewById<SimpleDraweeView>(R.id.meAvatar)
                        .setImageURI(it.user.avatarUri)
                }

            // If there is no partner member, the title and texts keep their layout defaults and
            // buttonTag stays null.
            room.findPartnerMember(userId)
                ?.user
                ?.let { partner ->
                    view.findViewById<SimpleDraweeView>(R.id.matchedAvatar)
                        .setImageURI(partner.avatarUri)

                    // Any alert type other than these three leaves the default texts and both
                    // buttons visible, with buttonTag still null.
                    when (alertType) {
                        "alert_accept_single" -> {
                            buttonTag = "MatchAcceptDialogButton"
                            view.findViewById<Button>(R.id.ignore).setVisibility(View.GONE)

                            view.findViewById<TextView>(R.id.names)
                                .setText(getString(R.string.you_and, partner.name))

                            view.findViewById<TextView>(R.id.title)
                                .setText(String.format(getString(R.string.dialog_accept_single_title), partner.name))
                        }
                        "alert_close_friend_request" -> {
                            buttonTag = "CloseFriendRequestDialogButton"
                            view.findViewById<Button>(R.id.ignore).setVisibility(View.GONE)
                            // INVISIBLE keeps these texts' space in the layout, while the ignore
                            // button is removed with GONE.
                            view.findViewById<TextView>(R.id.names).setVisibility(View.INVISIBLE)
                            view.findViewById<TextView>(R.id.likeEachOtherText).setVisibility(View.INVISIBLE)

                            view.findViewById<TextView>(R.id.title)
                                .setText(String.format(getString(R.string.dialog_close_friend_request_title), partner.name))

                            view.findViewById<Button>(R.id.sendAMessage)
                                .setText(R.string.dialog_close_friend_request_action)
                        }
                        "alert_close_friend_accept" -> {
                            buttonTag = "CloseFriendAcceptDialogButton"
                            view.findViewById<Button>(R.id.ignore).setVisibility(View.GONE)
                            view.findViewById<TextView>(R.id.names).setVisibility(View.INVISIBLE)
                            view.findViewById<TextView>(R.id.likeEachOtherText).setVisibility(View.INVISIBLE)

                            view.findViewById<TextView>(R.id.title)
                                .setText(String.format(getString(R.string.dialog_close_friend_accept_title), partner.name))

                            view.findViewById<Button>(R.id.sendAMessage)
                                .setText(R.string.dialog_close_friend_accept_action)
                        }
                    }
                }

            view.findViewById<Button>(R.id.sendAMessage)
                .setOnClickListener {
                    // For example, "alert_close_friend_accept" with a found partner passes
                    // "CloseFriendAcceptDialogButton", and a null buttonTag falls back to
                    // "AlertDialogButton".
                    context!!.startActivity(RoomActivity.createIntent(context!!, roomId, buttonTag ?: "AlertDialogButton"))

                    dismiss()
                }

            // The ignore button only closes the dialog and never opens the room.
            view.findViewById<Button>(R.id.ignore).setOnClickListener { dismiss() }
        }
        // Everything read from the room is bound by now; the listeners keep only roomId and buttonTag.
        realm.close()
    }

    /**
     * Only the superclass runs here, because the Realm was already closed at the end of
     * onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
