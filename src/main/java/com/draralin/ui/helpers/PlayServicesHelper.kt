/*
 * Activity extensions that check Google Play services, record the installed services version as an
 * analytics property and report failures. checkPlayServices shows a resolution dialog or a
 * blocking alert, and handleResolutionResult handles the result of that dialog, matched by a
 * shared request code.
 */
package com.draralin.ui.helpers

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog
import timber.log.Timber
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.draralin.R
import com.draralin.analytics.AnalyticsManager

/**
 * Shared by the error dialog and handleResolutionResult to recognise this request.
 */
private const val GMS_REQUEST_CODE = 2321

fun Activity.getPlayServicesVersion(): Int {
    // Returns -1 when the package lookup throws for any reason, for example when the package is
    // not installed.
    return try {
        packageManager.getPackageInfo("com.google.android.gms", 0).let { it.versionCode }
    } catch (ignore: Exception) {
        -1
    }
}

fun Activity.checkPlayServices(analyticsManager: AnalyticsManager): Boolean {
    val googleVersion = getPlayServicesVersion()
    analyticsManager.propertySink.setProperty("gms_version", googleVersion)
    val googleAPI = GoogleApiAvailability.getInstance()
    val result = googleAPI.isGooglePlayServicesAvailable(this)

    if (result != ConnectionResult.SUCCESS) {
        analyticsManager.track("Gms unavailable", hashMapOf(
                "conn_result" to googleAPI.getErrorString(result),
                "ver" to googleVersion))

        if (googleAPI.isUserResolvableError(result)) {
            // Cancelling the resolution dialog finishes the activity.
            googleAPI.getErrorDialog(this, result, GMS_REQUEST_CODE) {
                finish() // Cancel action
            }.show()
        } else {
            Timber.e("Google play service unavailable and not user resolvable - result code:%s(%d)",
                    googleAPI.getErrorString(result), result)
            // The alert cannot be cancelled, and confirming it finishes the activity.
            AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(getString(R.string.common_google_play_services_unsupported_text, getString(R.string.app_name)))
                    .setPositiveButton(R.string.confirm) { _, _ -> finish() }
                    .show()
        }
        // Returns false on every non-success result, whichever dialog was shown.
        return false
    }
    return true
}

fun Activity.handleResolutionResult(analyticsManager: AnalyticsManager, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    if (requestCode == GMS_REQUEST_CODE) {
        // Any result other than OK runs the check again, which may show the dialog again; the
        // request counts as handled either way.
        if (resultCode != Activity.RESULT_OK) {
            checkPlayServices(analyticsManager)
        }
        return true
    }
    return false
}
