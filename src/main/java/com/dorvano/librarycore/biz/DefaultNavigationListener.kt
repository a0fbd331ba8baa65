/*
 * Turns navigation menu selections for one host activity into app-level actions: an about sheet, a
 * share chooser, store rating, the publisher's store listing, and in-app web or contact screens.
 * Store-specific links are picked by AppConfig.isPlayStoreClient, using market: URIs for that
 * store and amzn: URIs otherwise. Outgoing store links go through openUri, which catches and logs
 * launch failures. onExitAskRating and showApp are public for callers outside the menu. Actions
 * report analytics events under the "dg_preference" category.
 */
package com.dorvano.librarycore.biz

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.widget.Button
import com.dorvano.librarycore.R
import com.dorvano.librarycore.configuration.AppConfig
import com.dorvano.librarycore.dependency.Analytics
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.log.Log
import com.dorvano.librarycore.ui.activity.ContactUsActivity
import com.dorvano.librarycore.ui.activity.WebViewActivity
import com.dorvano.librarycore.ui.widget.DgSheetDialog
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * Implements both listener interfaces with the single onNavigationItemSelected method, so one
 * instance can serve a drawer NavigationView and a NavigationBarView.
 */
open class DefaultNavigationListener(private val activity: Activity) :
    NavigationView.OnNavigationItemSelectedListener, NavigationBarView.OnItemSelectedListener {

    /**
     * The TV branch shows AppConfig.appVersion and Build.DISPLAY, and the other branch shows the
     * installed versionName. getPackageInfo runs in both cases, so if it throws, the exception is
     * logged and no dialog appears, even on TV.
     */
    private fun showAbout() {
        try {
            val pInfo: PackageInfo = activity.packageManager.getPackageInfo(AppConfig.packageName, 0)
            val messageBody = if (AppConfig.isTv)
                Html.fromHtml(
                    String.format(
                        "<div style='padding-left:10px;color:#ffffff'><h3>%s v%s</h3>" +
                                "Contact us : contact@publisher.example<br/>" +
                                "Device ID  : %s<br/>" +
                                "Model \t\t: %s " +
                                "</div>", AppConfig.appName, AppConfig.appVersion, AppConfig.deviceId, Build.DISPLAY
                    )
                )
            else
                Html.fromHtml(
                    "<div style='padding-left:10px;color:#ffffff'>" + AppConfig.appName + " v" + pInfo.versionName + "<br/>by" +
                            "<br/><a href='https://publisher.example'>Example Publisher</a>" +
                            "<br/><br/>Device ID - " + AppConfig.deviceId + "<br/></div>"
                )


            val alertDialog = DgSheetDialog(
                activity, "About.", messageBody, R.drawable.dg_icon_white
            )
            // The buttons are looked up inside the dialog's view, and a layout without them just
            // leaves that button unwired rather than crashing.
            val alertOne = alertDialog.dialog.findViewById<Button>(R.id.alert_start_btn)
            if (alertOne != null) {
                alertOne.text = "Website"
                alertOne.visibility = View.VISIBLE
                alertOne.setOnClickListener {
                    alertDialog.dialog.dismiss()
                    val i = Intent(activity, WebViewActivity::class.java)
                    i.putExtra("Title", "About Us")
                    i.putExtra("CustomURL", "https://publisher.example/index.html")
                    activity.startActivity(i)
                }
            }
            val alertTwo = alertDialog.dialog.findViewById<Button>(R.id.alert_end_btn)
            if (alertTwo != null) {
                alertTwo.text = "OK"
                alertTwo.visibility = View.VISIBLE
                alertTwo.setOnClickListener {
                    alertDialog.dialog.dismiss()
                }
            }
            alertDialog.show()
            // Reached only if building and showing the dialog did not throw, so the event counts
            // displayed about sheets.
            Analytics.report("dg_preference", "show_about")
        } catch (ex: Exception) {
            Log.error("About Exception", ex)
        }
    }

    /**
     * On the Play store path this searches by publisher name, while the other path lists apps
     * using this app's own package with showAll=1.
     */
    private fun showMoreApps() {
        val uri: Uri
        if (AppConfig.isPlayStoreClient)
            uri = Uri.parse("market://search?q=pub:\"Example Publisher\"")
        else
            uri = Uri.parse("amzn://apps/android?p=" + AppConfig.packageName + "&showAll=1")
        Analytics.report("dg_preference", "show_more_apps")
        openUri(uri)
    }

    /**
     * Opens the store entry for another package, for example one chosen from a list of related
     * apps, using the same store split as the rest of the class.
     */
    fun showApp(packageName: String) {
        val uri = if (AppConfig.isPlayStoreClient)
            Uri.parse("market://launch?id=$packageName")
        else
            Uri.parse("amzn://apps/android?p=" + packageName + "&showAll=1")
        Analytics.report("dg_preference", "show_apps")

        openUri(uri)
    }

    /**
     * The two branches send the same message and differ only in the store URI appended to it. The
     * chooser is started directly rather than through openUri, so a failure here is not caught in
     * this method.
     */
    private fun shareApp() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        if(AppConfig.isPlayStoreClient){
            val uri = Uri.parse("market://details?id=" + AppConfig.packageName)
            sendIntent.putExtra(Intent.EXTRA_TEXT, "I am using " + AppConfig.appName + ". You can also try to use this app. get the app at " + uri)
        } else {
            val uri = Uri.parse("amzn://apps/android?p=" + AppConfig.packageName)
            sendIntent.putExtra(Intent.EXTRA_TEXT, "I am using " + AppConfig.appName + ". You can also try to use this app. get the app at " + uri)
        }
        sendIntent.type = "text/plain"
        Analytics.report("dg_preference", "show_social")
        activity.startActivity(Intent.createChooser(sendIntent, "Share with"))
    }

    /**
     * ACTION_VIEW lets whichever installed app handles the scheme open the link. If no handler
     * exists, the resulting exception is caught and logged instead of crashing. Request code 2
     * matches the web and contact screens started from the menu.
     */
    private fun openUri(uri: Uri) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivityForResult(intent, 2)
        } catch (ex: Exception) {
            Log.error("Unable to start activity.", ex)
        }
    }

    /**
     * Meant to run when the user leaves. The activity is finished on either button and when the
     * sheet is skipped, so the caller should not finish it itself.
     */
    fun onExitAskRating() {

        val msg = "If you enjoy using " + AppConfig.appName
        val alertDialog = DgSheetDialog(
            activity,
            "Rate It.",
            "$msg, please take a moment to rate it. Thanks for your support!"
        )
        val alertOne = alertDialog.dialog.findViewById<Button>(R.id.alert_end_btn)
        if (alertOne != null) {
            alertOne.text = "Rate It."
            alertOne.visibility = View.VISIBLE
            alertOne.setOnClickListener {
                alertDialog.dialog.dismiss()
                showRateUs()
                activity.finish()
            }
        }
        val alertTwo = alertDialog.dialog.findViewById<Button>(R.id.alert_start_btn)
        if (alertTwo != null) {
            alertTwo.text = "No Thanks."
            alertTwo.visibility = View.VISIBLE
            alertTwo.setOnClickListener {
                alertDialog.dialog.dismiss()
                activity.finish()
            }
        }
        // With the default of 0 the prompt appears; any stored value of 1 or more skips it and
        // finishes at once.
        if (Preference.getInt("isRated", 0) < 1) {
            alertDialog.show()
        } else {
            activity.finish()
        }

    }

    /**
     * The try only covers the synchronous calls; the completion listener runs later, outside it.
     */
    fun showRateUs() {
        try {
            if (AppConfig.isPlayStoreClient) {
                val manager = ReviewManagerFactory.create(activity)
                val request = manager.requestReviewFlow()
                // The review flow launches once the request succeeds; the store page opens only
                // when the request fails.
                request.addOnCompleteListener { task ->
                    Analytics.report("dg_preference", "show_rate_us_api_" + task.isSuccessful)
                    if (task.isSuccessful) {
                        manager.launchReviewFlow(activity, task.result)
                    } else {
                        val uri = Uri.parse("market://details?id=" + AppConfig.packageName)
                        openUri(uri)
                    }
                }
            } else {

                val uri = Uri.parse("amzn://apps/android?p=" + AppConfig.packageName)
                Analytics.report("dg_preference", "show_rate_us")

                openUri(uri)
            }

        } catch (ex: Exception) {
            Log.error("Unable to show rate us", ex)
        }
    }


    /**
     * Returning true marks the item as handled, and unknown ids return false so other handlers or
     * the default selection behaviour apply.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_about_us -> {
                showAbout()
            }
            R.id.nav_share -> {
                shareApp()
            }
            R.id.nav_rate_us -> {
                showRateUs()
            }
            R.id.nav_more_apps -> {
                showMoreApps()
            }
            // The web screen reads its page from the "Title" and "CustomURL" extras, the same keys
            // used by the about sheet's website button.
            R.id.nav_privacy -> {
                val i = Intent(activity, WebViewActivity::class.java)
                i.putExtra(
                    "Title",
                    "Privacy Policy"
                )
                i.putExtra("CustomURL", "https://publisher.example/site/privacy.html")
                activity.startActivityForResult(i, 2)
            }
            R.id.nav_terms -> {
                val i = Intent(activity, WebViewActivity::class.java)
                i.putExtra(
                    "Title",
                    "Terms and Conditions"
                )
                i.putExtra("CustomURL", "https://publisher.example/site/terms.html")
                activity.startActivityForResult(i, 2)
            }
            R.id.nav_contact_us -> {
                val i = Intent(activity, ContactUsActivity::class.java)
                activity.startActivityForResult(i, 2)
            }
            else -> return false
        }
        return true
    }
}
