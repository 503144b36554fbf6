package com.draralin

import backend.BackendServer
import com.facebook.internal.FacebookInitProvider
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric with the host's part of the start: SoLoader in test mode before the application
 * (and so Fresco) starts.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        Class.forName("com.facebook.soloader.SoLoader", true, sandbox.robolectricClassLoader)
                .getMethod("setInTestMode").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    companion object {
        /**
         * The rest of the host's part, once the application exists: the backend replacement on
         * localhost with the settings that point the app at it, facebook-core's init provider (a
         * device starts it from the merged manifest; Robolectric starts no providers), and the wait
         * for the graph that the application builds in the background.
         */
        fun startHost(): BackendServer {
            val server = BackendServer.start()
            server.install()
            Robolectric.setupContentProvider(FacebookInitProvider::class.java)
            val deadline = System.currentTimeMillis() + 10_000
            while (runCatching { DraralinApplication.appComponent }.isFailure && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
            }
            return server
        }
    }
}
