/*
 * Tests the actions reachable from HomeActivity's drawer and rows and the rules InAppAccessor
 * applies to free and paid cards. The actions are the remove-ads purchase, a related app's store
 * link, the about dialog, share, rate, more apps, and the terms and privacy screens. home() marks
 * the intro as shown before launching, so the first-run intro is not the next started activity
 * that nextStarted() reads. Purchase and override state is set through Preference, Cache and the
 * secure device id, and the code under test reads each of them.
 */
package com.dorvano.houseplan

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvano.gallerylibrary.ui.HomeActivity
import com.dorvano.librarycore.dependency.Cache
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.iap.InAppAccessor
import com.dorvano.librarycore.dependency.iap.InAppBillingClient
import com.dorvano.librarycore.ui.activity.WebViewActivity
import com.dorvano.librarycore.ui.model.CardView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class NavigationTest : AppTest() {

    private fun home(): HomeActivity {
        // Without this, the first-run intro request would be queued first and nextStarted() would
        // return it.
        Preference.putBoolean("IS_INTRO_SHOWN", true)
        return launchHome()
    }

    /**
     * Robolectric keeps secure settings in memory, so the device id the app reads can be set per
     * test.
     */
    private fun setDeviceId(id: String) =
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, id)

    @Test
    fun removeAdsBuysThroughBillingOrSaysAlreadyPurchased() {
        val home = home()
        val removeAds = home.findViewById<View>(R.id.nav_ads)
        // Without the purchase flag, the tap goes to billing. It only logs and shows no dialog,
        // and a direct purchase attempt returns false and leaves the flag unset.
        removeAds.performClick()
        waitFor { ShadowLog.getLogsForTag("DG_LOG").any { it.msg == "Purchase button selected." } }
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(GlobalContext.get().get<InAppBillingClient>().purchase("house_remove_ads", home))
        assertFalse(Preference.getBoolean("IAP-house_remove_ads"))

        // With the flag set, the same tap shows the already-purchased sheet instead, and its OK
        // button dismisses it.
        Preference.putBoolean("IAP-house_remove_ads", true)
        removeAds.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Already purchased.", sheet.findViewById<TextView>(R.id.alert_title).text.toString())
        assertEquals("The item is already purchased.", sheet.findViewById<TextView>(R.id.alert_message).text.toString())
        val ok = sheet.findViewById<TextView>(R.id.alert_end_btn)
        assertEquals("OK", ok.text.toString())
        ok.performClick()
        assertFalse(sheet.isShowing)
    }

    @Test
    fun relatedAppOpensItsStorePage() {
        val home = home()
        val rows = home.findViewById<ViewGroup>(R.id.fragment_content)
        // single() fails unless exactly one row carries this title.
        val related = (0 until rows.childCount).map(rows::getChildAt)
            .single { it.findViewById<TextView>(R.id.txt_title).text == "Related apps" }
        // The second card of the related-apps list opens the store through an ACTION_VIEW intent.
        related.findViewById<RecyclerView>(R.id.cat_recyclerView).getChildAt(1).performClick()
        val store = nextStarted(home)
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://launch?id=com.dorvano.ceiling", store.dataString)
    }

    @Test
    fun drawerItemsOpenTheirScreens() {
        setDeviceId("device-42")
        val home = home()
        val menu = home.findViewById<NavigationView>(R.id.nav_view).menu
        // Performs a drawer item and returns the activity intent it started.
        fun select(id: Int): Intent {
            menu.performIdentifierAction(id, 0)
            return nextStarted(home)
        }

        // The about item shows a dialog rather than starting an activity, so it is read through
        // ShadowDialog instead of select().
        menu.performIdentifierAction(R.id.nav_about_us, 0)
        val about = ShadowDialog.getLatestDialog()
        assertEquals("About.", about.findViewById<TextView>(R.id.alert_title).text.toString())
        val body = about.findViewById<TextView>(R.id.alert_message).text.toString()
        // The body must carry the app name with its version and the device id set at the top of
        // the test. The body is also the failure message, so a mismatch shows the actual text.
        assertTrue(body, body.contains("3D House designs v15.9") && body.contains("Device ID - device-42"))
        // The start button dismisses the dialog and also opens the publisher site in
        // WebViewActivity, passing it through the Title and CustomURL extras.
        about.findViewById<View>(R.id.alert_start_btn).performClick()
        val website = nextStarted(home)
        assertFalse(about.isShowing)
        assertEquals(WebViewActivity::class.java.name, website.component?.className)
        assertEquals("About Us", website.getStringExtra("Title"))
        assertEquals("https://publisher.example/index.html", website.getStringExtra("CustomURL"))

        val share = select(R.id.nav_share)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps the real share intent in EXTRA_INTENT, and that intent's text has to
        // carry the store link.
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("market://details?id=com.dorvano.houseplan"))

        assertEquals("market://details?id=com.dorvano.houseplan", select(R.id.nav_rate_us).dataString)
        assertEquals("market://search?q=pub:\"Example Publisher\"", select(R.id.nav_more_apps).dataString)

        val terms = select(R.id.nav_terms)
        assertEquals(WebViewActivity::class.java.name, terms.component?.className)
        assertEquals("Terms and Conditions", terms.getStringExtra("Title"))
        assertEquals("https://publisher.example/site/terms.html", terms.getStringExtra("CustomURL"))

        // Privacy is checked further than terms: the started WebViewActivity is built to confirm
        // that it shows the title and loads the URL from those extras.
        val privacy = Robolectric.buildActivity(WebViewActivity::class.java, select(R.id.nav_privacy)).setup().get()
        assertEquals("Privacy Policy", privacy.findViewById<TextView>(R.id.webview_title).text.toString())
        assertEquals("https://publisher.example/site/privacy.html",
            shadowOf(privacy.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun inAppAccessorFreeAndPlayableRules() {
        val free = CardView("d", "d")
        val paid = CardView("a", "a")
        // A new accessor is built after each preference change, so each check sees the current
        // values.
        fun accessor() = InAppAccessor(GlobalContext.get().get(), "house_remove_ads")

        // With nothing bought, the free card is both free and playable, and the paid card is
        // neither.
        accessor().let {
            assertTrue(it.isFree(free) && it.isPlayable(free))
            assertFalse(it.isFree(paid) || it.isPlayable(paid))
        }
        Preference.putBoolean("IAP-house_remove_ads", true)
        // Buying remove-ads makes the paid card playable while it stays non-free.
        accessor().let { assertTrue(!it.isFree(paid) && it.isPlayable(paid)) }
        Preference.putBoolean("IAP-house_remove_ads", false)
        Preference.putBoolean("IAP_FREE", true)
        // IAP_FREE on its own makes the paid card both free and playable.
        accessor().let { assertTrue(it.isFree(paid) && it.isPlayable(paid)) }
        Preference.putBoolean("IAP_FREE", false)

        // The override list, keyed by app name, holds device ids. With the override enabled, a
        // listed device can play the paid card.
        Cache(1).put(InAppAccessor.IAP_OVERRIDE_DB, """{"3D House designs":["device-42"]}""")
        setDeviceId("device-42")
        Preference.putBoolean(InAppAccessor.IAP_OVERRIDE_ENABLED, true)
        assertTrue(accessor().isPlayable(paid))
        // An unlisted device cannot play it, and the check also switches the override off in
        // preferences.
        setDeviceId("device-7")
        assertFalse(accessor().isPlayable(paid))
        assertFalse(Preference.getBoolean(InAppAccessor.IAP_OVERRIDE_ENABLED))
    }
}
