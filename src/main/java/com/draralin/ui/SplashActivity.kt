/*
 * Launch screen that picks the first real screen: MainActivity for a signed-in user,
 * RegisterActivity otherwise. It then finishes itself so back navigation does not return here. It
 * reports create, start and resume times to AppStartTrace.
 */
package com.draralin.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.google.firebase.perf.metrics.AppStartTrace
import com.draralin.DraralinApplication
import com.draralin.api.user.UserRepository
import com.draralin.ui.main.MainActivity
import com.draralin.ui.register.RegisterActivity
import javax.inject.Inject

class SplashActivity : AppCompatActivity() {
    @Inject lateinit var userManager: UserRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        // Recorded before super.onCreate so the timestamp is taken at the start of creation.
        AppStartTrace.setLauncherActivityOnCreateTime("com.draralin.ui.SplashActivity")
        super.onCreate(savedInstanceState)

        // Injection must come before isSignedIn is read, since userManager is lateinit.
        DraralinApplication.appComponent.inject(this)
        val intent = if (userManager.isSignedIn) {
            Intent(this, MainActivity::class.java)
        } else {
            Intent(this, RegisterActivity::class.java)
        }
        this.startActivity(intent)
        finish()
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.draralin.ui.SplashActivity")
        super.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.draralin.ui.SplashActivity")
        super.onStart()
    }
}
