/*
 * Checks that Dagger members injectors, constructed directly with one Provider per constructor
 * parameter, write every provided value into their target. Each value is a fresh object: a
 * null-returning proxy for interfaces, a ContextWrapper for Context, and otherwise an instance
 * allocated without running a constructor. The target is also allocated bare, so no Android
 * lifecycle or graph runs. After injectMembers, every instance field up the target's class chain
 * is read (Lazy fields are unwrapped), and each provided value must be found there by identity.
 */
package com.draralin

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import com.draralin.analytics.TrackJobInjector
import com.draralin.jobqueue.job.*
import com.draralin.notificaion.onesignal.OneSignalNotificationReceiverInjector
import com.draralin.notificaion.onesignal.OneSignalNotificationServiceInjector
import com.draralin.ui.ImageViewerActivityMembersInjector
import com.draralin.ui.SplashActivityMembersInjector
import com.draralin.ui.audio.AudioRecorderPresenterMembersInjector
import com.draralin.ui.chat.ChatPresenterMembersInjector
import com.draralin.ui.chat.room.RoomPresenterMembersInjector
import com.draralin.ui.main.MainPresenterMembersInjector
import com.draralin.ui.match.MatchFragmentMembersInjector
import com.draralin.ui.match.MatchPresenterMembersInjector
import com.draralin.ui.match.reply.ReplyPresenterMembersInjector
import com.draralin.ui.match.story.StoryPresenterMembersInjector
import com.draralin.ui.match.story.create.CreateMatchActivityMembersInjector
import com.draralin.ui.match.story.create.CreateMatchPresenterMembersInjector
import com.draralin.ui.match.story.detail.StoryDetailMembersInjector
import com.draralin.ui.register.RegisterMembersInjector
import com.draralin.ui.register.record.IntroAudioActivityMembersInjector
import com.draralin.ui.register.record.IntroAudioPresenterMembersInjector
import com.draralin.ui.user.edit.EditProfileMembersInjector
import com.draralin.ui.user.intro.UpdateIntroMembersInjector
import com.draralin.ui.user.profile.MyProfileMembersInjector
import com.draralin.ui.user.profile.UserProfileMembersInjector
import com.draralin.ui.widgets.AlertDialogFragmentMembersInjector
import dagger.Lazy
import dagger.MembersInjector
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import javax.inject.Provider

/**
 * The graph's injectors used as instances: built from their providers, injectMembers fills the target.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InjectorsTest {

    /**
     * Reads the Unsafe singleton through reflection. Its allocateInstance creates an object
     * without calling any constructor.
     */
    private val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
    private fun allocate(type: Class<*>) = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, type)

    /** One stand-in value per constructor provider; the target is allocated bare so no graph runs. */
    private fun assertInjects(injector: Class<*>) {
        // single() requires exactly one public constructor, and each of its parameters must be a
        // Provider of something.
        val ctor = injector.constructors.single()
        val values = ctor.genericParameterTypes.map { t ->
            val type = (t as ParameterizedType).actualTypeArguments[0] as Class<*>
            when {
                // Every interface parameter gets its own proxy, so each value has a distinct
                // identity for the final check.
                type.isInterface -> Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, _ -> null }
                // Context is abstract and cannot be allocated directly, so an empty ContextWrapper
                // stands in for it.
                type == Context::class.java -> ContextWrapper(null)
                else -> allocate(type)
            }
        }
        // Expects exactly one instance method besides injectMembers and takes the target type from
        // its first parameter. single() throws if there are none or several.
        val targetType = injector.declaredMethods.single { it.name != "injectMembers" && !Modifier.isStatic(it.modifiers) }.parameterTypes[0]
        val target = allocate(targetType)
        @Suppress("UNCHECKED_CAST")
        (ctor.newInstance(*values.map { v -> Provider { v } }.toTypedArray()) as MembersInjector<Any>).injectMembers(target)
        // Walks from the target class up through its superclasses and reads every non-static
        // field. A Lazy field is resolved with get() so the object inside is compared.
        val held = generateSequence<Class<*>>(targetType) { it.superclass }.flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) }
            .map { f -> f.isAccessible = true; f.get(target).let { if (it is Lazy<*>) it.get() else it } }.toList()
        // A failure names the injector and the missing value's first interface, or its class when
        // it has none.
        values.forEach { v -> assertTrue("${injector.simpleName} leaves a ${v.javaClass.interfaces.firstOrNull() ?: v.javaClass} unset", held.any { it === v }) }
    }

    @Test
    fun contextFactoryAndServiceJobAndPushInjectorsFillTheirTargets() {
        val app = RuntimeEnvironment.getApplication()
        // ContextFactory over an AppModule must return exactly the application it was built with.
        assertSame(app, ContextFactory(AppModule(app)).get())
        // Injectors for the event service, jobs and push handlers.
        listOf(EventServiceMembersInjector::class, TrackJobInjector::class, LeaveRoomJobInjector::class,
            UpdateReadCompetitionTimeJobInjector::class, UpdateUserProfileJobInjector::class, MatchEventJobInjector::class,
            UpdateReadMatchTimeJobInjector::class, UserEventJobInjector::class, UpdateReadMessageTimeJobInjector::class,
            OneSignalNotificationReceiverInjector::class, OneSignalNotificationServiceInjector::class,
            CompetitionEventJobInjector::class, MessageEventJobInjector::class, RoomEventJobInjector::class,
            UpdateMeForThirdPartyJobInjector::class, CleanResourcesAfterUpdateRoomsJobInjector::class,
        ).forEach { assertInjects(it.java) }
    }

    @Test
    fun screenAndPresenterInjectorsFillTheirTargets() {
        // Injectors for activities, fragments and presenters; each list is checked by the same
        // assertInjects.
        listOf(SplashActivityMembersInjector::class, RegisterMembersInjector::class, IntroAudioActivityMembersInjector::class,
            IntroAudioPresenterMembersInjector::class, MainPresenterMembersInjector::class, MatchPresenterMembersInjector::class,
            MatchFragmentMembersInjector::class, StoryPresenterMembersInjector::class, CreateMatchActivityMembersInjector::class,
            ReplyPresenterMembersInjector::class, CreateMatchPresenterMembersInjector::class, RoomPresenterMembersInjector::class,
            ImageViewerActivityMembersInjector::class, EditProfileMembersInjector::class, UpdateIntroMembersInjector::class,
            MyProfileMembersInjector::class, UserProfileMembersInjector::class, AlertDialogFragmentMembersInjector::class,
            StoryDetailMembersInjector::class, ChatPresenterMembersInjector::class, AudioRecorderPresenterMembersInjector::class,
        ).forEach { assertInjects(it.java) }
    }
}
