/*
 * Starts the app's libraries when the process is created and holds the Dagger component for the
 * rest of the code. Light steps run on the main thread. Taplytics and a merged group of RxJava
 * Singles then go to the computation scheduler, so Realm, Fresco, Crashlytics and the component
 * may still be starting after onCreate returns. The component is built before OneSignal through
 * flatMap, because the notification handlers need injection.
 */
package com.draralin

import android.app.Application
import android.util.Log
import android.support.multidex.MultiDexApplication
import timber.log.Timber
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory
import com.google.firebase.perf.FirebasePerformance
import com.onesignal.OneSignal
import com.taplytics.sdk.Taplytics
import com.draralin.api.HttpClients
import com.draralin.notificaion.onesignal.NotificationOpenedHandler
import com.draralin.notificaion.onesignal.NotificationReceivedHandler
import com.draralin.logging.crash.report.CrashlyticsTree
import io.fabric.sdk.android.Fabric
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import okhttp3.OkHttpClient
import pl.aprilapps.easyphotopicker.EasyImage
import uk.co.chrisjenx.calligraphy.CalligraphyConfig
import java.util.concurrent.TimeUnit

class DraralinApplication : MultiDexApplication() {

    override fun onCreate() {
        // The trace stops at the end of onCreate, so it covers the synchronous steps and the
        // scheduling of the background ones, not their completion.
        var trace = FirebasePerformance.startTrace("Application Create")
        super.onCreate()
        application = this

        setupTimber()
        setupCalligraphy()
        setupEasyImage()
        setupStetho()
        setupFacebook()

        // Taplytics runs in its own subscription, apart from the merged group below, so there is
        // no order between the two.
        Single.fromCallable { setupTaplytics() }
            .subscribeOn(Schedulers.computation())
            .subscribe()

        // background tasks
        Single.merge(listOf(appComponentObservable().flatMap {
                    // The component is stored here before setupOneSignal is subscribed, and
                    // reading appComponent before this runs throws
                    // UninitializedPropertyAccessException. The Realm, Fresco and Crashlytics
                    // Singles each have their own subscribeOn, so they run in parallel with this
                    // chain and finish in any order.
                    appComponent = it
                    // Returning this Single makes flatMap run OneSignal setup only after the
                    // component exists.
                    setupOneSignal(appComponent)
                },
                Single.fromCallable { setupRealm() }.subscribeOn(Schedulers.computation()),
                Single.
                        fromCallable { setupFresco() }.
                        subscribeOn(Schedulers.computation()),
                Single.
                        fromCallable { setupCrashlytics() }.
                        subscribeOn(Schedulers.computation()))).
                subscribe()
        trace.stop()
    }

    private fun setupTaplytics() {
        var trace = FirebasePerformance.startTrace("Setup Taplytics")
        Taplytics.startTaplytics(this, "YOUR_TAPLYTICS_API_KEY")
        trace.stop()
    }

    /**
     * The handlers are built and injected inside the callable, so injection happens on a
     * computation thread just before OneSignal receives them.
     */
    private fun setupOneSignal(appComp:AppComponent):Single<Unit> {
        return Single.fromCallable {
            OneSignal
                    .startInit(this)
                    .setNotificationOpenedHandler(NotificationOpenedHandler().apply { appComp.inject(this) })
                    .setNotificationReceivedHandler(NotificationReceivedHandler().apply { appComp.inject(this) })
                    .setInFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .init()
        }.subscribeOn(Schedulers.computation())
    }

    private fun setupRealm() {
        var trace = FirebasePerformance.startTrace("Setup Realm")
        Realm.init(this)
        // Version 1 with MatchSchemaMigration means a store at version 0 is migrated on open:
        // oldVersion 0 and newVersion 1 add the two Match fields.
        var config: RealmConfiguration = RealmConfiguration.Builder()
                .schemaVersion(1).migration(MatchSchemaMigration()).build()
        Timber.d("Setup Realm:%s", Thread.currentThread())
        Realm.setDefaultConfiguration(config)
        trace.stop()
    }

