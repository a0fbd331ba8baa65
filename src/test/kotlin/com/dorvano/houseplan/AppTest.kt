package com.dorvano.houseplan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.dorvano.gallerylibrary.ui.HomeActivity
import com.dorvano.gallerylibrary.ui.LaunchActivity
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.event.EventBus
import java.nio.file.Paths
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Backend

/**
 * Runs the app as HouseApplication joins it, with its settings pointing at the backend stand-in.
 * Koin, EventBus and Preference outlive one test in the JVM, so each test starts them clean.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun pointAtBackend() {
        val field = Preference::class.java.getDeclaredField("preferencesLazy").apply { isAccessible = true }
        ((field.get(null) as Lazy<*>).value as SharedPreferences).edit().clear().commit()
        pointAt(backend)
    }

    @After
    fun stopApp() {
        EventBus.scope.coroutineContext.cancelChildren()
        stopKoin()
    }

    fun goOffline() {
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    /** Runs the main looper until [done] holds, failing after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting." }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Measures and lays the view out, by default at 1080x1920, as a phone's screen would. */
    fun View.layOut(width: Int = 1080, height: Int = 1920) {
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, width, height)
    }

    /** The app's Koin binding of type [T]. */
    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /** Waits up to [timeoutMs] for [activity] to start another activity and returns its intent. */
    fun nextStarted(activity: Activity, timeoutMs: Long = 15_000): Intent {
        waitFor(timeoutMs) { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** How many collectors EventBus has now. */
    fun subscribers(): Int {
        val field = EventBus::class.java.getDeclaredField("mutableSharedFlow").apply { isAccessible = true }
        return (field.get(null) as MutableSharedFlow<*>).subscriptionCount.value
    }

    /**
     * Launches the app from its launcher and returns the HomeActivity it opens, with its rows built.
     * HomeActivity's collectors start on IO threads; as on a phone, they are let subscribe before
     * onStart publishes the first Home event.
     */
    fun launchHome(onLaunch: (LaunchActivity) -> Unit = {}): HomeActivity {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        onLaunch(launch)
        val intent = nextStarted(launch, 60_000)
        val before = subscribers()
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).create()
        waitFor { subscribers() >= before + 9 }
        home.start().resume().visible()
        waitFor { home.get().findViewById<ViewGroup>(R.id.fragment_content).childCount > 0 }
        return home.get()
    }

    companion object {
        val backend: Backend by lazy { Backend.start(Paths.get("stubs/backend/seed.json"), 0, 0) }

        /** The settings that point the app's outside addresses at the stand-in. */
        fun pointAt(backend: Backend) {
            Preference.putString("API_BACKEND", backend.baseUrl())
            Preference.putString("API_DATASTORE", backend.baseUrl() + "/api/v1/datastore")
            Preference.putString("IMAGE_HOST", backend.baseUrl())
            Preference.putString("THUMB_HOST", backend.baseUrl())
            Preference.putString("SMTP_HOST", "127.0.0.1")
            Preference.putString("SMTP_PORT", backend.smtpPort().toString())
        }
    }
}
