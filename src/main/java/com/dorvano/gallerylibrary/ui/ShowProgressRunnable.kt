/*
 * Makes a given progress bar visible when run, for example posted to the UI thread.
 */
package com.dorvano.gallerylibrary.ui

import android.view.View
import android.widget.ProgressBar

internal class ShowProgressRunnable(
    private val bar: ProgressBar
) : Runnable {

    override fun run() {
        bar.visibility = View.VISIBLE
    }
}
