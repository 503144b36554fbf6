/*
 * Shows four tab icons (text, voice, shot and photo) and tracks which one is active. A click greys
 * out all four and colours the clicked one purple. Only if the clicked icon names a tab other than
 * currentTab does it call the registered listener and then store the new tab. Each constructor
 * inflates the same layout and sets this view as the click handler of all four icons.
 */
package com.draralin.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.draralin.R
import com.draralin.R.id as ViewIds

class ChatBarView : FrameLayout, View.OnClickListener {
    /**
     * All icons are reset first, so after a click on one of the four, exactly that one is purple.
     */
    override fun onClick(v: View?) {
        findViewById<ImageView>(ViewIds.text).setImageResource(R.drawable.vector_msg_ic_text_gray)
        findViewById<ImageView>(ViewIds.mic).setImageResource(R.drawable.vector_msg_ic_voice_gray)
        findViewById<ImageView>(ViewIds.camera).setImageResource(R.drawable.vector_msg_ic_shot_gray)
        findViewById<ImageView>(ViewIds.photo).setImageResource(R.drawable.vector_msg_ic_photo_gray)
        when (v) {
            findViewById<ImageView>(ViewIds.text) -> {
                findViewById<ImageView>(ViewIds.text).setImageResource(R.drawable.vector_msg_ic_text_purple)
                // Clicking the tab that is already active repaints its icon but does not call the
                // listener again.
                if (currentTab != Tab.TEXT){
                    // The listener runs before currentTab changes, so reading currentTab inside it
                    // still gives the previous tab.
                    tabListener?.invoke(Tab.TEXT)
                    currentTab = Tab.TEXT
                }
            }
            findViewById<ImageView>(ViewIds.mic) -> {
                findViewById<ImageView>(ViewIds.mic).setImageResource(R.drawable.vector_msg_ic_voice_purple)
                if (currentTab != Tab.MIC){
                    tabListener?.invoke(Tab.MIC)
                    currentTab = Tab.MIC
                }
            }
            findViewById<ImageView>(ViewIds.camera) -> {
                findViewById<ImageView>(ViewIds.camera).setImageResource(R.drawable.vector_msg_ic_shot_purple)
                if (currentTab != Tab.CAMERA)
                {
                    tabListener?.invoke(Tab.CAMERA)
                    currentTab = Tab.CAMERA
                }
            }
            findViewById<ImageView>(ViewIds.photo) -> {
                findViewById<ImageView>(ViewIds.photo).setImageResource(R.drawable.vector_msg_ic_photo_purple)
                if (currentTab != Tab.PHOTO){
                    tabListener?.invoke(Tab.PHOTO)
                    currentTab = Tab.PHOTO
                }
            }
        }

    }

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.widget_chat_bar_view, this, true)
        findViewById<ImageView>(ViewIds.text).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.mic).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.camera).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.photo).setOnClickListener(this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.widget_chat_bar_view, this, true)
        findViewById<ImageView>(ViewIds.text).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.mic).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.camera).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.photo).setOnClickListener(this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.widget_chat_bar_view, this, true)
        findViewById<ImageView>(ViewIds.text).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.mic).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.camera).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.photo).setOnClickListener(this)
    }

    /**
     * The values the listener receives, one per icon.
     */
    enum class Tab{
        TEXT, MIC, CAMERA, PHOTO
    }

    /**
     * Starts as TEXT, so a first click on the text icon does not notify the listener. Assigning it
     * directly changes no icon and calls no listener.
     */
    var currentTab: Tab = Tab.TEXT

    /**
     * Null until setTabListener is called. Clicks before then still update the icons and
     * currentTab.
     */
    private var tabListener: ((Tab) -> Unit)? = null

    fun  setTabListener(listener: (Tab) -> Unit) {
        tabListener = listener
    }
}
