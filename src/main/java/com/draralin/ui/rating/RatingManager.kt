/*
 * Decides when to prompt for an app rating and runs the rating dialog. PreferenceStore keeps a
 * never-again flag, the last rating, and the time and app version of the last show. The show time,
 * rating and comments also go under the user's Firebase ratings node. shouldShow allows a first
 * show, or a re-show after an app update plus a one- or two-week wait. checkAndShow adds a
 * message-count gate, builds the dialog and records the show when it appears. Clearing the
 * threshold or pressing close sets the never-again flag.
 */
package com.draralin.ui.rating

import android.content.Context
import android.view.View
import android.widget.Toast
import timber.log.Timber
import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.firebase.database.FirebaseDatabase
import com.draralin.R
import com.draralin.analytics.AnalyticsManager
import com.draralin.model.PreferenceStore
import com.draralin.ui.showDialogSafely
import com.draralin.ui.sys.UpdateChecker
import com.draralin.ui.sys.Version
import java.util.Date

class RatingManager(private val context: Context, private val sharedPreference: PreferenceStore, firebaseDatabase: FirebaseDatabase, private val analyticsManager: AnalyticsManager) {

    companion object {
        private const val DEFAULT_SHOW_CRITERION = 10

        /**
         * These waits apply only after an app update: one week when the stored rating is 0, two
         * weeks otherwise.
         */
        private const val SHOW_AGAIN_DURATION_1 = 7 * 24 * 60 * 60 * 1000L // 1 week

        private const val SHOW_AGAIN_DURATION_2 = 14 * 24 * 60 * 60 * 1000L // 2 weeks
    }

    /**
     * Read once at construction, so every Firebase write from this instance goes under this user
     * id's node.
     */
    private val userId = sharedPreference.getUserId()
    private val ratingsRef = firebaseDatabase.getReference("ratings/$userId")

    private fun noNeedShowAgain() {
        sharedPreference.putBoolean("rating_dialog_no_need_show_again", true)
    }

    private val rating: Int
        get() = sharedPreference.getInt("rating_dialog_rating")

    private val noNeedShowAgain: Boolean
        get() = sharedPreference.getBoolean("rating_dialog_no_need_show_again")

    /**
     * Stays true until saveShownTime stores a show time when a dialog first appears.
     */
    private val isFirstShow: Boolean
        get() = sharedPreference.getLong("rating_dialog_shown_since") == 0L

    private val shownVersion
        get() = Version.parse(sharedPreference.getString("rating_dialog_shown_version"))

    private val shownSince: Date?
        get() {
            val time = sharedPreference.getLong("rating_dialog_shown_since")
            return if (time == 0L) null else Date(time)
        }

    private fun saveShownTime() {
        val shownTime = System.currentTimeMillis()
        sharedPreference.putLong("rating_dialog_shown_since", shownTime)
        // The stored version is the running version at the show. shouldShow re-shows only
        // when the current version is newer than it.
        sharedPreference.putString("rating_dialog_shown_version", Version.current.toString())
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
        Timber.d("Rating dialog criteria check - message count:%d - chat room count:%d - criterion:%d", messageCount, chatRoomCount, DEFAULT_SHOW_CRITERION)

        // Message count minus room count must reach 10. For example, 25 messages in 10 rooms gives
        // 15 and continues, while 18 in 10 gives 8 and returns. shouldShow is not consulted here.
        if (messageCount - chatRoomCount < DEFAULT_SHOW_CRITERION) return

        // Captured before building because saveShownTime runs in the show listener and would make
        // isFirstShow false by the time it is read there.
        val first = isFirstShow
        val dialog = RatingDialog.Builder(context)
                .threshold(3f)
                .title(getText(R.string.app_rating_dialog_text))
                .positiveButtonText(getText(R.string.app_rating_dialog_positive_btn))
                .negativeButtonText(getText(R.string.app_rating_dialog_negative_btn))
                .formCancelText(getText(R.string.app_rating_feedback_form_cancel_btn))
                .formSubmitText(getText(R.string.app_rating_feedback_form_submit_btn))
                .formTitle(getText(R.string.app_rating_feedback_form_title))
                .formHint(getText(R.string.app_rating_feedback_form_text))
                .onRatingChanged(object : RatingDialog.Builder.RatingDialogListener {
                    override fun onRatingSelected(value: Float, thresholdPassed: Boolean) {
                        Timber.d("Rating onRatingChanged - %s - %s", value, thresholdPassed)
                        // toInt truncates, so 3.5 stars is stored as 3.
                        saveRating(value.toInt())
                        analyticsManager.track("Update Rating", mapOf("rating" to value))
                    }
                })
                .onRatingBarFormSumbit(object : RatingDialog.Builder.RatingDialogFormListener {
                    override fun onFormSubmitted(comment: String) {
                        Toast.makeText(context, R.string.app_rating_feedback_form_submit_result_text, Toast.LENGTH_LONG).show()
                        // Each comment gets its own child keyed by the current millisecond, so
                        // repeated submissions add entries instead of replacing one.
                        ratingsRef.child("comment/${System.currentTimeMillis()}").setValue(comment)
                        analyticsManager.track("Comment Rating", mapOf("comment" to comment))
                    }
                })
                .onThresholdCleared(object : RatingDialog.Builder.RatingThresholdClearedListener {
                    // Reached for ratings the library counts as clearing the threshold of 3. The
                    // dialog closes, it is never shown again, and the store page opens.
                    override fun onThresholdCleared(ratingDialog: RatingDialog, value: Float, thresholdPassed: Boolean) {
                        analyticsManager.track("Good Rating", mapOf("rating" to value))
                        Timber.d("Rating onThresholdCleared - %s - %s", value, thresholdPassed)
                        ratingDialog.dismiss()
                        noNeedShowAgain()
                        UpdateChecker.openStore(context)
                    }
                }).build()

        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnShowListener {
            Timber.d("Rating On show")
            analyticsManager.track("Show Rating", mapOf("first_time" to first))
            // Because the show is recorded here rather than at build time, a dialog that never
            // appears leaves the saved time and version unchanged.
            saveShownTime()
            // The close button is only offered after the first time showing
            (it as RatingDialog).getNegativeButtonTextView().also { closeView ->
                if (!first) {
                    closeView.visibility = View.VISIBLE
                    closeView.setOnClickListener {
                        dialog.dismiss()
                        noNeedShowAgain()
                    }
                }
            }
        }

        dialog.showDialogSafely()
    }

    fun shouldShow(): Boolean {
        Timber.d("Rating need to check start")
        if (noNeedShowAgain) {
            Timber.d("Rating need to check - noNeedShowAgain")
            return false
        }
        // A null show time means the dialog was never shown, which allows showing right away.
        val first = shownSince
        return if (first != null) {
            (Version.current > shownVersion).run {
                if (this) {
                    val rating = this@RatingManager.rating
                    val delta = System.currentTimeMillis() - first.time
                    // Example: if the dialog was last shown 8 days ago with rating 0, this gives
                    // true, since 8 days exceed one week. With rating 4 it stays false until more
                    // than 14 days pass.
                    if (rating == 0) delta > SHOW_AGAIN_DURATION_1 else delta > SHOW_AGAIN_DURATION_2
                } else false
            }
        } else true
    }
}
