/*
 * Defines the contract between the reply presenter and its screen. The presenter pushes content,
 * colours, the countdown and tutorial changes through these calls, asks for a value only through
 * isInterstitialAdLoaded, and ends the screen with finish or finishWithCompetition.
 */
package com.draralin.ui.match.reply

import android.net.Uri
import com.draralin.api.db.UserRecord
import com.draralin.mvp.MvpView

interface ReplyView : MvpView {
    fun showFromUser(fromUser: UserRecord)
    fun setProgress(progress: Float)
    fun showAudioRecorder()
    fun showNameAndAge(name: String, age: String)
    /**
     * A negative value hides the countdown in ReplyActivity.
     */
    fun showCountdown(timeMillis: Long)
    fun showProgressText(text: String)
    fun showAvatar(uri: Uri)
    fun setProgressBackgroundColor(color: Int)
    fun setProgressColor(color: Int)
    fun setPlayIconColor(color: Int)
    fun setUnreadVisible(visible: Boolean)
    fun setReplyNowActive(active: Boolean)
    fun showGameOver()
    fun isInterstitialAdLoaded(): Boolean
    fun finishWithCompetition(competitionId: String)
    fun showTutorialSteps()
    fun stopTutorial()
    fun dismissTutorial()
    fun showMatchCloseDialog()
    fun showGameOverCloseDialog()
    /**
     * Satisfied by Activity.finish without an override.
     */
    fun finish()
    fun setTutorialActive(active: Boolean)
}
