/*
 * Shows a three-tab bar where each container acts as a button. Every tap goes through onClick,
 * which resets all tabs to the unselected icon with a hidden label, then highlights the tapped tab
 * and reports it as a Tab to the listener. setCurrentTab reuses that same path, and the remembered
 * selection makes repeat selection of a tab a no-op. Two unread badges are toggled independently
 * of selection.
 */
package com.draralin.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.draralin.R
import kotlinx.android.synthetic.main.widget_main_tab_bar.view.*

class MainTabBar : FrameLayout, View.OnClickListener {

    // Container of the current tab, compared in onClick so that tapping the already selected tab
    // neither redraws nor notifies.
    private var selectedView: View? = null

    private var tabClickListener: ((tab: Tab) -> Unit)? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // Runs in every constructor after the superclass call, so the layout is inflated however the
    // view is created.
    init {
        setupViews()
    }

    private fun setupViews() {
        LayoutInflater.from(context).inflate(R.layout.widget_main_tab_bar, this, true)

        exploreContainer.setOnClickListener(this)
        matchContainer.setOnClickListener(this)
        chatContainer.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v == selectedView) {
            return
        }
        selectedView = v

        // Clearing all three tabs first means only the branch below decides which tab looks
        // selected.
        exploreImage.setImageResource(R.drawable.ic_tab_explore_unselected)
        matchImage.setImageResource(R.drawable.ic_tab_match_unselected)
        chatImage.setImageResource(R.drawable.ic_tab_chat_unselected)
        exploreText.visibility = View.GONE
        matchText.visibility = View.GONE
        chatText.visibility = View.GONE

        when (v) {
            exploreContainer -> {
                exploreImage.setImageResource(R.drawable.ic_tab_explore_selected)
                exploreText.visibility = View.VISIBLE
                tabClickListener?.invoke(Tab.EXPLORE)
            }
            matchContainer -> {
                matchImage.setImageResource(R.drawable.ic_tab_match_selected)
                matchText.visibility = View.VISIBLE
                tabClickListener?.invoke(Tab.MATCH)
            }
            chatContainer -> {
                chatImage.setImageResource(R.drawable.ic_tab_chat_selected)
                chatText.visibility = View.VISIBLE
                tabClickListener?.invoke(Tab.CHAT)
            }
        }
    }

    fun setOnTabClickListener(listener: (tab: Tab) -> Unit) {
        tabClickListener = listener
    }

    // Uses callOnClick, so the listener fires here too if it was set before. If the listener is
    // registered later, this initial selection is never reported, and picking the same tab again
    // stays silent because of the repeat check.
    fun setCurrentTab(tab: Tab) {
        when (tab) {
            Tab.EXPLORE -> exploreContainer.callOnClick()
            Tab.MATCH -> matchContainer.callOnClick()
            Tab.CHAT -> chatContainer.callOnClick()
        }
    }

    fun setChatBadgeVisibility(visible: Boolean) {
        chatUnreadBadge.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setMatchBadgeVisibility(visible: Boolean) {
        matchUnreadBadge.visibility = if (visible) View.VISIBLE else View.GONE
    }

    enum class Tab {
        EXPLORE,
        MATCH,
        CHAT
    }
}
