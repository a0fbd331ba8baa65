/*
 * Runs the home screen, which is a column of row fragments inside fragment_content that is torn
 * down and rebuilt whenever the content changes. onCreate wires the drawer, bottom bar, rail and
 * home button to one navigation listener, prunes stale favorites and registers the EventBus
 * subscribers. onStart then publishes the first HomeEvent, whose subscriber resets the content and
 * runs RefreshHomeRunnable. A search event replaces the rows with a single search row after a
 * delay. Every row tag starts with FRAGMENT_ROW_TAG, so removeRowFragments and onBackPressed can
 * find the rows.
 */
package com.dorvano.gallerylibrary.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import com.dorvano.gallerylibrary.GalleryNavigationListener
import com.dorvano.gallerylibrary.R
import com.dorvano.librarycore.biz.DefaultNavigationListener
import com.dorvano.librarycore.biz.SQLDataStore
import com.dorvano.librarycore.biz.data.DataProvider
import com.dorvano.librarycore.biz.data.FavDataProvider
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.iap.InAppBillingClient
import com.dorvano.librarycore.dependency.log.Log
import com.dorvano.librarycore.event.BackEvent
import com.dorvano.librarycore.event.CardEvent
import com.dorvano.librarycore.event.ContentEvent
import com.dorvano.librarycore.event.DeleteFavoriteEvent
import com.dorvano.librarycore.event.EventBus
import com.dorvano.librarycore.event.FullscreenEvent
import com.dorvano.librarycore.event.HomeEvent
import com.dorvano.librarycore.event.SearchEvent
import com.dorvano.librarycore.ui.fragment.CategoryFragment
import com.dorvano.librarycore.ui.fragment.RowFragment
import com.dorvano.librarycore.ui.model.CardView
import com.dorvano.librarycore.ui.widget.CarouselHelper
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.navigationrail.NavigationRailView
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.core.qualifier.named

class HomeActivity : FragmentActivity() {


    /**
     * Koin lazy injections, resolved on the first .value read through the getters below.
     */
    private val dataProviderLazy = inject<DataProvider>()
    private val sqlDataStoreLazy = inject<SQLDataStore>()
    private val favDataProviderLazy = inject<FavDataProvider>()
    private val carouselHelperLazy = inject<CarouselHelper>()
    private val moreAppsLazy = inject<List<CardView>>(named("moreApps"))
    private val billingClientLazy = inject<InAppBillingClient>()
    private val iapProductLazy = inject<String>(named("IAP_PRODUCT"))

    /**
     * Assigned in onCreate and still null before that, so callers use a safe call.
     */
    internal var navigationListener: DefaultNavigationListener? = null

    /**
     * Lets onStart publish the initial HomeEvent once per activity instance, so a later restart
     * does not rebuild the rows again.
     */
    private var firstResume = true

    /**
     * Adds nothing when the list is empty; the tag is exactly the prefix, so removeRowFragments
     * still matches this row.
     */
    internal fun addRelatedAppsRow() {
        if (getMoreApps().isNotEmpty()) {
            val container = findViewById<LinearLayout>(R.id.fragment_content)
            supportFragmentManager.beginTransaction()
                .add(
                    container.id,
                    CategoryFragment(
                        ContentEvent(getMoreApps(), "Related apps", 0),
                        CategoryFragment.FragmentType.ROUND
                    ),
                    FRAGMENT_ROW_TAG
                )
                .commitAllowingStateLoss()
        }
    }

    private fun getMoreApps(): List<CardView> = moreAppsLazy.value


    // Drops favorites whose content can no longer be found
    private fun removeNotFoundFavorites() {
        // filter first collects the matching favorites into a new list, so remove is never called
        // while items is being iterated; a favorite matches when the provider returns a card keyed
        // "NOT_FOUND".
        getFavDataProvider().items.filter {
            getDataProvider().get(it).key == "NOT_FOUND"
        }.forEach {
            getFavDataProvider().remove(it)
        }
    }

