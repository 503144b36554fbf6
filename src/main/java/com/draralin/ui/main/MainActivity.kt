/*
 * Hosts three tab fragments (explore, match, chat) under a toolbar and a side drawer, and acts as
 * the view its presenter drives. Tab clicks go through showFragment, which hides the previous
 * fragment, shows or adds the new one, and keeps a hand-made back stack that onBackPressed unwinds
 * by switching tabs. The drawer edits the age range and gender filter; the presenter is told on
 * each change, and again when the drawer closes. Presenter callbacks render the profile header and
 * badges and open the reply, story, room and tour screens. Incoming intents, including those built
 * by the companion factories, go to presenter.handleIntent on create and on each new intent.
 */
package com.draralin.ui.main

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.appyvet.materialrangebar.RangeBar
import com.tbruyelle.rxpermissions2.RxPermissions
import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.AppStartTrace
import com.draralin.EventService
import com.draralin.R
import com.draralin.api.json.user.api.MatchPreference
import com.draralin.mvp.BaseMvpActivity
import com.draralin.ui.chat.ChatFragment
import com.draralin.ui.chat.room.RoomActivity
import com.draralin.ui.showSnackbarSafely
import com.draralin.ui.explore.ExploreFragment
import com.draralin.ui.helpers.checkPlayServices
import com.draralin.ui.helpers.handleResolutionResult
import com.draralin.ui.match.MatchFragment
import com.draralin.ui.match.reply.ReplyActivity
import com.draralin.ui.match.story.StoryActivity
import com.draralin.ui.match.tour.CreateMatchTourActivity
import com.draralin.ui.styleSnackbar
import com.draralin.ui.sys.UpdateChecker
import com.draralin.ui.user.profile.MyProfileActivity
import com.draralin.ui.widgets.AlertDialogFragment
import com.draralin.ui.widgets.MainTabBar

import timber.log.Timber

import io.reactivex.Observable

import java.util.Stack

