/*
 * Lets the user change notification sound and vibration. On Android O and above it offers a button
 * that opens the system's notification settings for this app. Below O it shows a two-item
 * multi-choice list, pre-checked from stored preferences, and writes the choice back to
 * preferences and to OneSignal.
 */
package com.draralin.ui.notification

import android.content.Context
import android.content.Intent
import android.os.Build
import timber.log.Timber
import com.afollestad.materialdialogs.MaterialDialog
import com.onesignal.OneSignal
import com.draralin.R
import com.draralin.model.PreferenceStore
import com.draralin.ui.showDialogSafely

class NotificationSettingsDialog(private val context: Context,
                                 private val sharedPreference: PreferenceStore) {

    /**
     * Both flags are read once, when the object is built, and default to true, so a later show
     * from the same instance pre-checks the values from that time.
     */
    private val soundEnabled
            = sharedPreference.getBooleanOrDefault("notification_sound_enabled", true)

    private val vibrateEnabled
            = sharedPreference.getBooleanOrDefault("notification_vibrate_enabled", true)

    fun showNotificationSettings() {
        // On O and above the dialog only launches the system settings screen, passing the package
        // name as the extra, and stores nothing itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MaterialDialog.Builder(context)
                    .title(R.string.notification_setting_btn)
                    .content(R.string.notification_setting_content_ver_o)
                    .positiveText(R.string.notification_setting_content_ver_o_positive_btn)
                    .iconRes(R.drawable.ic_warning_black_48dp)
                    .limitIconToDefaultSize()
                    .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                        val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS").apply {
                            putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                        }
                        context.startActivity(intent)
                    })
                    .build()
                    .showDialogSafely()
        } else {
            // Indices follow the item order: 0 is sound and 1 is vibrate. For example, sound on
            // and vibrate off gives [0], so only the sound item is checked.
            val list = arrayListOf<Int>().apply {
                if (soundEnabled) add(0)
                if (vibrateEnabled) add(1)
            }

            MaterialDialog.Builder(context)
                    .title(R.string.notification_setting_btn)
                    .items(context.getString(R.string.notification_setting_sound),
                            context.getString(R.string.notification_setting_vibrate))
                    .itemsCallbackMultiChoice(list.toTypedArray()) { dialog, which, text ->
                        val isSoundEnabled = which.contains(0)
                        val isVibrateEnabled = which.contains(1)
                        Timber.d("Sound:%s - Vibrate:%s", isSoundEnabled, isVibrateEnabled)
                        // The same two booleans go to preferences and to OneSignal, so both stay
                        // in step.
                        sharedPreference.putBoolean("notification_sound_enabled", isSoundEnabled)
                        sharedPreference.putBoolean("notification_vibrate_enabled", isVibrateEnabled)

                        OneSignal.enableSound(isSoundEnabled)
                        OneSignal.enableVibrate(isVibrateEnabled)
                        true
                    }
                    .positiveText(R.string.save)
                    .build()
                    .showDialogSafely()
        }
    }

    companion object {
    }
}
