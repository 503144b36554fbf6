/*
 * Watches a Firebase value holding minimum and suggested versions and, on every change, compares
 * them with the running version to show a blocking or an optional dialog that leads to the Play
 * Store. Store details fetched through the API are cached in latestVersion and supply the release
 * note. A dialog gets that note when built if the cached version reaches the version it asks for,
 * and again when a later fetch completes. When neither threshold is above the current version, a
 * newer store version goes to the callback from setOnNewVersion.
 */
package com.draralin.ui.sys

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.database.FirebaseDatabase
import com.draralin.R
import com.draralin.api.QueryObservables
import com.draralin.api.ValueEvent
import com.draralin.api.DraralinApi
import com.draralin.api.retry.compose
import com.draralin.ui.createConfirmDialog
import com.draralin.ui.dismissDialogSafely
import com.draralin.ui.showDialogSafely
import com.draralin.rx.consumeError as emptyErrorHandle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable
import okhttp3.ResponseBody
import timber.log.Timber
import java.util.Locale
import java.util.concurrent.TimeUnit

class UpdateChecker(
		private val context: Context,
		private val apiService: DraralinApi,
		private val firebaseDatabase: FirebaseDatabase) {

	companion object {
		/**
		 * Tries the market: scheme first; if starting that intent throws, it falls back to the web
		 * listing for the same package name.
		 */
		fun openStore(context: Context) {
			try {
				context.startActivity(
						Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")))
			} catch (e: Exception) {
				context.startActivity(
						Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")))
			}
		}

		/**
		 * It cannot be cancelled, and autoDismiss(false) keeps it open after the button opens the
		 * store, so the user cannot get past it.
		 */
		fun buildForceUpdateDialog(context: Context): MaterialDialog.Builder {
			return context
					.createConfirmDialog(
							R.string.force_update_dialog_title,
							null,
							positiveBtnRes = R.string.force_update_dialog_action,
							negativeBtnRes = null)
					.cancelable(false)
					.autoDismiss(false)
					.onPositive { _, _ ->
						openStore(context)
					}
					.content(R.string.force_update_dialog_content_no_release_note)
		}
	}

	private var subscription: Disposable? = null
	/**
	 * Example: language "en" and country "US" give "en_US".
	 */
	private val localeTag: String = Locale.getDefault().let {
		"${it.language}_${it.country}"
	}
	/**
	 * Set by requestVersion on each successful fetch and null until the first one completes.
	 */
	private var latestVersion: PlayPackageInfo? = null
	private var forceUpdateDialog: MaterialDialog? = null
	private var suggestUpdateDialog: MaterialDialog? = null
	private var onNewVersion: ((PlayPackageInfo) -> Unit)? = null

	fun checkForUpdates() {
		val apiVersionRef = FirebaseDatabase.getInstance().reference.child("api/versions")
		// Emits on each value change, so a threshold raised at runtime shows the dialogs again.
		// The casts expect a map with string "min" and "suggest" entries; a failure goes to
		// Timber::e and ends this subscription.
		subscription = QueryObservables(apiVersionRef).observeValue()
				.map(Function<ValueEvent, Map<*, *>> { it.snapshot.value as Map<*, *> })
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe( {
					val minVersion = Version.parse(it["min"] as String)
					val suggestVersion = Version.parse(it["suggest"] as String)
					Timber.d("current version:%s - min version:%s - suggest version:%s",
							Version.current,
							minVersion,
							suggestVersion)

					// Old dialogs are closed first, so each emission leaves at most one dialog
					// open.
					forceUpdateDialog?.dismissDialogSafely()
					suggestUpdateDialog?.dismissDialogSafely()

					// A zero version turns a threshold off. Example: with current 1.2.0, min 1.3.0
					// and suggest 1.4.0, the forced branch wins because it is checked first.
					if (!minVersion.isZero() && minVersion > Version.current) {
						val dialog = buildForceUpdateDialog(context)
								.apply { addReleaseNote(this, minVersion) }
								.build()
						forceUpdateDialog = dialog
						dialog.showDialogSafely()

						refreshReleaseNote()
					} else if (!suggestVersion.isZero() && suggestVersion > Version.current) {
						val dialog = context.createConfirmDialog(
								R.string.suggest_update_dialog_title,
								null,
								positiveBtnRes = R.string.suggest_update_dialog_action,
								negativeBtnRes = R.string.cancel,
								iconResId = R.drawable.ic_system_update_alt)
								.cancelable(true)
								.onPositive( { _, _ ->
									openStore(context)
								})
								.apply {
									addReleaseNote(this, suggestVersion)
								}
								.build()
						suggestUpdateDialog = dialog
						dialog.showDialogSafely()

						refreshReleaseNote()
					} else if (latestVersion != null) {
						// A cached store version avoids a new request. The callback runs only when
						// that version is newer than the running one.
						if ((latestVersion as PlayPackageInfo).version > Version.current)
							onNewVersion?.invoke(latestVersion as PlayPackageInfo)
					} else {
						requestVersion()
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe( {
									if (it.version > Version.current)
										onNewVersion?.invoke(it)
								}, ::emptyErrorHandle)
					}
				}, Timber::e)

		refreshReleaseNote()
	}

	private fun addReleaseNote(builder: MaterialDialog.Builder, version: Version) {
		latestVersion?.apply {
			// The note is added only when the cached version is at least the required one;
			// otherwise the builder keeps its current content.
			if (this@apply.version >= version) {
				builder.content(R.string.force_update_dialog_content_with_release_note,
						this@apply.releaseNote)
			}
		}
	}

	private fun requestVersion(): Observable<PlayPackageInfo> {
		return apiService.getPlayStoreDetails(localeTag).compose(100, TimeUnit.MILLISECONDS, 10, 10, 10000L)
				.map(Function<ResponseBody, PlayPackageInfo> { PlayPackageInfo.parse(it.string()) })
				.doOnNext(Consumer<PlayPackageInfo> { version ->
					latestVersion = version
				})
	}

	// Puts the release note of the latest package into any open update dialog.
	private fun refreshReleaseNote() {
		requestVersion()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe( { response ->
					if (response.releaseNote.isNotEmpty()) {
						// The forced dialog is updated whether or not it is showing, and the
						// suggested one only while it is visible.
						forceUpdateDialog?.setContent(R.string.force_update_dialog_content_with_release_note,
								response.releaseNote)

						suggestUpdateDialog?.run {
							if (isShowing) {
								setContent(R.string.force_update_dialog_content_with_release_note,
										response.releaseNote)
							}
						}
					}
				}, ::emptyErrorHandle)
	}

	fun setOnNewVersion(onNewVersion: (PlayPackageInfo) -> Unit) {
		this.onNewVersion = onNewVersion
	}

	fun dispose() {
		// Only the Firebase listener is stopped here.
		subscription?.dispose()
	}
}
