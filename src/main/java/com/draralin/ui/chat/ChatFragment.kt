/*
 * Shows the user's chat rooms as two lists: a horizontal list of all rooms and a vertical list of
 * joined rooms, both inside one ScrollableLayout. The fragment creates a ChatPresenter, asks it to
 * load rooms once the activity exists, and the presenter calls back setUpNewList and
 * setUpChatmateList with live Realm results. Later data changes arrive through refreshNewList and
 * refreshChatmateList, so the setUp calls must come first. Scrolling fades the horizontal list,
 * pins the chatmate toolbar and collapses or restores the new-chat toolbar.
 */
package com.draralin.ui.chat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import com.draralin.R
import com.draralin.api.db.room.Room
import com.draralin.mvp.BaseMvpFragment
import com.draralin.ui.chat.room.RoomActivity
import io.realm.RealmResults
import ru.noties.scrollable.ScrollableLayout

class ChatFragment : BaseMvpFragment<ChatView, ChatPresenter>(), ChatView {

    companion object {
        fun newInstance() = ChatFragment()
    }

    /**
     * Throws if the fragment has no context when the presenter is created.
     */
    override fun createPresenter(): ChatPresenter = ChatPresenter(context!!)

    override fun getLayoutId(): Int = R.layout.fragment_chat

    /**
     * The view exists by now, so the presenter's setUp callbacks can rely on requireView().
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (presenter as ChatPresenter).loadRooms()
        setupScrollableLayout()
    }

    /**
     * Runs on every resume; the presenter returns early unless its rating manager allows a prompt.
     */
    override fun onResume() {
        super.onResume()
        (presenter as ChatPresenter).suggestRating()
    }

    override fun setUpChatmateList(rooms: RealmResults<Room>, meId: String) {
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.chatmateList).apply {
            this.layoutManager = layoutManager
            // The two list setups differ only in orientation, adapter type and the string passed
            // to RoomActivity.createIntent ("ChatList" here, "WaitList" for the new list).
            this.adapter = ChatmateAdapter(rooms, meId).apply {
                onItemClickListener = { room ->
                    startActivity(RoomActivity.createIntent(this@ChatFragment.context!!, room.id, "ChatList"))
                }
            }
        }
    }

    override fun setUpNewList(rooms: RealmResults<Room>, meId: String) {
        val layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }
        requireView().findViewById<RecyclerView>(R.id.newList).apply {
            this.layoutManager = layoutManager
            this.adapter = NewListAdapter(rooms, meId).apply {
                onItemClickListener = { room ->
                    startActivity(RoomActivity.createIntent(this@ChatFragment.context!!, room.id, "WaitList"))
                }
            }
        }
    }

    private fun setupScrollableLayout() {
        requireView().findViewById<ScrollableLayout>(R.id.scrollable_layout).apply {
            // The layout asks whether the chatmate list can still scroll in the given direction,
            // so vertical scrolling passes to the list when it can.
            setCanScrollVerticallyDelegate({ direction: Int ->
                requireView().findViewById<RecyclerView>(R.id.chatmateList).canScrollVertically(direction)
            })

            setDraggableView(requireView().findViewById(R.id.chatmateToolbar))
            // Progress is currentY over minY; with minY 300 and currentY 150 it is 0.5, so the new
            // list's alpha becomes 0.5.
            addOnScrollChangedListener { currentY, maxY, minY ->
                val progress = currentY.toFloat() / minY

                requireView().findViewById<RecyclerView>(R.id.newList).apply {
                    alpha = 1 - progress
                }

                // The toolbar moves only past minY: currentY 350 with minY 300 gives a translation
                // of 50.
                val translationY = if (currentY < minY) 0.toFloat()
                else (currentY - minY).toFloat()

                requireView().findViewById<TextView>(R.id.chatmateToolbar).apply {
                    setTranslationY(translationY)
                }

                // The hide and restore animations start only when progress is exactly 1 or 0, and
                // the end listeners switch visibility to GONE or VISIBLE.
                if (progress == 1f) {
                    requireView().findViewById<TextView>(R.id.newChatToolbar).animate().setInterpolator(AccelerateDecelerateInterpolator()).scaleY(0f).alpha(0f).setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            requireView().findViewById<TextView>(R.id.newChatToolbar).visibility = View.GONE
                        }
                    })
                } else if (progress == 0f) {
                    requireView().findViewById<TextView>(R.id.newChatToolbar).animate().setInterpolator(AccelerateDecelerateInterpolator()).scaleX(1f).scaleY(1f).alpha(1f).setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            requireView().findViewById<TextView>(R.id.newChatToolbar).visibility = View.VISIBLE
                        }
                    })
                }
            }

            // Velocity left over from a fling on the layout is passed on as a smooth scroll
            // distance for the chatmate list.
            setOnFlingOverListener { velocityY: Int, _ ->
                requireView().findViewById<RecyclerView>(R.id.chatmateList).smoothScrollBy(0, velocityY)
            }
        }
    }

    /**
     * Needs setUpChatmateList to have set the adapter first, otherwise the !! throws; the same
     * holds for refreshNewList.
     */
    override fun refreshChatmateList() {
        requireView().findViewById<RecyclerView>(R.id.chatmateList).adapter!!.notifyDataSetChanged()
    }

    override fun refreshNewList() {
        requireView().findViewById<RecyclerView>(R.id.newList).adapter!!.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
