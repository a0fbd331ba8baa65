package com.dorvano.houseplan

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.dorvano.gallerylibrary.ui.HomeActivity
import com.dorvano.gallerylibrary.ui.LaunchActivity
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.ui.activity.NoInternetActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {

    private fun next(activity: Activity): Intent {
        waitFor(60_000) { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    private fun failedLaunch(): Pair<LaunchActivity, Intent> {
        Preference.putString("API_DATASTORE", "http://127.0.0.1:1/api/v1/datastore")
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val request = next(launch)
        assertEquals(NoInternetActivity::class.java.name, request.component?.className)
        return launch to request
    }

    private fun noInternet(request: Intent) =
        Robolectric.buildActivity(NoInternetActivity::class.java, request).setup().get()

    @Test
    fun launchShowsVersionLoadsAndOpensHome() {
        lateinit var launch: LaunchActivity
        val home = launchHome { launch = it }
        assertEquals("v${BuildConfig.VERSION_NAME}", launch.findViewById<TextView>(R.id.txtAppVersion).text.toString())
        assertTrue(launch.findViewById<ProgressBar>(R.id.load_progress).progress > 0)
        assertTrue(launch.isFinishing)
        assertFalse(home.isFinishing)
    }

    @Test
    fun retryReturns22OnlyWhenConnectedAndLaunchLoadsAgain() {
        val (launch, request) = failedLaunch()
        val screen = noInternet(request)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        goOffline()
        screen.findViewById<Button>(R.id.btnSubmit).performClick()
        assertFalse(screen.isFinishing)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        screen.findViewById<Button>(R.id.btnSubmit).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(22, shadowOf(screen).resultCode)

        pointAt(backend)
        shadowOf(launch).receiveResult(request, 22, null)
        assertEquals(HomeActivity::class.java.name, next(launch).component?.className)
        waitFor { launch.isFinishing }
    }

    @Test
    fun cancelAndBackReturn99AndLaunchCloses() {
        val (launch, request) = failedLaunch()
        val cancelled = noInternet(request)
        cancelled.findViewById<Button>(R.id.btnCancel).performClick()
        val backed = noInternet(request)
        backed.onBackPressed()
        for (screen in listOf(cancelled, backed)) {
            assertTrue(screen.isFinishing)
            assertEquals(99, shadowOf(screen).resultCode)
        }
        shadowOf(launch).receiveResult(request, 99, null)
        assertTrue(launch.isFinishing)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(launch).peekNextStartedActivity())
    }
}