    internal fun removeRowFragments() {
        // Rows added by a rebuild that ran just before are committed first, so they are found too.
        supportFragmentManager.executePendingTransactions()
        // The prefix match covers the favorite, search, related-apps and numbered category rows;
        // each one is removed in its own commit.
        supportFragmentManager.fragments.filter {
            val tag = it.tag
            tag != null && tag.startsWith(FRAGMENT_ROW_TAG)
        }.forEach {
            supportFragmentManager.beginTransaction()
                .remove(it)
                .commitAllowingStateLoss()
        }
    }


    internal fun getSqlDataStore(): SQLDataStore = sqlDataStoreLazy.value

    internal fun getDataProvider(): DataProvider = dataProviderLazy.value

    internal fun getBillingClient(): InAppBillingClient = billingClientLazy.value


    /**
     * Adds one RowFragment per category, in the map's iteration order, with the index as a tag
     * suffix; for example, three categories give TagRow0, TagRow1 and TagRow2, stacked in that
     * order.
     */
    internal fun addCategoryRows() {
        val container = findViewById<View>(R.id.fragment_content)
        getDataProvider().category.map {
            CardEvent(it.value.toList(), 0, it.key)
        }.forEachIndexed { index, cardEvent ->
            supportFragmentManager.beginTransaction()
                .add(container.id, RowFragment(cardEvent), "${FRAGMENT_ROW_TAG}${index}")
                .commitAllowingStateLoss()
        }
    }

    internal fun addFavoriteRow() {
        val container = findViewById<LinearLayout>(R.id.fragment_content)
        // With no favorites, no row is added, and the categories start at the top.
        if (getFavDataProvider().items.size > 0) {
            supportFragmentManager.beginTransaction()
                .add(
                    container.id,
                    RowFragment(
                        CardEvent(
                            getFavDataProvider().items,
                            0,
                            "Favorite designs"
                        ),
                        View.GONE
                    ),
                    FRAGMENT_ROW_TAG_FAVORITE
                )
                .commitAllowingStateLoss()
        }
    }

    internal fun getFavDataProvider(): FavDataProvider = favDataProviderLazy.value

    internal fun getIapProductId(): String = iapProductLazy.value


