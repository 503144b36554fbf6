package com.draralin.ui.main

import android.content.Context
import android.content.Intent
import com.google.firebase.database.FirebaseDatabase
import com.onesignal.OneSignal
import com.draralin.R
import com.draralin.DraralinApplication
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.DraralinApi
import com.draralin.api.competition.CompetitionApi
import com.draralin.api.db.UserRecord
import com.draralin.api.db.competition.CompetitionRecord
import com.draralin.api.db.match.MatchRecord
import com.draralin.api.db.message.MessageRecord
import com.draralin.api.json.user.api.MatchPreference
import com.draralin.api.json.user.api.UpdateUser
import com.draralin.api.match.MatchDao
import com.draralin.api.message.MessageDao
import com.draralin.api.retry.compose
import com.draralin.api.retry.retry
import com.draralin.api.user.UserRepository
import com.draralin.rx.consumeError as emptyErrorHandle
import com.draralin.rx.consumeObject as emptySubscribeHandle
import com.draralin.jobqueue.job.UpdateHandler
import com.draralin.model.PreferenceStore
import com.draralin.mvp.BasePresenter
import com.draralin.notificaion.onesignal.NotificationOpenedHandler
import com.draralin.ui.dismissDialogDelayed
import com.draralin.ui.feedback.FeedbackReporter
import com.draralin.ui.notification.NotificationSettingsDialog
import com.draralin.ui.sys.UpdateChecker
import com.draralin.ui.widgets.MainTabBar
import com.draralin.util.birthdayAhead
import com.draralin.util.formatYearsSince
import io.reactivex.disposables.Disposable
import io.realm.RealmResults
import java.util.concurrent.TimeUnit
import timber.log.Timber
import javax.inject.Inject

class MainPresenter(context: Context) : BasePresenter<MainView>(context) {
    @Inject
    lateinit var lzSharedPreference: dagger.Lazy<PreferenceStore>

    @Inject
    lateinit var lzUserManager: dagger.Lazy<UserRepository>

    @Inject
    lateinit var lzMatchManager: dagger.Lazy<MatchDao>

    @Inject
    lateinit var lzMessageManager: dagger.Lazy<MessageDao>

    @Inject
    lateinit var lzCompetitionManager: dagger.Lazy<CompetitionApi>

    @Inject
    lateinit var lzAnalyticsManager: dagger.Lazy<AnalyticsManager>

    @Inject
    lateinit var lzJobManager: dagger.Lazy<UpdateHandler>

    @Inject
    lateinit var lzApiService: dagger.Lazy<DraralinApi>

    val analyticsManager: AnalyticsManager
        get() = lzAnalyticsManager.get()

    private var disposable: Disposable? = null
    private lateinit var me: UserRecord
    private var preferredGender: String? = null
    private var minAge: Int? = null
    private var maxAge: Int? = null
    private var firstMatchResults: RealmResults<MatchRecord>? = null
    private var messageResults: RealmResults<MessageRecord>? = null
    private var matchResults: RealmResults<MatchRecord>? = null
    private var competitionResults: RealmResults<CompetitionRecord>? = null
    private var versionUpdater: UpdateChecker? = null

    init {
        DraralinApplication.appComponent.inject(this)
    }

    override fun attachView(view: MainView) {
        super.attachView(view)

        // Version check（対応中のバージョンであるか確認）
        initVersionUpdater()
    }

    override fun detachView(isChangingConfigurations: Boolean) {
        super.detachView(isChangingConfigurations)
        // Cancels the pending subscription and drops the result references before the view is
        // gone. The checker is released and cleared so its callback cannot reach a destroyed view.
        disposable?.dispose()
        listOfNotNull(messageResults, matchResults, competitionResults, firstMatchResults).forEach { it.removeAllChangeListeners() }
        messageResults = null
        matchResults = null
        competitionResults = null
        versionUpdater?.dispose()
        versionUpdater = null
    }

    fun loadAll() {
        observeMessages()
        observeMatches()
        observeCompetitions()
    }

    fun updateUserLocation(longitude: Double, latitude: Double) {
        val observable = lzUserManager.get().updateLocation(me.id, longitude, latitude).retry(unit = TimeUnit.MILLISECONDS)
        observable.subscribe(::emptySubscribeHandle, ::emptyErrorHandle)
    }

    private fun initVersionUpdater() {
        // バージョンアップチェック有効
        val updater = UpdateChecker(context, lzApiService.get(), FirebaseDatabase.getInstance())
        // When a newer required version is found, the activity is closed.
        updater.checkForUpdates()
        updater.setOnNewVersion {
            view.showNewVersionSnackbar()
        }
        versionUpdater = updater
    }

