/*
 * Shows an offline screen and reports back through result codes: 99 when the user cancels or
 * presses back, and 22 when Retry finds that NetworkMonitor reports a connection. The layout is
 * inflated and its buttons bound in both onCreate and onConfigurationChanged, so the listeners
 * belong to the views currently on screen.
 */
package com.dorvano.librarycore.ui.activity

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.fragment.app.FragmentActivity

import com.dorvano.librarycore.R
import com.dorvano.librarycore.configuration.NetworkMonitor

/**
 * No Internet Activity when users have no network connectivity.
 */
class NoInternetActivity : FragmentActivity() {

    private fun bindButtons(){
        val btnCancel = findViewById<Button>(R.id.btnCancel)
        val btnSubmit = findViewById<Button>(R.id.btnSubmit)

        btnCancel.setOnClickListener { onCancelClick(it) }
        btnSubmit.setOnClickListener { onRetryClick(it) }
    }

    private fun onCancelClick(view: View) {
        setResult(99)
        finish()
    }

    /**
     * While still offline the tap does nothing, and the screen stays open for another try.
     */
    private fun onRetryClick(view: View) {
        if (NetworkMonitor.isNetworkConnected()) {
            setResult(22)
            finish()
        }
    }

    override fun onBackPressed() {
        setResult(99)
        finish()
    }

    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        // Replacing the content view creates new buttons, so the listeners must be bound again.
        setContentView(R.layout.activity_nointernet)
        bindButtons()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nointernet)
        bindButtons()

        // Phones are held in portrait; tablets keep their current orientation behaviour.
        if (!resources.getBoolean(R.bool.is_tablet))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
