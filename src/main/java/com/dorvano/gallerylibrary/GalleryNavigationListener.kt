/*
 * Handles navigation menu selections. The core DefaultNavigationListener gets the first try at
 * each item. Items it leaves unhandled are mapped to event-bus events, opening the right-hand
 * drawer, or starting the intro screen. After any handled item, the right-hand drawer is closed,
 * except after the item that opens it.
 */
package com.dorvano.gallerylibrary

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.MenuItem
import androidx.drawerlayout.widget.DrawerLayout
import com.dorvano.gallerylibrary.ui.IntroActivity
import com.dorvano.librarycore.biz.DefaultNavigationListener
import com.dorvano.librarycore.event.EventBus
import com.dorvano.librarycore.event.HomeEvent
import com.dorvano.librarycore.event.InAppEvent
import com.dorvano.librarycore.event.ViewAllEvent

/**
 * drawer may be null. It is only used for closing, so with null, selections still work but nothing
 * closes the drawer.
 */
class GalleryNavigationListener(
    private val activity: Activity,
    private val drawer: DrawerLayout?
) : DefaultNavigationListener(activity) {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Only items the base listener rejects reach the when. Unknown ids return false before the
        // drawer step, so the menu treats them as unhandled.
        if (!super.onNavigationItemSelected(item)) {
            when (item.itemId) {
                R.id.nav_fav -> {
                    EventBus.publish(ViewAllEvent("Favorite"))
                }
                R.id.nav_home -> {
                    EventBus.publish(HomeEvent("Home"))
                }
                R.id.nav_more -> {
                    // Finds the drawer by id instead of using the drawer field, so it can open
                    // even when the listener was built with a null drawer.
                    activity.findViewById<DrawerLayout>(R.id.drawer_layout)?.openDrawer(Gravity.RIGHT)
                }
                R.id.nav_ads -> {
                    EventBus.publish(InAppEvent("IAP"))
                }
                R.id.nav_guide -> {
                    val intent = Intent(activity, IntroActivity::class.java)
                    activity.startActivity(intent)
                }
                else -> return false
            }
        }

        // Skipped for nav_more, because closing right after opening would undo it.
        if (item.itemId != R.id.nav_more) {
            drawer?.closeDrawer(Gravity.RIGHT)
        }

        return true
    }

}
