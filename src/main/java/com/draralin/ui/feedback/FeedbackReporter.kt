/*
 * Offers ways to send a problem report: if none of a fixed list of Messenger or Facebook packages
 * is installed it goes straight to an e-mail chooser, otherwise it shows a list dialog. The dialog
 * shows a Messenger entry only for the full Messenger app, then the Facebook page and e-mail
 * entries, and the callback picks the action by item id. The e-mail path addresses a fixed support
 * mailbox and puts the user's name and id in the subject. Both Facebook actions fall back to a web
 * URL when no app takes the intent.
 */
package com.draralin.ui.feedback

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.graphics.Color
import android.net.Uri
import timber.log.Timber
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem
import com.draralin.R
import com.draralin.ui.isPackageInstalled
import com.draralin.ui.showDialogSafely

class FeedbackReporter(private val context: Context, private val meId: String, private val meName: String) {
  private val packageMgt = context.packageManager
  /**
   * Computed once at construction; findMessengerPackage uses packageMgt, which is declared above,
   * so these two must keep this order.
   */
  private val messengerPackage = findMessengerPackage()

  /**
   * Items are added as Messenger, page, e-mail, but selection is matched by the ids given to the
   * builders, not by position.
   */
  fun showReportDialog() = if (messengerPackage == null) sendEmail() else
    MaterialDialog.Builder(context)
          .title(R.string.report_title)
          .content(R.string.report_content)
          .adapter(MaterialSimpleListAdapter(object : MaterialSimpleListAdapter.Callback {
            override fun onMaterialListItemSelected(dialog: MaterialDialog, index: Int, item: MaterialSimpleListItem) {
              if (item.id == 0L) {
                // E-mail chosen
                sendEmail()
                dialog.dismiss()
              } else if (item.id == 1L) {
                val uri = Uri.parse("https://m.me/exampleapp")
                // If no app handles the link, startActivity throws and the Facebook page opener is
                // tried instead.
                try {
                  context.startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
                    `package` = "com.facebook.orca"
                  })
                } catch (e: Exception) {
                  openFacebookPage()
                }

                dialog.dismiss()
              } else if (item.id == 2L) {
                openFacebookPage()
                dialog.dismiss()
              }
            }
          }).apply {
            // find returns the first installed package and this one is first in the list, so it
            // wins whenever installed; with only Lite or Facebook present, just page and e-mail
            // are offered.
            if (messengerPackage == "com.facebook.orca") {
              add(MaterialSimpleListItem.Builder(context).id(1)
                  .content(R.string.report_via_messenger)
                  .icon(R.drawable.com_facebook_send_button_icon)
                  .backgroundColor(Color.BLACK)
                  .build())
            }

            add(MaterialSimpleListItem.Builder(context).id(2)
                .content(R.string.report_via_fb)
                .icon(R.drawable.com_facebook_send_button_icon)
                .backgroundColor(Color.BLACK)
                .build())
            add(MaterialSimpleListItem.Builder(context).id(0)
                .content(R.string.report_via_email)
                .icon(R.drawable.ic_email)
                .backgroundColor(Color.WHITE)
                .build())
          }, null)
          .build().showDialogSafely()

  private fun sendEmail() {
    Timber.d("Show email chooser")
    val emailIntent = Intent(android.content.Intent.ACTION_SEND)
    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "來自用戶 $meName ($meId) 的問題回報")
    emailIntent.type = "message/rfc822"
    val chooser = Intent.createChooser(emailIntent, context.getString(R.string.report_via_email))
    // Lists every activity that accepts the e-mail intent, queried before the loop changes that
    // intent's package.
    val resInfo = packageMgt.queryIntentActivities(emailIntent, 0)
    val intentList = ArrayList<LabeledIntent>()
    // Gmail becomes the chooser's target, other mail apps are offered as extra entries
    for (info in resInfo) {
      run {
        val pkgName = info.activityInfo.packageName

        // Package names are matched by substring, not exact name.
        if (pkgName.contains("android.gm")) {
          emailIntent.`package` = pkgName
        } else if (pkgName.contains("android.email")) {
          (emailIntent.clone() as Intent).run {
            `package` = null
            component = ComponentName(pkgName, info.activityInfo.name)
            intentList.add(LabeledIntent(this, pkgName, info.loadLabel(packageMgt), info.icon))
          }
        }
      }
    }

    // Adds the other mail apps as extra chooser entries; an empty list adds none.
    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray())
    context.startActivity(chooser)
  }

  private fun findMessengerPackage(): String? {
    // Ordered by preference, since find stops at the first installed package.
    val packages = listOfNotNull(
        "com.facebook.orca", // Messenger
        "com.facebook.mlite", // Messenger Lite
        "com.facebook.lite", // Facebook Lite
        "com.facebook.katana" // Facebook
    )

    return packages.find { packageMgt.isPackageInstalled(it) }
  }

  private fun openFacebookPage() {
    try {
      // The fb scheme needs an app that handles it; otherwise startActivity throws and the https
      // page opens instead.
      context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1000000000000000")))
    } catch (e: Exception) {
      context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp")))
    }
  }
}
