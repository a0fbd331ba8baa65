/*
 * Tests LaunchActivity's start-up. On success it shows the version, loads data and opens
 * HomeActivity; when loading fails it opens NoInternetActivity and acts on the result code that
 * screen returns. failedLaunch() points the data store at a loopback address and waits for the
 * NoInternetActivity request. It returns both the launch controller and that request, so a test
 * can build the screen from it and feed its result back. Result 22 comes from retry while
 * connected and leads to a new load; result 99 comes from cancel or back and closes the launch
 * screen.
 */
package com.dorvano.houseplan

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
import org.robolectric.android.controller.ActivityController

class LaunchTest : AppTest() {

    private fun failedLaunch(): Pair<ActivityController<LaunchActivity>, Intent> {
        // The load has to fail for NoInternetActivity to appear, which the assertion below
        // confirms for this address.
        Preference.putString("API_DATASTORE", "http://127.0.0.1:1/api/v1/datastore")
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val request = nextStarted(launch.get(), 60_000)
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
        // A positive progress value shows the bar advanced during loading.
        assertTrue(launch.findViewById<ProgressBar>(R.id.load_progress).progress > 0)
        assertTrue(launch.isFinishing)
        assertFalse(home.isFinishing)
    }

    @Test
    fun retryReturns22OnlyWhenConnectedAndLaunchLoadsAgain() {
        val (controller, request) = failedLaunch()
        val launch = controller.get()
        val screen = noInternet(request)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // Retry is tapped once while offline, where the screen must stay open, and again after the
        // saved network is restored.
        goOffline()
        screen.findViewById<Button>(R.id.btnSubmit).performClick()
        assertFalse(screen.isFinishing)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        screen.findViewById<Button>(R.id.btnSubmit).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(22, shadowOf(screen).resultCode)

        // From here the data store points at the test backend again, so the reload that result 22
        // triggers can succeed.
        pointAt(backend)
        // Pausing before the result and resuming after it follows the order Android uses, where
        // the result is delivered before onResume. Both paths that could start a load therefore
        // get their chance.
        controller.pause()
        shadowOf(launch).receiveResult(request, 22, null)
        controller.resume()
        assertEquals(HomeActivity::class.java.name, nextStarted(launch, 60_000).component?.className)
        waitFor { launch.isFinishing }
        // The retry loads once, though onResume follows the result.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(launch).peekNextStartedActivity())
    }

    @Test
    fun cancelAndBackReturn99AndLaunchCloses() {
        val before = subscribers()
        val (controller, request) = failedLaunch()
        val launch = controller.get()
        val cancelled = noInternet(request)
        // Each screen is built from the same request, so cancel and back are checked on separate
        // instances.
        cancelled.findViewById<Button>(R.id.btnCancel).performClick()
        val backed = noInternet(request)
        backed.onBackPressed()
        for (screen in listOf(cancelled, backed)) {
            assertTrue(screen.isFinishing)
            assertEquals(99, shadowOf(screen).resultCode)
        }
        // Result 99 finishes the launch screen straight away, and after the looper idles nothing
        // further is started.
        shadowOf(launch).receiveResult(request, 99, null)
        assertTrue(launch.isFinishing)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(launch).peekNextStartedActivity())
        // After destroy, the subscriber count returns to its value from before the test, so the
        // launch screen releases the subscriptions it made.
        controller.destroy()
        waitFor { subscribers() == before }
    }
}
