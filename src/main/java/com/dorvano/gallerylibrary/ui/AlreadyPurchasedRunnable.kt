/*
 * Shows a sheet dialog saying the item is already purchased, with an OK button that dismisses it.
 */
package com.dorvano.gallerylibrary.ui

import android.view.View
import android.widget.Button
import com.dorvano.librarycore.R
import com.dorvano.librarycore.ui.widget.DgSheetDialog

internal class AlreadyPurchasedRunnable(private val activity: HomeActivity) : Runnable {
    override fun run() {
        DgSheetDialog(
            activity,
            "Already purchased.",
            "The item is already purchased."
        ).apply {
            // If the dialog has no alert_end_btn, the button setup is skipped and the dialog still
            // shows.
            dialog.findViewById<Button>(R.id.alert_end_btn)?.apply {
                text = "OK"
                visibility = View.VISIBLE
                setOnClickListener { dialog.dismiss() }
            }
            show()
        }
    }
}