    private fun setupCrashlytics() {
        var trace = FirebasePerformance.startTrace("Setup Crashlytics")
        var crashlyticsKit:Crashlytics = Crashlytics.Builder()
                .core(CrashlyticsCore.Builder()
                        .disabled(false).build())
                .build()
        Timber.d("Setup Crashlytics:%s", Thread.currentThread())
        Fabric.with(this, crashlyticsKit)
        // The tree is planted after Fabric.with has started Crashlytics. Because this step runs
        // concurrently, Timber calls in the other background steps may run before it exists.
        Timber.plant(CrashlyticsTree(Log.DEBUG))
        trace.stop()
    }

    private fun setupFresco() {
        var trace = FirebasePerformance.startTrace("Setup Fresco")
        Timber.d("Setup Fresco:%s", Thread.currentThread())
        // Fresco fetches images through OkHttp with the client from buildFrescoHttpClient.
        Fresco.initialize(this,
                OkHttpImagePipelineConfigFactory
                        .newBuilder(this, buildFrescoHttpClient()).build())
        trace.stop()
    }

    private fun setupStetho() {
        var trace = FirebasePerformance.startTrace("Setup Stetho")
        trace.stop()
    }
    private fun setupFacebook() {
        var trace = FirebasePerformance.startTrace("Setup Facebook")
        trace.stop()
    }

    private fun setupEasyImage() {
        var trace = FirebasePerformance.startTrace("Setup EasyImage")
        EasyImage.configuration(this)
                .setImagesFolderName(getString(R.string.app_name))
        trace.stop()
    }

    private fun setupTimber() {
            var trace = FirebasePerformance.startTrace("Setup Timber")
            trace.stop()
    }

    /**
     * Called only through appComponentObservable, so the component is built on a computation
     * thread.
     */
    private fun buildAppComponent():AppComponent {
        var trace = FirebasePerformance.startTrace("Setup Dagger")
        var appComponent = DaggerAppComponent
                .builder()
                .appModule(AppModule(this))
                .build()
        trace.stop()
        return appComponent
    }

    private fun appComponentObservable():Single<AppComponent> {
        return Single.fromCallable { buildAppComponent() }.subscribeOn(Schedulers.computation())
    }

    private fun setupCalligraphy() {
        var trace = FirebasePerformance.startTrace("Setup Application Default Font")
        CalligraphyConfig.initDefault(
                CalligraphyConfig.
                        Builder().
                        setDefaultFontPath("fonts/GothamRnd-Medium.otf").
                        setFontAttrId(R.attr.fontPath).
                        build())
        trace.stop()
    }

    private fun buildFrescoHttpClient():OkHttpClient {
        var trace = FirebasePerformance.startTrace("Setup Fresco OKHttpClient")
        // Sets a connect timeout of 5 s, a write timeout of 30 s and a read timeout of 60 s on a
        // builder from HttpClients for image downloads.
        val httpClient:OkHttpClient = HttpClients.newBuilder()
                .writeTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .connectTimeout(5L, TimeUnit.SECONDS)
                .build()
        trace.stop()
        return httpClient
    }

    class MatchSchemaMigration:RealmMigration {
        override fun migrate(realm:DynamicRealm, oldVersion:Long, newVersion:Long) {
            Timber.d("Realm:%d - %d", oldVersion, newVersion)
            if (oldVersion < 1) {
                // The !! throws if the stored schema has no Match class. The hasField checks skip
                // fields that already exist, so rerunning the step leaves such a store unchanged.
                realm.schema.get("Match")!!.run {
                    if (hasField("uiStoryShowedReachMaxReplies") == false)
                        addField("uiStoryShowedReachMaxReplies", java.util.Date::class.java) // version 1
                    if (hasField("uiStoryShowedExpired") == false)
                        addField("uiStoryShowedExpired", java.util.Date::class.java) // version 1
                }
            }
        }
    }

    companion object {
        /**
         * It is set once by the background component chain in onCreate, and the private setter
         * leaves other classes only able to read it.
         */
        lateinit var appComponent:AppComponent
            private set
        private lateinit var application:Application
    }
}