    fun loadUserProfile() {
        // Every later use of me depends on this assignment. Calling those methods before it
        // throws, because the property is lateinit.
        me = lzUserManager.get()
                .findUser(realm, lzSharedPreference.get().getString("user_id"))
        me.thumbnailUrl?.let { view.showAvatar(it) }

        val pref = lzSharedPreference.get()
        view.showNameAndAge(me.name, getAgeFromBirthday(pref.getString("user_birthday")))
        view.showPreferredGender(pref.getString("pref_gender"))
        val minAge = pref.getInt("pref_age_min")
        val maxAge = pref.getInt("pref_age_max")
        view.setAgeRangePins(minAge, maxAge)
        view.showAgeRange(minAge, maxAge)
    }

    fun showPreferenceDialog() {
        val notificationDialog = NotificationSettingsDialog(context, lzSharedPreference.get())
        notificationDialog.showNotificationSettings()
    }

    fun showUserProfile() {
        FeedbackReporter(context, me.id, me.name).showReportDialog()
    }

    private fun getAgeFromBirthday(birthday: String): String {
        // Years since the year part of a "YYYY-…" birthday, one fewer while this year's birthday is
        // still ahead. A value that is not numeric makes parseInt throw.
        val birthdays = birthday.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return formatYearsSince(Integer.parseInt(birthdays[0]) + if (birthdayAhead(birthdays.asList())) 1 else 0)
    }

    fun handleIntent(intent: Intent) {
        val action = intent.getSerializableExtra("ACTION_TYPE") as? MainActivity.IntentAction
        val uri = intent.data
        // A URI takes precedence over ACTION_TYPE. When neither is present, the TAB extra decides,
        // with the Match tab as the default.
        if (uri != null) {
            val path = uri.path
            // Deep-link paths are split on "/" with blank segments dropped, so "/matches/42/"
            // gives ["matches", "42"]. The first segment picks the screen and the second, when
            // present, is the id.
            val params = path!!.split("/").filterNot { it.isBlank() }
            if (params.isNotEmpty()) {
                when (params[0]) {
                    "competitions" -> {
                        if (params.size >= 2) {
                            val competitionId = params[1]
                            view.openStory(competitionId)
                        }
                        view.selectTab(MainTabBar.Tab.MATCH)
                    }
                    "matches" -> {
                        // This branch needs exactly two segments, so "/matches/42/extra" skips the
                        // wait and only selects the Match tab.
                        if (params.size == 2) {
                            // Stops any earlier wait on a first match so that two listeners never
                            // both open a link.
                            firstMatchResults?.removeAllChangeListeners()
                            val firstMatchId = params[1]
                            // The dialog is dismissed after 10000 ms even if the match never
                            // arrives.
                            view.dialog?.dismissDialogDelayed(10000)
                            // When no notification type was recorded, this becomes
                            // "PushNotification." with nothing after it.
                            val alertType = "PushNotification." + (NotificationOpenedHandler.lastType ?: "")

                            // firstMatchResultsのMatch情報がリアルタイムに追加されるまで待つ
                            val results = lzMatchManager.get().queryMatchesById(realm, firstMatchId)
                            // The listener waits until the match with this id shows up in the
                            // local results. The first non-empty result removes the listener, so
                            // the link opens once.
                            results.addChangeListener { result, _ ->
                                Timber.d("First match:%s - result:%s", firstMatchId, result)
                                if (!result.isEmpty()) {
                                    results.removeAllChangeListeners()
                                    // FirstMatchがセットされた場合はPush通知のアイコンも消す
                                    view.clearMatchNotification()

                                    view.openReply(firstMatchId, alertType)
                                }
                            }
                            // The results are kept so a later deep link can cancel this wait.
                            firstMatchResults = results
                        }
                        view.selectTab(MainTabBar.Tab.MATCH)
                    }
                    "messages" -> {
                        if (params.size >= 2) {
                            val roomId = params[1]
                            val alertType = "PushNotification." + (NotificationOpenedHandler.lastType ?: "")
                            view.openRoom(roomId, alertType)
                        }
                        view.selectTab(MainTabBar.Tab.CHAT)
                    }
                }
            }
        } else if (action != null) {
            when (action) {
                MainActivity.IntentAction.LessCompetitionTour -> {
                    // If the extras are missing, both counts default to 1.
                    val viewCount = intent.getIntExtra("view_count", 1)
                    val durationInHours = intent.getIntExtra("duration_in_hours", 1)
                    view.selectTab(MainTabBar.Tab.MATCH)
                    view.openCreateMatchTour(viewCount, durationInHours)
                }
                MainActivity.IntentAction.MatchDialog -> {
                    val roomId = intent.getStringExtra("room_id")
                    val alertType = intent.getStringExtra("alert_type")
                    // Without a room id, nothing is opened.
                    if (roomId != null) {
                        view.showAlertDialog(alertType, roomId)
                    }
                }
                else -> {
                }
            }
        } else {
            val tab = intent.getSerializableExtra("TAB") as? MainTabBar.Tab ?: MainTabBar.Tab.MATCH
            view.selectTab(tab)
        }
    }

