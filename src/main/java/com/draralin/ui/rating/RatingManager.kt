package com.draralin.ui.rating

import android.content.Context
import android.view.View
import android.widget.Toast
import b.a.a_2
import com.a.a.b_2
import com.google.firebase.database.FirebaseDatabase
import com.draralin.R
import com.draralin.analytics.AnalyticsManager
import com.draralin.model.PreferenceStore
import com.draralin.ui.showDialogSafely
import com.draralin.ui.sys.UpdateChecker
import com.draralin.ui.sys.Version
import java.util.Date

/**
 * Decides when the rating dialog shows and records its state in preferences, mirroring the shown
 * time, ratings and comments under ratings/<userId>.
 */
class RatingManager(private val context: Context, private val sharedPreference: PreferenceStore, firebaseDatabase: FirebaseDatabase, private val analyticsManager: AnalyticsManager) {

    companion object {
        private const val DEFAULT_SHOW_CRITERION = 10

        private const val SHOW_AGAIN_DURATION_1 = 7 * 24 * 60 * 60 * 1000L // 1 week

        private const val SHOW_AGAIN_DURATION_2 = 14 * 24 * 60 * 60 * 1000L // 2 weeks
    }

    private val userId = sharedPreference.userId
    /**
     * The path uses the userId read when this object is built and does not follow later changes.
     */
    private val ratingsRef = firebaseDatabase.getReference("ratings/$userId")

    private fun noNeedShowAgain() {
        sharedPreference.putBoolean2("rating_dialog_no_need_show_again", true)
    }

    private val rating: Int
        get() = sharedPreference.getInt("rating_dialog_rating")

    private val noNeedShowAgain: Boolean
        get() = sharedPreference.getBoolean("rating_dialog_no_need_show_again")

    /**
     * A stored shown time of 0 means never shown; shownSince relies on the same 0 sentinel.
     */
    private val isFirstShow: Boolean
        get() = sharedPreference.getLong("rating_dialog_shown_since") == 0L

    private val shownVersion
        get() = Version.factory.parse(sharedPreference.getString("rating_dialog_shown_version"))

    private val shownSince: Date?
        get() {
            val time = sharedPreference.getLong("rating_dialog_shown_since")
            return if (time == 0L) null else Date(time)
        }

    private fun saveShownTime() {
        val shownTime = System.currentTimeMillis()
        sharedPreference.putLong("rating_dialog_shown_since", shownTime)
        // The stored version is a fixed string, not the running version. shouldShow re-shows only
        // when the current version is newer than it.
        sharedPreference.putString("rating_dialog_shown_version", "1.0.47")
        ratingsRef.child("since").setValue(shownTime)
    }

    private fun saveRating(rating: Int) {
        sharedPreference.putInt("rating_dialog_rating", rating)
        ratingsRef.child("rating").setValue(rating)
    }

    private fun getText(id: Int): String {
        return context.getString(id)
    }

    fun checkAndShow(messageCount: Long, chatRoomCount: Long) {
        a_2.a("Rating dialog criteria check - message count:%d - chat room count:%d - criterion:%d", messageCount, chatRoomCount, DEFAULT_SHOW_CRITERION)

        // Example: 25 messages across 10 rooms gives 15, which is at least 10, so the dialog may
        // show. 15 messages across 10 rooms gives 5, so it returns.
        if (messageCount - chatRoomCount < DEFAULT_SHOW_CRITERION) return

        // Read before showing, because saveShownTime in the show listener makes later reads false.
        val first = isFirstShow
        val dialog = b_2.a_2(context)
                .a(3f)
                .a(getText(R.string.app_rating_dialog_text))
                .b(getText(R.string.app_rating_dialog_positive_btn))
                .c(getText(R.string.app_rating_dialog_negative_btn))
                .g(getText(R.string.app_rating_feedback_form_cancel_btn))
                .f(getText(R.string.app_rating_feedback_form_submit_btn))
                .d(getText(R.string.app_rating_feedback_form_title))
                .e(getText(R.string.app_rating_feedback_form_text))
                .a(object : b_2.a_2.b_3 {
                    override fun a(value: Float, p1: Boolean) {
                        a_2.a("Rating onRatingChanged - %s - %s", value, p1)
                        // Fractional ratings are truncated. A stored rating of 0 counts as "not
                        // rated" in shouldShow.
                        saveRating(value.toInt())
                        analyticsManager.track("Update Rating", mapOf("rating" to value))
                    }
                })
                .a(object : b_2.a_2.a_3 {
                    override fun a(comment: String) {
                        Toast.makeText(context, R.string.app_rating_feedback_form_submit_result_text, Toast.LENGTH_LONG).show()
                        ratingsRef.child("comment/${System.currentTimeMillis()}").setValue(comment)
                        analyticsManager.track("Comment Rating", mapOf("comment" to comment))
                    }
                })
                .a(object : b_2.a_2.c {
                    override fun a(d: b_2, value: Float, p2: Boolean) {
                        analyticsManager.track("Good Rating", mapOf("rating" to value))
                        a_2.a("Rating onThresholdCleared - %s - %s", value, p2)
                        d.dismiss()
                        // A rating that clears the threshold stops the dialog for good.
                        noNeedShowAgain()
                        UpdateChecker.openStore(context)
                    }
                }).a()

        // On the first show there is no close button, so outside taps must not dismiss either.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnShowListener {
            a_2.a("Rating On show")
            analyticsManager.track("Show Rating", mapOf("first_time" to first))
            // The time is saved when the dialog actually appears, so a dialog that never shows
            // does not restart the wait.
            saveShownTime()
            // The close button is only offered after the first time showing
            (it as b_2).b().also { closeView ->
                if (!first) {
                    closeView.visibility = View.VISIBLE
                    closeView.setOnClickListener {
                        dialog.dismiss()
                        noNeedShowAgain()
                    }
                }
            }
        }

        showDialogSafely(dialog)
    }

    fun shouldShow(): Boolean {
        a_2.a("Rating need to check start")
        if (noNeedShowAgain) {
            a_2.a("Rating need to check - noNeedShowAgain")
            return false
        }
        val first = shownSince
        // Never shown before means show now.
        return if (first != null) {
            (Version.factory.current > shownVersion).run {
                if (this) {
                    val rating = this@RatingManager.rating
                    val delta = System.currentTimeMillis() - first.time
                    // Unrated users wait over one week, rated users over two. Example: shown 10
                    // days ago, unrated gives true, rated gives false.
                    if (rating == 0) delta > SHOW_AGAIN_DURATION_1 else delta > SHOW_AGAIN_DURATION_2
                } else false
            }
        } else true
    }
}
