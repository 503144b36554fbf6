/*
 * Shows one profile card filled with fixed sample content. Once the activity is created, the
 * stored position decides which controls are visible, and then images, texts, colours and a
 * progress bar are set directly on the inflated views. The position reaches the fragment only
 * through the arguments bundle that newInstance writes. The presenter is built by newPresenter
 * from the fragment's context.
 */
package com.draralin.ui.explore.card

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.hannesdorfmann.mosby3.mvp.MvpPresenter
import com.draralin.R
import com.draralin.mvp.BaseMvpFragment
import com.draralin.ui.widgets.RoundedProgressBar
import com.draralin.util.DisplayUtils
import com.draralin.util.ProfileImages

class CardFragment : BaseMvpFragment<CardView, MvpPresenter<CardView>>(), CardView {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Cards at even positions show the action buttons instead of the hint and message
        if (arguments!!.getInt(POSITION) % 2 == 0) {
            requireView().findViewById<LinearLayout>(R.id.actionBtnContainer).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.hint).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.message).visibility = View.GONE
        }
        requireView().findViewById<SimpleDraweeView>(R.id.coverColor).hierarchy.setBackgroundImage(
            ColorDrawable(Color.parseColor("#f4a473")))
        val profileUri = ProfileImages.getDefaultProfileImage("Female", 1)
        requireView().findViewById<SimpleDraweeView>(R.id.cover).setImageURI(profileUri)
        requireView().findViewById<SimpleDraweeView>(R.id.avatar).setImageURI(profileUri)
        requireView().findViewById<TextView>(R.id.nameAndAge).text = "Jennifer, 28"
        requireView().findViewById<TextView>(R.id.distance).text = "9.8 km"
        requireView().findViewById<TextView>(R.id.profileText).text = "Nothing to lose"
        // The message text and colour are set even on even positions, where this view has just
        // been hidden.
        requireView().findViewById<TextView>(R.id.message).also {
            it.text = "\u201cShe likes you \u201c"
            it.setTextColor(Color.parseColor("#f4a473"))
        }
        requireView().findViewById<RoundedProgressBar>(R.id.roundedProgressBar).let {
            // The 20 dp corner radius is converted to pixels before it is passed to the bar.
            it.setRound(DisplayUtils.dpToPx(it.context, 20f))
            it.setProgress(0.5f)
            it.setProgressText("Intro")
            it.setProgressBackgroundColor(Color.parseColor("#b36332"))
            it.setProgressColor(Color.parseColor("#33000000"))
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_card

    override fun createPresenter(): MvpPresenter<CardView> = newPresenter()

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * createPresenter calls this, and the bang operator throws if the fragment has no context at
     * that point.
     */
    fun newPresenter() = CardPresenter(context!!)

    companion object {
        private const val POSITION = "Position"

        // Storing the position in arguments rather than in a field lets it survive when the
        // framework recreates the fragment.
        fun newInstance(position: Int): CardFragment {
            val fragment = CardFragment()
            val args = Bundle()
            args.putInt(POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }

}
