package com.dorvano.houseplan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app from its launcher under Robolectric against the backend stand-in,
 * prints what the screens show and writes target/home.png. Not part of the test command:
 * `mvn -B test -Dtest=AppStart` (README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {

    @Test
    fun start() {
        println("Backend stand-in: ${backend.baseUrl()}, SMTP on port ${backend.smtpPort()}")
        val home = launchHome { println("Launch screen: " + it.findViewById<TextView>(R.id.txtAppVersion).text) }
        val rows = home.findViewById<ViewGroup>(R.id.fragment_content)
        Thread.sleep(2000) // lets the card images arrive
        waitFor { true }
        val decor = home.window.decorView
        decor.layOut()
        println("Home screen:")
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            val list = row.findViewById<RecyclerView>(R.id.row_recyclerView) ?: row.findViewById(R.id.cat_recyclerView)
            val titles = (0 until list.childCount).map {
                list.getChildAt(it).findViewById<TextView>(R.id.card_view_image_title).text
            }
            println("  " + row.findViewById<TextView>(R.id.txt_title).text + ": " + titles.joinToString(", "))
        }
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/home.png")
    }
}
