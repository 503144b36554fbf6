/*
 * Full-screen viewer for an image whose URI arrives as the launching intent's data, shown in a
 * zoomable PhotoDraweeView under a toolbar with an up button. It reports lifecycle times to
 * Firebase's AppStartTrace. It also passes one analytics event name to timeEvent on create and to
 * track on destroy.
 */
package com.draralin.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import com.google.firebase.perf.metrics.AppStartTrace
import com.draralin.R
import com.draralin.R as ViewIds
import com.draralin.DraralinApplication
import com.draralin.analytics.AnalyticsManager
import javax.inject.Inject
import me.relex.photodraweeview.PhotoDraweeView

class ImageViewerActivity : AppCompatActivity() {
    @Inject lateinit var analyticsManager: AnalyticsManager

    init {
        // Injection runs at construction, so analyticsManager is set before onCreate uses it, and
        // appComponent must already exist by then.
        DraralinApplication.appComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.draralin.ui.ImageViewerActivity")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_image_viewer)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.id.toolbar))
        getSupportActionBar()?.also { supportActionBar ->
            supportActionBar.setDisplayHomeAsUpEnabled(true)
        }

        findViewById<PhotoDraweeView>(ViewIds.id.photoDraweeView).also { imageView ->
            intent.also {
                imageView.setPhotoUri(it.data)
            }
        }

        analyticsManager.timeEvent("Open image message")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses the exact string given to timeEvent in onCreate; the two must stay identical to
        // pair up.
        analyticsManager.track("Open image message")
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.draralin.ui.ImageViewerActivity")
        super.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.draralin.ui.ImageViewerActivity")
        super.onStart()
    }
}
