/*
 * Small Android UI helpers written as extension functions. They include color and text-appearance
 * wrappers over the support library, and show and dismiss calls for snackbars and dialogs that
 * skip work when their context is a finishing Activity. There are also builders for non-cancelable
 * Material confirm and alert dialogs. Tour-guide coloring helpers, a touch-area expander and an
 * installed-package check round out the set.
 */
package com.draralin.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Handler
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.widget.TextViewCompat
import android.view.TouchDelegate
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.draralin.R
import tourguide.tourguide.Pointer
import tourguide.tourguide.ToolTip

@Suppress("DEPRECATION")
internal fun getColorCompat(colorRes: Int, context: Context) =
    ContextCompat.getColor(context, colorRes)

@Suppress("DEPRECATION")
internal fun TextView.setTextAppearanceCompat(styleRes: Int) {
    TextViewCompat.setTextAppearance(this, styleRes)
}

fun Snackbar.showSnackbarSafely() {
    val context = this.context
    // Only an Activity context can count as finishing; any other context passes the check and the
    // snackbar is shown.
    if (context.isActivityFinishing()) {
        return
    }

    this.show()
}

fun Dialog.dismissDialogSafely() {
    val context = this.context
    if (context.isActivityFinishing()) {
        return
    }

    this.dismiss()
}

fun Dialog.showDialogSafely() {
    val context = this.context
    if (context.isActivityFinishing()) {
        return
    }

    this.show()
}

fun Dialog.dismissDialogDelayed(delay: Long): Dialog {
    // Handler() binds to the calling thread's Looper, so this must be called on a thread that has
    // one, usually the main thread. The dismissal then runs there after delay milliseconds and
    // still checks for a finishing Activity.
    Handler().postDelayed({
        this.dismissDialogSafely()
    }, delay)

    return this
}

fun Context.isActivityFinishing(): Boolean {
    if (this is Activity) {
        if (this.isFinishing) {
            return true
        }
    }

    return false
}

fun Context.createConfirmDialog(@StringRes titleRes: Int? = null,
                                @StringRes messageRes: Int? = null,
                                @StringRes positiveBtnRes: Int? = R.string.confirm,
                                @StringRes negativeBtnRes: Int? = R.string.cancel,
                                iconResId: Int = R.drawable.ic_warning_black_48dp): MaterialDialog.Builder {
    // A null argument leaves that part of the dialog unset, so passing negativeBtnRes = null gives
    // a dialog with only a positive button.
    return MaterialDialog.Builder(this)
        .cancelable(false)
        .iconRes(iconResId)
        .limitIconToDefaultSize().apply {
            titleRes?.let { this.title(it) }
            messageRes?.let { this.content(it) }
            positiveBtnRes?.let { this.positiveText(it) }
            negativeBtnRes?.let { this.negativeText(it) }
        }
}

fun Context.createAlertDialog(@StringRes titleRes: Int? = R.string.ERR_UNHANDLED_TITLE,
                              @StringRes positiveBtnRes: Int? = R.string.confirm,
                              iconResId: Int = R.drawable.ic_warning_black_48dp): MaterialDialog.Builder {
    return MaterialDialog.Builder(this)
            .cancelable(false)
            .iconRes(iconResId)
            .limitIconToDefaultSize().apply {
                titleRes?.let { this.title(it) }
                positiveBtnRes?.let { this.positiveText(it) }
            }
}

fun Pointer.setTourGuidePrimaryColor(context: Context): Pointer {
    return this.setColor(ContextCompat.getColor(context, R.color.colorPrimary))
}

fun ToolTip.setTourGuideBackgroundColor(context: Context): ToolTip {
    return this.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
}

fun Snackbar.styleSnackbar(): Snackbar {
    val context = this.context
    val textColor = getColorCompat(R.color.colorBadge, context)
    this.setActionTextColor(textColor)
    this.view.setBackgroundColor(getColorCompat(R.color.colorPrimary, this.context))
    return this
}

/**
 * Expands the hitRect of the given view by the given amount.
 */
fun View.expandTouchArea(touchIncreaseSize: Int) {
    // Example: a hit rect of (10, 10, 50, 50) with touchIncreaseSize 8 becomes (2, 2, 58, 58), in
    // the parent's coordinates.
    val bounds = Rect()
    this.getHitRect(bounds)
    bounds.left -= touchIncreaseSize
    bounds.top -= touchIncreaseSize
    bounds.right += touchIncreaseSize
    bounds.bottom += touchIncreaseSize

    if (this.parent is View) {
        val parent = this.parent as View
        // A view holds a single TouchDelegate, so this replaces any delegate already set on the
        // parent; only one child per parent can be expanded this way. Nothing happens when the
        // parent is not a View.
        parent.touchDelegate = TouchDelegate(bounds, this)
    }
}

fun PackageManager.isPackageInstalled(packageName: String): Boolean {
    return try {
        // getPackageInfo throws NameNotFoundException for an unknown package, which is turned into
        // false; the returned info is ignored.
        getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
