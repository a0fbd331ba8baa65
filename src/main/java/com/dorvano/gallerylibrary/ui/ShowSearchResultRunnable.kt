/*
 * Replaces every home row with one search-result row and hides the progress bar; it is posted with
 * a delay after the bar has been shown.
 */
package com.dorvano.gallerylibrary.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.dorvano.librarycore.event.CardEvent
import com.dorvano.librarycore.ui.fragment.RowFragment

internal class ShowSearchResultRunnable(
    private val activity: HomeActivity,
    private val layout: LinearLayout,
    private val event: CardEvent,
    private val bar: ProgressBar
) : Runnable {

    override fun run() {
        // The single row tagged TagRowSearch leaves a count of one, so a back press then returns
        // to home.
        activity.removeRowFragments()
        activity.supportFragmentManager.beginTransaction()
            .add(
                layout.id,
                RowFragment(event, View.GONE),
                HomeActivity.FRAGMENT_ROW_TAG_SEARCH
            )
            .commitAllowingStateLoss()
        bar.visibility = View.GONE
    }
}
