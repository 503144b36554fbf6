package com.draralin

import org.junit.runners.model.FrameworkMethod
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
}