class MainActivity : BaseMvpActivity<MainView, MainPresenter>(), MainView {
    /**
     * Assigned in onCreate before updateUserLocation subscribes to it, so that order must hold or
     * the lateinit access throws.
     */
    private lateinit var locationGrant: Observable<Boolean>
    /**
     * Tabs shown before the current one, most recent on top; showFragment keeps each fragment in
     * it at most once, and the current fragment is never in it.
     */
    private val backStack = Stack<Fragment>()
    /**
     * Created lazily on first tab click, or re-found by tag after recreation.
     */
    private var exploreFragment: ExploreFragment? = null
    private var matchFragment: MatchFragment? = null
    private var chatFragment: ChatFragment? = null
    /**
     * The visible tab fragment; stays null after restoreFragments and after a back press until the
     * next showFragment call.
     */
    private var currentFragment: Fragment? = null
    override fun createPresenter(): MainPresenter = MainPresenter(this)
    override fun getLayoutId() = R.layout.activity_main
    override fun onCreate(savedInstanceState: Bundle?) {
        // The trace starts before super.onCreate and stops at the end, so it times the whole
        // method.
        val trace = FirebasePerformance.startTrace("Main Activity Create")
        AppStartTrace.setLauncherActivityOnCreateTime(MainActivity::class.java.name)
        Timber.d("Main create")
        super.onCreate(savedInstanceState)
        // Runs only after recreation, before any tab is shown, so restored fragments are hidden
        // and re-bound to the fields first.
        savedInstanceState?.let { restoreFragments() }
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setTitle(R.string.explore)
        setUpMainTabBarListener()
        setUpDrawer()
        presenter.handleIntent(intent)
        presenter.loadAll()
        presenter.loadUserProfile()
        initPlaceholder()
        presenter.registerOneSignalUser()
        findViewById<RelativeLayout>(R.id.drawerTopContainer).setOnClickListener { startActivity(Intent(this, MyProfileActivity::class.java)) }
        locationGrant = RxPermissions(this@MainActivity).request(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Asks for coarse location now and reports the position once the permission dialog
        // answers.
        updateUserLocation()
        checkPlayServices(presenter.analyticsManager)
        trace.stop()
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(MainActivity::class.java.name)
        super.onResume()
    }

    private fun startEventService() {
        val intent = Intent(this, EventService::class.java)
        application.startService(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        presenter.handleIntent(intent)
    }

    /**
     * The emitted Boolean is ignored; the permission is checked again directly. Only the network
     * provider's last known fix is read, and when it is null nothing is sent. The presenter takes
     * longitude before latitude.
     */
    private fun updateUserLocation() {
        locationGrant.subscribe(io.reactivex.functions.Consumer<Boolean> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                location?.let { presenter.updateUserLocation(location.longitude, location.latitude) }
            }
        }, io.reactivex.functions.Consumer<Throwable> {
            // A failing permission request is only logged.
            Timber.e(it)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.d("Main destroy")
        // Clears the analytics super properties whenever this activity is destroyed.
        presenter.analyticsManager.clearSuperProperties()
    }

    // After recreation the fragment manager restores the fragments; pick them up again and hide them all.
    private fun restoreFragments() {
        // The tags are the class names that showFragment adds fragments under, so lookups here
        // find the same instances.
        chatFragment = supportFragmentManager.findFragmentByTag(ChatFragment::class.java.name) as ChatFragment?
        matchFragment = supportFragmentManager.findFragmentByTag(MatchFragment::class.java.name) as MatchFragment?
        exploreFragment = supportFragmentManager.findFragmentByTag(ExploreFragment::class.java.name) as ExploreFragment?
        val fragments = supportFragmentManager.fragments
        val transaction = supportFragmentManager.beginTransaction()
        fragments.forEach { transaction.hide(it) }
        // commitNow applies the hiding at once, before any later transaction in onCreate could
        // run.
        transaction.commitNow()
    }

    private fun setUpMainTabBarListener() {
        // Each tab sets the toolbar title and then shows its fragment; any other tab value does
        // nothing.
        findViewById<MainTabBar>(R.id.mainTabBar).setOnTabClickListener { it ->
            when (it) {
                MainTabBar.Tab.EXPLORE -> {
                    setTitle(R.string.explore)
                    showExploreFragment()
                }
                MainTabBar.Tab.MATCH -> {
                    setTitle(R.string.match)
                    showMatchFragment()
                }
                MainTabBar.Tab.CHAT -> {
                    setTitle(R.string.chat)
                    showChatFragment()
                }
                else -> {
                }
            }
        }
    }

    private fun setUpDrawer() {
        // The toggle wires the toolbar's home button to the drawer; syncState below sets its icon
        // to the drawer's current state.
        val drawerToggle = android.support.v7.app.ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawerLayout),
                findViewById<Toolbar>(R.id.toolbar), R.string.common_open_on_phone, R.string.common_open_on_phone)
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(drawerToggle)
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerClosed(drawerView: View) {
                // Closing the drawer is the point where the filters edited inside it are handed to
                // the presenter as a whole.
                presenter.updateMatchPreferences()
            }

            override fun onDrawerOpened(drawerView: View) {
            }

            override fun onDrawerStateChanged(newState: Int) {
            }
        })
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        drawerToggle.syncState()
        setUpAgeRange()
        setUpGenderFilter()

        findViewById<TextView>(R.id.feedback).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
           // The feedback entry calls showUserProfile.
           presenter.showUserProfile()
        }
        findViewById<TextView>(R.id.rating).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            UpdateChecker.openStore(this)
        }
        findViewById<TextView>(R.id.notification_settings).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            presenter.showPreferenceDialog()
        }
        // AppCompatResources loads the vector icons so they also work on platform versions without
        // native vector support.
        android.support.v7.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_star_border_black_24dp)?.let { findViewById<TextView>(R.id.rating).setCompoundDrawablesWithIntrinsicBounds(it, null, null, null) }
        android.support.v7.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_feedback_black_24dp)?.let { findViewById<TextView>(R.id.feedback).setCompoundDrawablesWithIntrinsicBounds(it, null, null, null) }
        android.support.v7.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_notifications)?.let { findViewById<TextView>(R.id.notification_settings).setCompoundDrawablesWithIntrinsicBounds(it, null, null, null) }
    }

    private fun setUpGenderFilter() {
        findViewById<FrameLayout>(R.id.genderContainer).setOnClickListener {
            // The chosen label text itself, not a gender constant, is passed to the presenter.
            val whom = arrayOf<CharSequence>(getString(R.string.man), getString(R.string.woman), getString(R.string.all))
            android.support.v7.app.AlertDialog.Builder(this).setItems(whom, DialogInterface.OnClickListener { _, which ->
                presenter.setPreferredGender(whom[which].toString())
            }).show()
        }
    }

    private fun setUpAgeRange() {
        val maxAge = resources.getInteger(R.integer.preference_max_age)
        val minAge = resources.getInteger(R.integer.preference_min_age)
        // Bounds are read once when the listener is set up, not on each change.
        findViewById<RangeBar>(R.id.ageRangeBar).setOnRangeBarChangeListener { rangeBar, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue ->
            // Pins moved outside the allowed ages are put back; only in-range values reach the presenter.
            var isOutOfBounds = false
            var leftPinValueInt = leftPinValue.toInt()
            var rightPinValueInt = rightPinValue.toInt()
            if (leftPinValueInt < minAge) {
                isOutOfBounds = true
                leftPinValueInt = minAge
            }
            if (rightPinValueInt > maxAge) {
                isOutOfBounds = true
                rightPinValueInt = maxAge
            }
            if (isOutOfBounds) {
                // Resetting the pins may call this listener again with in-range values, and that
                // call reaches the presenter. For example, with a minimum of 18, pins at 15 and 40
                // are moved to 18 and 40 here.
                findViewById<RangeBar>(R.id.ageRangeBar).setRangePinsByValue(leftPinValueInt.toFloat(), rightPinValueInt.toFloat())
            } else {
                presenter.setAgeRange(leftPinValueInt, rightPinValueInt)
            }
        }
    }

    override fun showAvatar(url: String) {
        findViewById<SimpleDraweeView>(R.id.userAvatar).setImageURI(Uri.parse(url))
    }

    override fun showNameAndAge(name: String, age: String) {
        // Renders as "name, age", e.g. "Alex, 25".
        findViewById<TextView>(R.id.nameAndAge).text = String.format("%s, %s", name, age)
    }

    override fun showPreferredGender(gender: String) {
        // Only the three MatchPreference constants are handled; any other value leaves the label
        // unchanged.
        when (gender) {
            MatchPreference.GENDER_MAN -> findViewById<TextView>(R.id.currentGender).setText(R.string.man)
            MatchPreference.GENDER_WOMAN -> findViewById<TextView>(R.id.currentGender).setText(R.string.woman)
            MatchPreference.GENDER_ALL -> findViewById<TextView>(R.id.currentGender).setText(R.string.all)
        }
    }

    override fun setAgeRangePins(minValue: Int, maxValue: Int) {
        findViewById<RangeBar>(R.id.ageRangeBar).setRangePinsByValue(minValue.toFloat(), maxValue.toFloat())
    }

    override fun showAgeRange(minValue: Int, maxValue: Int) {
        // Renders as "min-max", e.g. "18-30".
        findViewById<TextView>(R.id.currentAge).text = String.format("%s-%s", minValue, maxValue)
    }

    override fun selectTab(tab: MainTabBar.Tab) {
        findViewById<MainTabBar>(R.id.mainTabBar).setCurrentTab(tab)
    }

    private fun showExploreFragment() {
        if (exploreFragment == null) {
            exploreFragment = ExploreFragment.newInstance()
        }
        exploreFragment?.let { showFragment(it, ExploreFragment::class.java.name) }
    }

    private fun showMatchFragment() {
        if (matchFragment == null) {
            matchFragment = MatchFragment.newInstance()
        }
        matchFragment?.let { showFragment(it, MatchFragment::class.java.name) }
    }

    private fun showChatFragment() {
        if (chatFragment == null) {
            chatFragment = ChatFragment.newInstance()
        }
        chatFragment?.let { showFragment(it, ChatFragment::class.java.name) }
    }

    /**
     * Example: on Explore, tapping Match hides Explore, adds Match and pushes Explore, so the
     * stack is [Explore]. Tapping Chat pushes Match, giving [Explore, Match]. Tapping Explore
     * removes it from the stack and pushes Chat, giving [Match, Chat].
     */
    private fun showFragment(fragment: Fragment, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        currentFragment?.let { transaction.hide(it) }
        // The fragment manager decides between show and add, so a fragment restored after
        // recreation is shown rather than added twice.
        if (supportFragmentManager.findFragmentByTag(tag) != null) {
            transaction.show(fragment)
        } else {
            transaction.add(R.id.container, fragment, tag)
        }
        // Allowing state loss lets a tab switch run after the state is saved, at the cost of that
        // change being dropped if the activity is restored.
        transaction.commitAllowingStateLoss()
        currentFragment?.let { if (backStack.contains(it)) backStack.remove(it) }
        if (backStack.contains(fragment)) {
            backStack.remove(fragment)
        }
        // The previous fragment goes on top only after any older copy of it is removed, keeping
        // entries unique.
        currentFragment?.let { backStack.push(it) }
        currentFragment = fragment
    }

    override fun onBackPressed() {
        if (backStack.size > 0) {
            // This method hides the current fragment and switches the tab bar to the popped one,
            // but neither shows that fragment nor sets currentFragment. With currentFragment null,
            // the next showFragment call hides nothing and pushes nothing.
            supportFragmentManager.beginTransaction().hide(currentFragment!!).commit()
            currentFragment = null
            val fragment = backStack.pop()
            when (fragment) {
                exploreFragment -> findViewById<MainTabBar>(R.id.mainTabBar).setCurrentTab(MainTabBar.Tab.EXPLORE)
                matchFragment -> findViewById<MainTabBar>(R.id.mainTabBar).setCurrentTab(MainTabBar.Tab.MATCH)
                chatFragment -> findViewById<MainTabBar>(R.id.mainTabBar).setCurrentTab(MainTabBar.Tab.CHAT)
            }
        } else {
            // Once the stack is empty, back falls through to the default behaviour.
            super.onBackPressed()
        }
    }

    override fun setChatBadgeVisible(chatBadgeActive: Boolean) {
        findViewById<MainTabBar>(R.id.mainTabBar).setChatBadgeVisibility(chatBadgeActive)
    }

    override fun openReply(matchId: String, openSource: String) {
        // Results for this request code are forwarded to matchFragment in onActivityResult.
        startActivityForResult(ReplyActivity.createIntent(this, matchId, openSource), 12312)
    }

    override fun openStory(matchId: String) {
        val storyActivityIntent = Intent(this, StoryActivity::class.java)
        val bundle = Bundle()
        // The match id travels under the extra key "current_story_id".
        bundle.putString("current_story_id", matchId)
        storyActivityIntent.putExtras(bundle)
        startActivity(storyActivityIntent)
    }

    override fun openRoom(roomId: String, openSource: String) {
        startActivity(RoomActivity.createIntent(this, roomId, openSource))
    }

    override fun setMatchBadgeVisible(isMatch: Boolean) {
        findViewById<MainTabBar>(R.id.mainTabBar).setMatchBadgeVisibility(isMatch)
    }

    override fun showAlertDialog(alertType: String, roomId: String) {
        AlertDialogFragment.newInstance(alertType, roomId)
                .show(supportFragmentManager, AlertDialogFragment::class.java.simpleName)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("On activity result:%d - %d", requestCode, resultCode)
        when (requestCode) {
            // The two request codes match those used by openReply and openCreateMatchTour; every
            // other code goes to the Play services resolution handler.
            12312 -> matchFragment?.onActivityResult(requestCode, resultCode, data)
            // The tour guide is shown whatever the result code is.
            12313 -> matchFragment?.showLessCompetitionTourGuide()
            else -> handleResolutionResult(presenter.analyticsManager, requestCode, resultCode, data)
        }
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(MainActivity::class.java.name)
        super.onStart()
        // The event service is started on every onStart, through the application context.
        startEventService()
    }

    /**
     * Takes viewCount before durationInHours, the reverse of createTourIntent's parameter order.
     */
    override fun openCreateMatchTour(viewCount: Int, durationInHours: Int) = startActivityForResult(CreateMatchTourActivity.newIntent(this, viewCount, durationInHours),
            12313)

    override fun showNewVersionSnackbar() {
        Snackbar.make(findViewById<FrameLayout>(R.id.container), R.string.new_version_snackbar_text, Snackbar.LENGTH_LONG).styleSnackbar()
                .setAction(R.string.new_version_snackbar_action, {
                    // The snackbar action opens the store, the same as the drawer's rating entry.
                    UpdateChecker.openStore(this)
                }).showSnackbarSafely()
    }

    // Nothing shows a dialog while a linked match is awaited.
    override val dialog: Dialog? = null

    override fun clearMatchNotification() {
        // Cancels all of this app's notifications, not only those for matches.
        NotificationManagerCompat.from(this).cancelAll()
    }

    private fun initPlaceholder() {
    }

    /**
     * Passed as the "ACTION_TYPE" extra; enums are Serializable, so putExtra accepts them
     * directly.
     */
    enum class IntentAction {
        MatchDialog, LessCompetitionTour
    }

    companion object {
        /**
         * Builds an intent that opens this activity with an alert type and room id; it arrives
         * through handleIntent in onCreate or onNewIntent.
         */
        fun createAlertIntent(context: Context, alertType: String, roomId: String): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("ACTION_TYPE", IntentAction.MatchDialog)
            intent.putExtra("alert_type", alertType)
            intent.putExtra("room_id", roomId)
            return intent
        }

        /**
         * Builds an intent that opens this activity with the tour's duration and view count under
         * "duration_in_hours" and "view_count".
         */
        fun createTourIntent(context: Context, duration: Int, viewCount: Int): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("ACTION_TYPE", IntentAction.LessCompetitionTour)
            intent.putExtra("duration_in_hours", duration)
            intent.putExtra("view_count", viewCount)
            return intent
        }
    }
}
