/*
 * Tests ImageViewActivity opened from an image card, with and without the remove-ads purchase: its
 * pager over the row's cards, the favourite button, ad loading and the set-wallpaper action. It
 * also tests TouchImageView's drag, pinch-zoom and rotate gestures, read back from the view's
 * image matrix. touch() builds multi-pointer MotionEvents from coordinate pairs. assertMatrix()
 * compares the matrix with the scale, rotation and translation a test expects.
 * allowWallpaperManager() has to run before the wallpaper button is tapped.
 */
package com.dorvano.houseplan

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorvano.gallerylibrary.ui.ImageViewActivity
import com.dorvano.gallerylibrary.widget.TouchImageView
import com.dorvano.librarycore.biz.data.FavDataProvider
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.event.CardEvent
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.java.KoinJavaComponent
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class ViewerTest : AppTest() {

    @Test
    fun imageCardOpensViewer() {
        val intent = tapKitchenCard(1)
        assertEquals(ImageViewActivity::class.java.name, intent.component!!.className)
        val kitchen = listOf("img_kitchen_1", "img_kitchen_2", "vid_kitchen_tour")
        // The extra holds every key of the Kitchen row, the tapped index 1 and the card's title,
        // so the pager opens on that card among 3 pages.
        assertEquals(CardEvent(kitchen, 1, "Kitchen island"), intent.getSerializableExtra("card"))
        val viewer = Robolectric.buildActivity(ImageViewActivity::class.java, intent).setup().get()
        val pager = viewer.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(1, pager.currentItem)
        assertEquals(3, pager.adapter!!.count)
        val fab = viewer.findViewById<View>(R.id.fab)
        val favourites = KoinJavaComponent.get<FavDataProvider>(FavDataProvider::class.java)
        // The button adds or removes the key of the page on screen, and its selected state follows
        // the page. It is off on page 2, which is not a favourite, and on again on page 1.
        fab.performClick()
        assertEquals(listOf("img_kitchen_2"), favourites.items)
        assertTrue(fab.isSelected)
        pager.currentItem = 2
        assertFalse(fab.isSelected)
        pager.currentItem = 1
        assertTrue(fab.isSelected)
        fab.performClick()
        assertEquals(emptyList<String>(), favourites.items)
        assertFalse(fab.isSelected)
        // A failed ad load still shows that an ad was requested, which the purchased test checks
        // against.
        waitFor { "Ad Load Failed." in dgLogs() }
        val wallpaper = viewer.findViewById<View>(R.id.wallpaper)
        assertEquals(View.VISIBLE, wallpaper.visibility)
        allowWallpaperManager()
        wallpaper.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Wallpaper updated.", ShadowToast.getTextOfLatestToast())
        assertEquals(64, shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!.width)
    }

    @Test
    fun purchasedViewerLoadsNoAdAndFailedDownloadSetsNoWallpaper() {
        Preference.putBoolean("IAP-house_remove_ads", true)
        // With remove-ads bought and the image host unreachable, the image for the wallpaper
        // cannot be downloaded.
        Preference.putString("IMAGE_HOST", "http://127.0.0.1:1")
        val intent = Intent(context, ImageViewActivity::class.java)
            .putExtra("card", CardEvent(arrayListOf("img_kitchen_1"), 0, "Modern kitchen"))
        val viewer = Robolectric.buildActivity(ImageViewActivity::class.java, intent).setup().get()
        allowWallpaperManager()
        viewer.findViewById<View>(R.id.wallpaper).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Unable to set wallpaper.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM))
        // No log starting with Ad Load means no ad load finished either way.
        assertFalse(dgLogs().any { it.startsWith("Ad Load") })
    }

    @Test
    fun touchImageViewPansPinchZoomsAndTurns() {
        val view = TouchImageView(context)
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
        view.layOut()
        view.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        // The first touch switches the view to MATRIX scaling, after which its matrix holds the
        // gesture state checked below.
        touch(view, MotionEvent.ACTION_DOWN, 100f, 100f)
        assertEquals(ImageView.ScaleType.MATRIX, view.scaleType)
        touch(view, MotionEvent.ACTION_MOVE, 150f, 130f)
        // The drag of 50 px right and 30 px down at scale 1 adds 50 to the x translation and 30 to
        // the y translation.
        assertMatrix(view, 1f, 50f, 1344f - 960f + 30f)
        touch(view, MotionEvent.ACTION_UP, 150f, 130f)
        touch(view, MotionEvent.ACTION_DOWN, 400f, 900f)
        // The second finger goes down at pointer index 1, encoded in the action's pointer-index
        // bits. The two fingers start 200 px apart at y 900.
        touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400f, 900f, 600f, 900f)
        // The fingers move to 400 px apart, so the scale doubles from 1 to 2.
        touch(view, MotionEvent.ACTION_MOVE, 300f, 900f, 700f, 900f)
        assertMatrix(view, 2f, 590f - 1080f, 1374f - 1920f)
        // A quarter turn clockwise on the screen (y points down) turns the image clockwise: +90 degrees.
        touch(view, MotionEvent.ACTION_MOVE, 300f, 900f, 300f, 1300f)
        // The vector between the fingers turns from (400, 0) to (0, 400). Its length stays 400 px,
        // which keeps scale 2, and its angle changes by 90 degrees.
        assertMatrix(view, 2f, 1920f + 590f, 1374f - 1080f, 90.0)
    }

    /**
     * Matrix.getValues orders the values as scaleX, skewX, transX, skewY, scaleY, transY, then the
     * three perspective values. A rotation by θ at scale s gives s·cos θ, −s·sin θ, s·sin θ and
     * s·cos θ in the 2×2 part, and all nine values are compared within 0.01.
     */
    private fun assertMatrix(view: ImageView, scale: Float, x: Float, y: Float, degrees: Double = 0.0) {
        val values = FloatArray(9).also(view.imageMatrix::getValues)
        val cos = scale * Math.cos(Math.toRadians(degrees)).toFloat()
        val sin = scale * Math.sin(Math.toRadians(degrees)).toFloat()
        assertArrayEquals(floatArrayOf(cos, -sin, x, sin, cos, y, 0f, 0f, 1f), values, 0.01f)
    }

    private fun touch(view: View, action: Int, vararg xy: Float) {
        // xy holds one x, y pair per pointer. Pointer ids start at 0, so each pointer's index and
        // id match.
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        // Every pointer has pressure 1 and size 1, and the event has a zero down time and event
        // time.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun dgLogs() = ShadowLog.getLogsForTag("DG_LOG").map { it.msg }

    /**
     * Robolectric 4.18.1's ShadowWallpaperManager names android.app.wallpaper.WallpaperDescription
     * (SDK 36), which SDK 35's android-all lacks, so WallpaperManager can't load without this empty class.
     */
    private fun allowWallpaperManager() {
        val dir = File("target/sdk36-classes")
        val file = File(dir, "android/app/wallpaper/WallpaperDescription.class")
        file.parentFile.mkdirs()
        // Flags 0 skip computing frames and max stack sizes, which a class with no methods does
        // not need.
        val writer = ClassWriter(0)
        // The class is public, has no interfaces or members and extends Object directly, since
        // only its name has to resolve.
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "android/app/wallpaper/WallpaperDescription", null, "java/lang/Object", null)
        file.writeBytes(writer.toByteArray())
        // addURL on the sandbox class loader is reached by reflection and adds the directory to
        // the path the test's classes load from.
        Class.forName("org.robolectric.internal.bytecode.SandboxClassLoader")
            .getDeclaredMethod("addURL", java.net.URL::class.java)
            .apply { isAccessible = true }
            .invoke(javaClass.classLoader, dir.toURI().toURL())
    }
}

/** Launches the app past the intro, lays out home and taps the image of the Kitchen row's card [index]. */
internal fun AppTest.tapKitchenCard(index: Int): Intent {
    // Marks the intro as shown so the started activity returned below is the one the card opens,
    // not the intro.
    Preference.putBoolean("IS_INTRO_SHOWN", true)
    val home = launchHome()
    // The RecyclerView only creates its card views during layout, so the window is laid out before
    // one of them is tapped.
    home.window.decorView.layOut()
    val row = home.findViewById<ViewGroup>(R.id.fragment_content).getChildAt(0)
    row.findViewById<RecyclerView>(R.id.row_recyclerView).getChildAt(index).findViewById<View>(R.id.card_view_image).performClick()
    return nextStarted(home)
}
