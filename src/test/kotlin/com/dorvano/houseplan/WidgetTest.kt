/*
 * Robolectric tests that host the library's fragments, dialogs and widgets in one
 * AppCompatActivity and check what they show and what they publish on EventBus. The activity is
 * built lazily on first use in each test, and show puts fragments into its content frame in a
 * single transaction. The helpers at, text and item then read views by id, with item reaching into
 * a RecyclerView's bound rows by adapter position. Most checks are conditions handed to waitFor
 * from AppTest rather than one-shot assertions.
 */
package com.dorvano.houseplan

import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.request.ImageRequest
import com.dorvano.librarycore.dependency.iap.InAppAccessor
import com.dorvano.librarycore.event.CardEvent
import com.dorvano.librarycore.event.CardFocusChangeEvent
import com.dorvano.librarycore.event.CategoryEvent
import com.dorvano.librarycore.event.ContentEvent
import com.dorvano.librarycore.event.EventBus
import com.dorvano.librarycore.event.ViewAllEvent
import com.dorvano.librarycore.ui.adaptor.CategoryViewAdapter
import com.dorvano.librarycore.ui.fragment.CategoryFragment
import com.dorvano.librarycore.ui.fragment.HeaderFragment
import com.dorvano.librarycore.ui.fragment.RowFragment
import com.dorvano.librarycore.ui.model.CardView
import com.dorvano.librarycore.ui.widget.CarouselHelper
import com.dorvano.librarycore.ui.widget.DgSheetDialog
import com.dorvano.librarycore.ui.widget.ProgressDialog
import com.dorvano.librarycore.ui.widget.recycler.ProminentLayoutManager
import com.dorvano.librarycore.ui.widget.recycler.ReflectionViewContainer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class WidgetTest : AppTest() {

    private val activity by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }

    private fun show(vararg fragments: Fragment) {
        val transaction = activity.supportFragmentManager.beginTransaction()
        // Every fragment is added, not replaced, into android.R.id.content, so all of them stay
        // alive side by side in the same frame.
        fragments.forEach { transaction.add(android.R.id.content, it) }
        // commitNow runs the transaction before returning, so each fragment's view exists and
        // requireView works as soon as show ends.
        transaction.commitNow()
        activity.window.decorView.layOut()
    }

    private fun Fragment.at(id: Int): View = requireView().findViewById(id)

    private fun View.text(id: Int = R.id.card_view_image_title) = findViewById<TextView>(id).text.toString()

    /**
     * findViewHolderForAdapterPosition gives null for a position with no bound holder, and the !!
     * then fails the test on the spot.
     */
    private fun Fragment.item(list: Int, position: Int) =
        (at(list) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun headerShowsFocusedCardTitleTierAndImage() {
        // Registers the InAppAccessor with the product id "house_remove_ads" before the header
        // fragment is created.
        loadKoinModules(module { single { InAppAccessor(get(), "house_remove_ads") } })
        val header = HeaderFragment()
        // The value of subscribers() is taken before showing, so the waits below can compare
        // against it.
        val before = subscribers()
        show(header)
        waitFor { subscribers() > before }
        // Detach destroys the fragment's view and attach builds a new one. The count must fall
        // back to the baseline and then rise by exactly one, so a collector left behind by the old
        // view would show as before + 2.
        activity.supportFragmentManager.beginTransaction().detach(header).commitNow()
        waitFor { subscribers() == before }
        activity.supportFragmentManager.beginTransaction().attach(header).commitNow()
        waitFor { subscribers() == before + 1 }
        // The view is read after reattaching, because the view from before detach is no longer the
        // fragment's view.
        val view = header.requireView()
        EventBus.publish(CardFocusChangeEvent("img_kitchen_1"))
        waitFor { view.text(R.id.content_title) == "Modern kitchen" && view.text(R.id.content_premium) == "Premium" }
        waitFor { view.findViewById<ImageView>(R.id.header_image).drawable != null }
        // A second key with different values checks that the header replaces its title and tier
        // rather than keeping the first card's.
        EventBus.publish(CardFocusChangeEvent("img_exterior_1"))
        waitFor { view.text(R.id.content_title) == "Front porch" && view.text(R.id.content_premium) == "Free" }
    }

    @Test
    fun rowAndCategoryFragmentsBindItemsAndPublishClicks() {
        // A CopyOnWriteArrayList lets the collector append while waitFor reads the list.
        val events = CopyOnWriteArrayList<Any>()
        val before = subscribers()
        EventBus.scope.launch { EventBus.events.collect { events += it } }
        // Nothing is published until the count has risen, so the collector is in place before the
        // first click.
        waitFor { subscribers() > before }
        val keys = listOf("img_kitchen_1", "img_exterior_1")
        val row = RowFragment(CardEvent(keys, 0, "kitchen designs"))
        // Passing View.GONE, with an empty key list, gives the expected pairs below: the full row
        // shows not-found GONE and view-all VISIBLE, and the empty row shows not-found VISIBLE and
        // view-all GONE.
        val empty = RowFragment(CardEvent(emptyList(), 0, "empty"), View.GONE)
        val app = CardView("Ceiling designs", "com.dorvano.ceiling", backend.baseUrl() + "/u/0/d/ceiling")
        // One fragment per FragmentType value. The wait for three CategoryEvents (one click each)
        // holds only while there are three values.
        val categories = CategoryFragment.FragmentType.values().map { CategoryFragment(ContentEvent(listOf(app), "related apps"), it) }
        show(row, empty, *categories.toTypedArray())
        // The row title is shown capitalised ("kitchen designs" becomes "Kitchen designs"), and
        // position 1 shows the card for keys[1].
        assertEquals(listOf("Kitchen designs", "Front porch"), listOf(row.requireView().text(R.id.txt_title), row.item(R.id.row_recyclerView, 1).text()))
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE),
            listOf(row, empty).flatMap { listOf(it.at(R.id.txt_not_found).visibility, it.at(R.id.txt_view_all).visibility) })
        row.at(R.id.txt_view_all).performClick()
        row.item(R.id.row_recyclerView, 1).performClick()
        categories.forEach {
            assertEquals(listOf("Related apps", "Ceiling designs"), listOf(it.requireView().text(R.id.txt_title), it.item(R.id.cat_recyclerView, 0).text()))
            it.item(R.id.cat_recyclerView, 0).performClick()
        }
        waitFor { events.count { it == CategoryEvent(app) } == 3 }
        // ViewAllEvent keeps the lowercase row name, while the click event carries position 1 and
        // the card's shown title, "Front porch", instead of the row name.
        waitFor { events.containsAll(listOf(ViewAllEvent("kitchen designs"), CardEvent(keys, 1, "Front porch"))) }
    }

    @Test
    fun sheetButtonsDismissThenRunAndProgressDialogShowsLoader() {
        val calls = mutableListOf<String>()
        val sheet = DgSheetDialog(activity, "About", "Version 15.9")
        // Each action records isShowing when it runs, so the expected "false" values prove the
        // sheet is dismissed before the action is called.
        sheet.onStart("start") { calls += "start ${sheet.dialog.isShowing}" }
        sheet.onMiddle("middle") { calls += "middle ${sheet.dialog.isShowing}" }
        sheet.onEnd("end") { calls += "end ${sheet.dialog.isShowing}" }
        assertEquals("About", sheet.dialog.findViewById<TextView>(R.id.alert_title)!!.text)
        assertEquals(View.GONE, sheet.dialog.findViewById<View>(R.id.alert_icon)!!.visibility)
        listOf(R.id.alert_start_btn to "start", R.id.alert_middle_btn to "middle", R.id.alert_end_btn to "end").forEach { (id, label) ->
            sheet.show()
            sheet.dialog.findViewById<Button>(id)!!.apply { assertEquals(listOf(View.VISIBLE, label), listOf(visibility, "$text")) }.performClick()
        }
        assertEquals(listOf("start false", "middle false", "end false"), calls)
        val progress = ProgressDialog(activity)
        progress.show()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // imageView is private and is read by reflection, so renaming that field breaks this test.
        val loader = ProgressDialog::class.java.getDeclaredField("imageView").apply { isAccessible = true }
        assertTrue((loader.get(progress) as ImageView).drawable is AnimatedVectorDrawable)
        progress.dismiss()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun carouselCyclesImagesEveryTwentySeconds() {
        val view = ImageView(context)
        val cache = koin<ImageLoader>().memoryCache!!
        // Cache keys are reduced to their last path segment, so "c0".."c2" can be compared
        // directly.
        fun loaded() = cache.keys.map { it.key.substringAfterLast('/') }.toSet()
        koin<CarouselHelper>().load(listOf("c0", "c1", "c2"), view)
        waitFor { view.background != null }
        // Only c1 is cached when the first background appears, so the cycle does not start at
        // index 0.
        assertEquals(setOf("c1"), loaded())
        val first = view.background
        // idleFor moves the paused main looper's clock forward 20 seconds, which runs the delayed
        // step. Two steps bring in the other names, wrapping past the end of the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        waitFor { view.background !== first }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        waitFor { loaded() == setOf("c0", "c1", "c2") }

        // A second load for the same view replaces its loop, and a view that leaves its window ends it.
        val requests = CopyOnWriteArrayList<Any?>()
        val loader = koin<ImageLoader>()
        // The delegating loader records the data of every enqueued request and otherwise behaves
        // as the real loader.
        val carousel = CarouselHelper(object : ImageLoader by loader {
            override fun enqueue(request: ImageRequest) = loader.enqueue(request.also { requests += it.data })
        }, context)
        val hosted = ImageView(context)
        // setContentView attaches the view to a window, so its later removal is a real detach.
        activity.setContentView(hosted)
        carousel.load(listOf("c0", "c1"), hosted)
        carousel.load(listOf("c0", "c1"), hosted)
        shadowOf(Looper.getMainLooper()).idle()
        // Two loads give one request, so the replaced loop enqueues nothing.
        assertEquals(1, requests.size)
        (hosted.parent as ViewGroup).removeView(hosted)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // Twenty seconds after removal the count is still 1, so the loop stopped with the view.
        assertEquals(1, requests.size)
    }

    @Test
    fun prominentListScalesByDistanceAndReflectionFollowsFirstChild() {
        fun scales(enable: Boolean): List<Int> {
            val list = RecyclerView(context)
            list.layoutManager = ProminentLayoutManager(context).apply { enableScale = enable }
            list.adapter = CategoryViewAdapter(List(5) { CardView("Round", "k$it") }, R.layout.category_round_item, koin())
            list.layOut(400, 100)
            // Scales are rounded to thousandths so float noise does not matter. With five items
            // the middle one is 1000, and each position away drops about 133 (867, then 733).
            return (0 until 5).map { Math.round(list.getChildAt(it).scaleX * 1000) }
        }
        assertEquals(listOf(733, 867, 1000, 867, 733), scales(true))
        assertEquals(List(5) { 1000 }, scales(false))
        // null uses the code constructor, while the strings go through the reflect_relativeDepth
        // attribute as if the container were inflated.
        val reflections = listOf(null, "0.25", "3").map { depth ->
            val child = View(context).apply { layoutParams = LinearLayout.LayoutParams(100, 200) }
            val container = if (depth == null) ReflectionViewContainer(context, child) else ReflectionViewContainer(
                context, Robolectric.buildAttributeSet().addAttribute(R.attr.reflect_relativeDepth, depth).build()
            ).apply {
                addView(child)
                // onFinishInflate is protected and normally called only by the inflater, so it is
                // invoked by reflection here.
                ReflectionViewContainer::class.java.getDeclaredMethod("onFinishInflate").apply { isAccessible = true }(this)
            }
            container.layOut(1000, 1000)
            // Index 1 is the view the container adds after its own child.
            container.getChildAt(1)
        }
        assertTrue(reflections.all { it is ReflectionViewContainer.Reflect })
        // A container with no child must still lay out without failing.
        ReflectionViewContainer(context).layOut(1000, 1000)
        // The child is 200 tall. The default depth gives 100, 0.25 gives 50, and 3 gives 200
        // rather than 600, so the reflection never exceeds the child's height.
        assertEquals(listOf(100, 50, 200), reflections.map { it.layoutParams.height })
    }
}