    /**
     * Clears only the bottom padding, keeps the other three sides, and returns the insets
     * unchanged so they are not consumed.
     */
    private fun applyBottomInsets(view: View, windowInsets: WindowInsets): WindowInsets {
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, 0)
        return windowInsets
    }

    /**
     * The View parameter exists only so this matches the click-listener signature used by the home
     * button.
     */
    private fun publishHomeEvent(view: View) = EventBus.publish(HomeEvent("Home"))


    override fun onBackPressed() {

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)

        // An open end drawer takes the back press first.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        } else {
            val rowCount =
                supportFragmentManager.fragments.count {
                    val tag = it.tag
                    tag != null && tag.startsWith(FRAGMENT_ROW_TAG)
                }

            // Two or more rows means the full home screen, such as a favorite row and two
            // categories (3), which triggers the exit rating prompt; a single search row (1)
            // instead publishes HomeEvent to rebuild home.
            if (rowCount >= 2) {
                navigationListener?.onExitAskRating()
            } else EventBus.publish(HomeEvent("Home"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null instead of savedInstanceState keeps the fragment manager from restoring old
        // rows, because the rows are rebuilt from the HomeEvent instead.
        super.onCreate(null)
        setContentView(R.layout.activity_home)

        // Phones are locked to portrait, while tablets keep their default orientation.
        if (!resources.getBoolean(com.dorvano.librarycore.R.bool.is_tablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)

        navigationListener = GalleryNavigationListener(this, drawerLayout)

        navigationView.setNavigationItemSelectedListener(navigationListener)
        val bottomNavigationView = findViewById<BottomAppBar>(R.id.bottom_navigation_bar)

        // findViewById returns null when the inflated layout lacks the view, so each optional view
        // is wired through a safe call.
        bottomNavigationView?.setOnApplyWindowInsetsListener { v, insets ->
            applyBottomInsets(v, insets)
        }

        val bottomNavigation =
            findViewById<BottomNavigationView>(R.id.bottom_navigation)
        bottomNavigation?.let {
            it.setOnItemSelectedListener(navigationListener)
            it.selectedItemId = R.id.nav_home
            it.isSelected = false
        }

        val navigationRail = findViewById<NavigationRailView>(R.id.navigation_rail)
        navigationRail?.let {
            it.setOnItemSelectedListener(navigationListener)
        }

        val homeFab = findViewById<FloatingActionButton>(R.id.home_fab)
        homeFab?.let {
            it.setOnClickListener(::publishHomeEvent)
        }

        // Stale favorites are dropped before any subscriber can build the favorite row.
        removeNotFoundFavorites()
        subscribe()
    }

    override fun onDestroy() {
        Log.flush()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY, VALUE)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Show Intro on the first run

        if (!Preference.getBoolean("IS_INTRO_SHOWN", false)) {
            startActivity(Intent(this, IntroActivity::class.java))
        }
        if (firstResume) {
            EventBus.publish(HomeEvent("Home"))
            firstResume = false
        }
    }

    private fun subscribe() {
        // Each collector runs in its own coroutine on EventBus.scope, so one suspended collector
        // does not hold up the others.
        EventBus.scope.launch { with(CardEventSubscriber(this@HomeActivity)) { collectCardEvents() } }
        EventBus.scope.launch { collectViewAllEvents(this) }
        EventBus.scope.launch { collectCategoryEvents(this) }
        EventBus.scope.launch { collectInAppEvents(this) }

        EventBus.subscribe<ContentEvent> {
            // Replaces the provider's content without resetting it, and the rebuild then shows the
            // new content; the fragment work goes through runOnUiThread, which runs it at once on
            // the main thread and posts it otherwise.
            getDataProvider().setContent(it)
            runOnUiThread(RefreshHomeRunnable(this))
        }

        EventBus.subscribe<SearchEvent> { event ->

            if (event.query.isEmpty()) {
                // An empty query restores the full home rows and also publishes BackEvent.
                runOnUiThread(RefreshHomeRunnable(this))
                EventBus.publish(BackEvent())
            } else {
                // The provider keeps event.content after the search until a "Home" HomeEvent calls
                // resetContent.
                val filteredData = getDataProvider().setContent(event.content).search(event.query)
                val container = findViewById<LinearLayout>(R.id.fragment_content)
                val progressBar = findViewById<ProgressBar>(R.id.home_progress)
                runOnUiThread {
                    progressBar.visibility = View.VISIBLE
                    // The progress bar appears at once, and the results replace the rows 1000 ms
                    // later on the main looper; the runnable then hides the bar.
                    Handler(Looper.getMainLooper()).postDelayed(
                        ShowSearchResultRunnable(this, container, CardEvent(filteredData, 0, "Search"), progressBar),
                        1000
                    )
                }
            }
        }

        EventBus.subscribe<HomeEvent> {
            // Other event names are ignored; resetContent runs before the rebuild so the rows show
            // the full content again after a search or a setContent call.
            if (it.eventName == "Home") {
                getDataProvider().resetContent()
                runOnUiThread(RefreshHomeRunnable(this))
            }
        }

        EventBus.subscribe<DeleteFavoriteEvent> {
            getFavDataProvider().remove(it.favorite)
            // When the deleted favorite is on screen, the back handling runs on the UI thread, and
            // with fewer than two rows this publishes HomeEvent.
            if (it.isCurrentScreen) {
                runOnUiThread { onBackPressed() }
            }
        }

        EventBus.subscribe<FullscreenEvent> {
            if(it.fullscreen == false){
                val progressBar = findViewById<ProgressBar>(R.id.home_progress)
                runOnUiThread(ShowProgressRunnable(progressBar))
            }
        }
    }

    companion object {
        private const val KEY = "KEY"
        /**
         * Shared prefix for every row tag; the derived tags are "TagRowFav", "TagRowSearch" and
         * the numbered category tags.
         */
        internal const val FRAGMENT_ROW_TAG = "TagRow"
        const val FRAGMENT_ROW_TAG_FAVORITE = "${FRAGMENT_ROW_TAG}Fav"
        internal const val FRAGMENT_ROW_TAG_SEARCH = "${FRAGMENT_ROW_TAG}Search"
        private const val VALUE = "VALUE"
    }
}
