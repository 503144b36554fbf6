/*
 * Runs the registration screen's logic for a RegisterView. blurImage blurs a chosen photo and
 * keeps the result in photoFile. register then builds the new user from the form and registers
 * through withRetry. It stores the returned tokens, profile and match preferences, caches the
 * user, queues a photo upload when photoFile is set, and signs in with the returned token. Only
 * after that chain completes does it track analytics, report success and start a five-step
 * countdown on the view.
 */
package com.draralin.ui.register

import android.content.Context
import android.net.Uri
import timber.log.Timber
import com.draralin.R
import com.draralin.DraralinApplication
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.db.UserRecord
import com.draralin.api.json.user.api.MatchPreference
import com.draralin.api.json.user.api.RegisterUser
import com.draralin.api.json.user.api.UpdateUser
import com.draralin.api.json.user.api.UserMeResponse
import com.draralin.api.retry.withRetry
import com.draralin.api.user.UserRepository
import com.draralin.image.blur.blurImageFile
import com.draralin.jobqueue.job.UpdateHandler
import com.draralin.model.PreferenceStore
import com.draralin.mvp.BasePresenter
import com.draralin.rx.consumeError as emptyErrorHandle
import com.draralin.rx.consumeObject as emptySubscribeHandle
import com.draralin.ui.compose.compose as withErrorDialog
import dagger.Lazy
import io.reactivex.Observable
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class RegisterPresenter(context: Context) : BasePresenter<RegisterView>(context) {

    @Inject
    lateinit var lzSharedPreference: Lazy<PreferenceStore>

    /**
     * Each access goes through Lazy.get(), so the store is resolved on first use rather than at
     * construction. The other three getters work the same way.
     */
    private val mPreferenceStore: PreferenceStore
        get() = lzSharedPreference.get()

    @Inject
    lateinit var lzUserManager: Lazy<UserRepository>

    private val userManager: UserRepository
        get() = lzUserManager.get()

    @Inject
    lateinit var lzAnalyticsManager: Lazy<AnalyticsManager>

    val mAnalyticsManager: AnalyticsManager
        get() = lzAnalyticsManager.get()

    @Inject
    lateinit var lzJobManager: Lazy<UpdateHandler>

    private val mJobManager: UpdateHandler
        get() = lzJobManager.get()

    /**
     * Set only by a successful blur. register reads it both to queue the photo upload and for the
     * has_photo flag, so a blur must finish before register is called for the photo to count.
     */
    private var photoFile: File? = null;

    init {
        // Fills the @Inject fields. Any getter used before this line would throw for an
        // uninitialized lateinit.
        DraralinApplication.appComponent.inject(this)
    }

    fun blurImage(imageFile: File) {
        view?.showLoading()
        val async = context.blurImageFile(imageFile)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        async.subscribe(
                { file: File ->
                    photoFile = file
                    view?.let {
                        it.showPhotoPreview(Uri.fromFile(file))
                    }
                },
                { e: Throwable ->
                    Timber.e(e)
                },
                {
                    // Runs only if the blur ended without error, because an error is just logged.
                    // This block is the only place that hides loading and enables submit.
                    view?.let {
                        it.setBusy(false)
                        it.setSubmitEnabled(true)
                        it.showPhotoReady()
                        it.hideLoading()
                    }
                }
        )
    }

    fun register(name: String, gender: String, language: String, birthYear: Int, interestedGender: String) {
        val acceptLanguages: List<String> = ArrayList<String>().also {
            it.add(language)
        }

        // Age bounds come from integer resources. MatchPreference takes the maximum before the
        // minimum.
        val maxAge = context.resources.getInteger(R.integer.preference_max_age)
        val minAge = context.resources.getInteger(R.integer.preference_min_age)

        val country = run {
            val locale = Locale.getDefault()
            locale.country
        }
        val registerUser = RegisterUser(name, gender, country, language, birthYear, "",
                MatchPreference(acceptLanguages, interestedGender, maxAge, minAge))

        // emits 1..5 once a second after a two second delay; the view shows the seconds left
        val countdown = Observable.intervalRange(1L, 5L,
                2L, 1L, TimeUnit.SECONDS, io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(io.reactivex.functions.Consumer<Long> {
                    // it runs from 1 to 5, so the view shows 4, 3, 2, 1, 0, one per second
                    // starting two seconds after subscribe, and then onCountdownFinished is
                    // called. Nothing runs until the subscribe in the completion block below.
                    val secsLeft = 5L - it
                    view?.showCountdown(secsLeft.toInt())
                })
                .doOnComplete(io.reactivex.functions.Action {
                    view?.onCountdownFinished()
                })

        val registerAndSignIn = userManager.registerUser(null, registerUser).withRetry()
                /** Continue here when register was successful */
                .map(io.reactivex.functions.Function<UserMeResponse, String> { userMeResponse ->
                    Timber.d("Register map")
                    val userMe = userMeResponse.userMe

                    // Store backend authentication data in preferences
                    mPreferenceStore.apply {
                        // The tokens and id come from the response, while language and gender are
                        // stored from the form input.
                        putString("draralin_api_token", userMeResponse.apiToken)
                        putString("draralin_firebase_token", userMeResponse.firebaseToken)
                        putString("user_id", userMe.id)
                        putString("user_birthday", userMe.birthday)
                        putString("user_language", language)
                        putString("user_gender", gender)
                    }
                    mAnalyticsManager.setUserId(userMe.id)
                    mAnalyticsManager.updateUser(userMe)

                    val matchPreference = userMe.matchPreference

                    // Match preferences are stored as the server returned them, not as they were
                    // built locally, with the accepted languages turned into a set.
                    mPreferenceStore.apply {
                        putStringSet("pref_accept_languages",
                                matchPreference.acceptLanguages.toSet())
                        putString("pref_gender", matchPreference.gender)
                        putInt("pref_age_max", matchPreference.ageMax)
                        putInt("pref_age_min", matchPreference.ageMin)
                    }

                    /**
                     * cache user info in our own DB
                     */
                    val user = UserRecord(userMe)
                    userManager.saveUser(user)
                    mJobManager.handleUserMe(userMe)

                    photoFile?.let {
                        // upload the profile photo through the update api
                        val updateUser = UpdateUser(name, userMe.birthday, userMe.country, language,
                                userMe.profileText, null, null, userMe.matchPreference)
                        mJobManager.handleUserUpdateFiles(userMe.id, it, null, updateUser);
                    }

                    // The Firebase token is the map's result and becomes the input to
                    // signInWithToken.
                    userMeResponse.firebaseToken
                })
                .flatMap { token: String ->
                    Timber.d("Register flatmap")
                    userManager.signInWithToken(token)
                }

        registerAndSignIn.withErrorDialog(context, true, false)
                .doOnComplete(io.reactivex.functions.Action {
                    Timber.d("Register completed")
                    mAnalyticsManager.track("Register step profile photo", hashMapOf("has_photo" to (photoFile != null)))
                    mAnalyticsManager.track("Register", hashMapOf("has_photo" to (photoFile != null)))
                    view?.onRegisterSuccess()
                    countdown.subscribe()
                })
                .subscribe(
                        {
                            // Supplying an error consumer keeps RxJava from raising
                            // OnErrorNotImplementedException when the chain fails.
                            emptySubscribeHandle(it)
                        },
                        { throwable -> emptyErrorHandle(throwable) }
                )
    }
}
