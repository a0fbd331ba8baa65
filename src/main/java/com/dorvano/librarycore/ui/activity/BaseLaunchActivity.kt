/*
 * Runs a launch screen that shows load progress and then opens the next screen. onCreate sets up
 * the layout and subscribes to progress events, and onResume starts a background load that
 * publishes them. The collector moves the bar, opens the next screen and closes at 100, or opens a
 * no-internet screen at -1. Returning from that screen with result 22 resets the bar and reloads;
 * any other result closes this activity. Subclasses supply load and loadActivity.
 */
package com.dorvano.librarycore.ui.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dorvano.librarycore.R
import com.dorvano.librarycore.configuration.AppConfig
import com.dorvano.librarycore.event.EventBus
import com.dorvano.librarycore.event.LaunchActivityResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.core.qualifier.named

abstract class BaseLaunchActivity : FragmentActivity() {
  /**
   * Scope resolved from Koin under the "IO" qualifier; the load runs on it.
   */
  private val ioScope: CoroutineScope by inject(named("IO"))
  private var subscription: Job? = null
  private var loadJob: Job? = null

  private fun startNoInternetActivity() {
    val intent = Intent(this, NoInternetActivity::class.java)
    // Request code 2 is what onActivityResult checks for.
    startActivityForResult(intent, 2)
  }

  fun subscribe() {
    subscription = EventBus.scope.launch {
      // collectLatest abandons handling of an older event when a newer one arrives.
      EventBus.events.filterIsInstance<LaunchActivityResponse>().collectLatest { appLoading ->
        ensureActive()
        val bar = findViewById<ProgressBar>(R.id.load_progress)
        // For example, 100 opens the next screen and finishes, -1 shows the no-internet screen,
        // and 57 sets the bar to 57.
        when (appLoading.percentage) {
          100 -> {
            loadActivity()
            finish()
          }

          -1 -> startNoInternetActivity()
          else -> {
            // The collector runs in the event bus scope, so the view is updated on the UI thread.
            runOnUiThread {
              bar.progress = appLoading.percentage
            }
          }
        }
      }
    }
  }

  // Publishes progress 1..40, then 40..100 if loading succeeded or -1 if it failed. A load still
  // running is not started again, as when a retry's onActivityResult is followed by onResume.
  private fun startLoading() {
    if (loadJob?.isActive == true) return
    loadJob = ioScope.launch {
      for (i in 1..40) {
        EventBus.publish(LaunchActivityResponse(i))
      }

      if (load()) {
        for (i in 40..100) {
          EventBus.publish(LaunchActivityResponse(i))
        }
      } else EventBus.publish(LaunchActivityResponse(-1))
    }
  }

  /**
   * True lets progress continue to 100; false publishes -1.
   */
  abstract suspend fun load(): Boolean

  abstract fun loadActivity()

  private suspend fun delayOneMillisecond() {
    delay(1L)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_launch)
    if (!resources.getBoolean(R.bool.is_tablet))
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    findViewById<ProgressBar>(R.id.load_progress).visibility = View.VISIBLE
    findViewById<TextView>(R.id.txtAppVersion).apply {
      text = "v${AppConfig.appVersion}"
    }
    subscribe()
  }

  override fun onResume() {
    super.onResume()
    startLoading()
  }

  override fun onDestroy() {
    // Stops collecting so this activity no longer reacts to load events.
    subscription?.cancel()
    super.onDestroy()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only request 2 with result 22 counts as a retry.
    if (requestCode != 2 || resultCode != 22) {
      finish()
      ioScope.launch {
        delayOneMillisecond()
      }
    } else {
      findViewById<ProgressBar>(R.id.load_progress).apply {
        progress = 0
        visibility = View.VISIBLE
      }
      startLoading()
    }
    super.onActivityResult(requestCode, resultCode, data)
  }
}
