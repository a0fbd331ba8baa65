/*
 * Robolectric tests that drive HomeActivity through its bottom navigation, drawer, back presses
 * and EventBus events, then check what the home screen lists. Most checks compare rows() against
 * full. rows() reads every child of fragment_content as its title paired with its list's item
 * count, and full is the set of rows shown with no favourites and no search. Events are handled
 * off the test's call stack, so results are awaited with waitFor rather than asserted straight
 * after publishing.
 */
package com.dorvano.houseplan

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.core.view.children
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvano.gallerylibrary.ui.HomeActivity
import com.dorvano.librarycore.biz.data.DataProvider
import com.dorvano.librarycore.biz.data.FavDataProvider
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.event.BackEvent
import com.dorvano.librarycore.event.ContentEvent
import com.dorvano.librarycore.event.DeleteFavoriteEvent
import com.dorvano.librarycore.event.EventBus
import com.dorvano.librarycore.event.FullscreenEvent
import com.dorvano.librarycore.event.HomeEvent
import com.dorvano.librarycore.event.SearchEvent
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {

    /**
     * Expected rows in screen order, as title to item count. A favourites row, when there is one,
     * comes before them.
     */
    private val full = listOf("Kitchen" to 3, "Bedroom" to 3, "Exterior" to 4, "Related apps" to 3)

    /**
     * Looked up in Koin on each read rather than stored, so it returns the instance bound in the
     * global context at the time of use.
     */
    private val favourites get() = GlobalContext.get().get<FavDataProvider>()

    /**
     * Each row holds either a row_recyclerView or a cat_recyclerView. Its title is paired with
     * that list's adapter count, and a row with neither list or with no adapter throws.
     */
    private fun HomeActivity.rows() = findViewById<ViewGroup>(R.id.fragment_content).children.map {
        val list = it.findViewById<RecyclerView>(R.id.row_recyclerView) ?: it.findViewById(R.id.cat_recyclerView)
        it.findViewById<TextView>(R.id.txt_title).text.toString() to list.adapter!!.itemCount
    }.toList()

    /**
     * Triggers the bottom-navigation item as if it were tapped, with no layout or touch event
     * needed.
     */
    private fun HomeActivity.select(id: Int) =
        findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.performIdentifierAction(id, 0)

    /**
     * Advances 40 × 20 ms = 800 ms of main-looper time. computeScroll is called on each step
     * because the drawer's slide moves on through it and no draw pass runs it here.
     */
    private fun DrawerLayout.settle() = repeat(40) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        computeScroll()
    }

    private fun HomeActivity.progress() = findViewById<View>(R.id.home_progress).visibility

    /**
     * The progress view shows first while the old rows are still in place. Only after a further
     * second of looper time do the matches replace them and the progress hide.
     */
    private fun HomeActivity.search(query: String, rows: List<Pair<String, Int>>) {
        EventBus.publish(SearchEvent(query))
        waitFor { progress() == View.VISIBLE }
        assertEquals(full, rows())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(rows, rows())
        assertEquals(View.GONE, progress())
    }

    @Test
    fun homeShowsFavouritesCategoriesAndRelatedAppsAndDropsGoneFavourites() {
        favourites.add("img_kitchen_1")
        // This key has no entry in the data, and the assertion below shows it dropped from
        // favourites once home has loaded.
        favourites.add("gone_key")
        val home = launchHome()
        assertEquals(listOf("img_kitchen_1"), favourites.items)
        assertEquals(listOf("Favorite designs" to 1) + full, home.rows())
    }

    @Test
    fun viewAllFavouritesHomeItemAndBackSwitchRows() {
        favourites.add("img_kitchen_1")
        favourites.add("vid_bedroom_tour")
        val home = launchHome()
        val withFav = listOf("Favorite designs" to 2) + full
        // With the favourites row at index 0, child 3 is the Exterior row. Its view-all screen
        // shows that row alone in a 4-column grid.
        home.findViewById<ViewGroup>(R.id.fragment_content).getChildAt(3).findViewById<View>(R.id.txt_view_all).performClick()
        waitFor { home.rows() == listOf("Exterior" to 4) }
        assertEquals(4, (home.findViewById<RecyclerView>(R.id.row_recyclerView).layoutManager as GridLayoutManager).spanCount)
        home.onBackPressed()
        waitFor { home.rows() == withFav }

        // The home tab and the floating button must each leave the favourites screen and bring
        // back the same rows.
        for (goHome in listOf({ home.select(R.id.nav_home) }, { home.findViewById<View>(R.id.home_fab).performClick() })) {
            home.select(R.id.nav_fav)
            waitFor { home.rows() == listOf("Favorite" to 2) }
            goHome()
            waitFor { home.rows() == withFav }
        }
    }

    @Test
    fun moreOpensDrawerAndBackClosesItThenAsksForRating() {
        // Runs once per rating-dialog button, each time on a fresh HomeActivity, to show that
        // either button dismisses the dialog and finishes the activity.
        for (button in listOf(R.id.alert_end_btn, R.id.alert_start_btn)) {
            val home = launchHome()
            val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
            home.select(R.id.nav_more)
            drawer.settle()
            assertTrue(drawer.isDrawerOpen(GravityCompat.END))
            // The first back press only closes the open drawer. The second, with no drawer open,
            // brings up the rating dialog.
            home.onBackPressed()
            drawer.settle()
            assertFalse(drawer.isDrawerOpen(GravityCompat.END))
            assertFalse(home.isFinishing)

            home.onBackPressed()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertEquals("Rate It.", dialog.findViewById<Button>(R.id.alert_end_btn).text)
            assertEquals("No Thanks.", dialog.findViewById<Button>(R.id.alert_start_btn).text)
            dialog.findViewById<Button>(button).performClick()
            assertFalse(dialog.isShowing)
            assertTrue(home.isFinishing)
        }
        // With the rating recorded, back finishes at once. The latest dialog is then the one
        // dismissed in the loop, so it is expected not to be showing.
        Preference.putInt("isRated", 1)
        val home = launchHome()
        home.onBackPressed()
        assertTrue(home.isFinishing)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun searchShowsMatchesAfterDelayAndEmptyQueryGoesBack() {
        val home = launchHome()
        home.search("kitchen", listOf("Search" to 3))
        val back = AtomicBoolean()
        // The subscriber count is taken before subscribing and awaited until it grows, so the
        // BackEvent listener is registered before the empty search is published.
        val count = subscribers()
        EventBus.subscribe<BackEvent> { back.set(true) }
        waitFor { subscribers() > count }
        // An empty query acts as back: it publishes a BackEvent and restores the full rows.
        EventBus.publish(SearchEvent(""))
        waitFor { back.get() && home.rows() == full }

        EventBus.publish(FullscreenEvent(false))
        waitFor { home.progress() == View.VISIBLE }
    }

    @Test
    fun contentEventNarrowsSearchUntilHome() {
        val home = launchHome()
        val data = GlobalContext.get().get<DataProvider>()
        val first = home.findViewById<ViewGroup>(R.id.fragment_content).getChildAt(0)
        // The two cards replace the content views, giving a new first child, while the row titles
        // and counts stay as in full. Only the search scope narrows, so "kitchen" then matches one
        // card instead of 3.
        EventBus.publish(ContentEvent(listOf(data.get("img_kitchen_1"), data.get("img_bedroom_1")), "Mine"))
        waitFor { home.findViewById<ViewGroup>(R.id.fragment_content).getChildAt(0).let { it != null && it !== first } }
        assertEquals(full, home.rows())
        home.search("kitchen", listOf("Search" to 1))
        // A HomeEvent widens the scope again, which the second search shows with 3 matches.
        EventBus.publish(HomeEvent("Home"))
        waitFor { home.rows() == full }
        home.search("kitchen", listOf("Search" to 3))
    }

    @Test
    fun deleteFavoriteEventRemovesItAndOnItsScreenActsAsBack() {
        favourites.add("img_kitchen_1")
        favourites.add("img_bedroom_1")
        val home = launchHome()
        // With false, the favourite is removed while the current screen stays as it is.
        EventBus.publish(DeleteFavoriteEvent("img_kitchen_1", false))
        waitFor { favourites.items == listOf("img_bedroom_1") }
        home.select(R.id.nav_fav)
        waitFor { home.rows() == listOf("Favorite" to 1) }
        // With true on the favourites screen, removing the last item also goes back to the home
        // rows.
        EventBus.publish(DeleteFavoriteEvent("img_bedroom_1", true))
        waitFor { favourites.items.isEmpty() && home.rows() == full }
        // Repeated on the home screen, the true flag acts as a back press there, which brings up
        // the rating dialog.
        EventBus.publish(DeleteFavoriteEvent("img_bedroom_1", true))
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    }
}