    private fun observeMessages() {
        // Setup message
        messageResults = lzMessageManager.get().queryUnreadMessages(realm, lzSharedPreference.get().getString("user_id"))
        messageResults?.let { results ->
            view.setChatBadgeVisible(!results.isEmpty())
            results.addChangeListener { messages, _ ->
                view.setChatBadgeVisible(!messages.isEmpty())
            }
        }
    }

    private fun observeMatches() {
        // Setup match
        matchResults = lzMatchManager.get().queryUnreadMatches(realm, lzSharedPreference.get().getString("user_id"))
        matchResults?.let { results ->
            view.setMatchBadgeVisible(!results.isEmpty() || !(competitionResults?.isEmpty() ?: true))

            // Sync match from realm
            results.addChangeListener { data, _ ->
                view.setMatchBadgeVisible(!data.isEmpty() || !(competitionResults?.isEmpty() ?: true))
            }
        }
    }

    private fun observeCompetitions() {
        // Setup competition
        competitionResults = lzCompetitionManager.get().queryAcceptances(realm, lzSharedPreference.get().getString("user_id"))
        competitionResults?.let { results ->
            view.setMatchBadgeVisible(!results.isEmpty() || !(matchResults?.isEmpty() ?: true))

            // Sync competition from realm
            results.addChangeListener { data, _ ->
                view.setMatchBadgeVisible(!data.isEmpty() || !(matchResults?.isEmpty() ?: true))
            }
        }
    }

    fun registerOneSignalUser() {
        // Register one-signal user id when none is stored yet
        val oneSignalId = lzSharedPreference.get().getStringOrDefault("onesignal_user_id", null)
        if (oneSignalId == null) {
            OneSignal.idsAvailable(OneSignal.IdsAvailableHandler { userId, registrationId ->
                Timber.d("One signal idsAvailable:%s - %s", userId, registrationId)
                // The upload is retried with the given delays and limits. It uses me.id, so
                // loadUserProfile must run before this callback fires.
                val observable = lzUserManager.get().updateOneSignalId(me.id, userId).compose(100, TimeUnit.MILLISECONDS, 1000, 50, 60000L)
                observable.subscribe({
                    lzSharedPreference.get().putString("onesignal_user_id", userId)
                }, ::emptyErrorHandle)
            })
        }
    }

    fun setPreferredGender(gender: String?) {
        if (gender == context.getString(R.string.man)) {
            preferredGender = MatchPreference.GENDER_MAN
        } else if (gender == context.getString(R.string.woman)) {
            preferredGender = MatchPreference.GENDER_WOMAN
        } else if (gender == context.getString(R.string.all)) {
            preferredGender = MatchPreference.GENDER_ALL
        }
        // Text that matches none of the three labels leaves the previous choice in place. If there
        // was none, this throws.
        view.showPreferredGender(preferredGender!!)
    }

    fun setAgeRange(minAge: Int, maxAge: Int) {
        this.minAge = minAge
        this.maxAge = maxAge
        // Age values are only kept here. They reach the server in updateMatchPreferences.
        view.showAgeRange(minAge, maxAge)
    }

    private fun hasPreferenceChanged(): Boolean {
        val sharedPreference = lzSharedPreference.get()
        // A field counts as changed only if it was set and differs from the stored value. Values
        // that were never set are ignored.
        return (preferredGender != null && (preferredGender != sharedPreference.getString("pref_gender"))
                || (minAge != null && (minAge != sharedPreference.getInt("pref_age_min")))
                || (maxAge != null && (maxAge != sharedPreference.getInt("pref_age_max"))))
    }

    fun updateMatchPreferences() {
        if (hasPreferenceChanged()) {
            val sharedPreference = lzSharedPreference.get()
            // Every stored language is sent along with the changed preference.
            val values = sharedPreference.getStringSet("pref_accept_languages").toList()
            // Fields the user did not touch fall back to the stored preferences, so the update
            // always carries a complete preference.
            val gender = preferredGender ?: sharedPreference.getString("pref_gender")
            val maxAge = maxAge ?: sharedPreference.getInt("pref_age_max")
            val minAge = minAge ?: sharedPreference.getInt("pref_age_min")
            val matchPreference = MatchPreference(values, gender, maxAge, minAge)

            // Update user gender and preferred language.
            val user = UpdateUser(
                    me.name,
                    sharedPreference.getString("user_birthday"),
                    null,
                    sharedPreference.getString("user_language"),
                    me.profileText, null,
                    false,
                    matchPreference)

            // The update is handed to the job queue rather than sent directly.
            lzJobManager.get().handleUserUpdateFiles(me.id, null, null, user)
        }
    }

}
