/*
 * Cycles a list of image keys onto an ImageView's background through a Coil ImageLoader, loading a
 * new one every 20 seconds. load stores a fresh token for the view and starts a Runnable on a
 * Handler. Each tick first checks that its token is still the current one, so a later load for the
 * same view stops the earlier loop. Detaching the view drops the pending tick.
 */
package com.dorvano.librarycore.ui.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.View
import android.widget.ImageView
import coil.ImageLoader
import coil.request.ImageRequest
import coil.target.Target
import com.dorvano.librarycore.dependency.Preference
import java.util.WeakHashMap

class CarouselHelper(
    private val imageLoader: ImageLoader,
    private val context: Context
) {
    // A token for the loop that runs for each view; a later load for the same view ends the earlier
    // loop.
    private val loops = WeakHashMap<ImageView, Any>()

    private fun buildImageUrl(imageKey: String): String {
        // The host comes from Preference under IMAGE_HOST, with a built-in default, and the key
        // goes after /u/0/d/.
        return "${Preference.getString("IMAGE_HOST", "https://lh3.googleusercontent.com")}/u/0/d/$imageKey"
    }

    private fun loadImage(imageKey: String, imageView: ImageView) {
        val request = ImageRequest.Builder(context)
            .data(buildImageUrl(imageKey))
            .crossfade(5000)
            .target(object : Target {
                override fun onSuccess(result: Drawable) {
                    // The drawable is set as the view's background, not as its image content.
                    imageView.background = result
                }

                override fun onStart(placeholder: Drawable?) {}
                override fun onError(error: Drawable?) {}
            })
            .build()

        imageLoader.enqueue(request)
    }

    fun load(images: List<String>, imageView: ImageView) {
        var index = 0
        val handler = Handler()
        val token = Any()
        loops[imageView] = token

        val loop = object : Runnable {
            override fun run() {
                if (loops[imageView] !== token) return
                // The index advances before each load, so with three keys the loads go to index 1,
                // then 2, then 0, and so on.
                index = (index + 1) % images.size
                loadImage(images[index], imageView)
                handler.postDelayed(this, 20000) // 20 seconds
            }
        }
        // The loop ends when the view leaves its window, as when the hosting screen is destroyed.
        imageView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) { handler.removeCallbacks(loop) }
        })
        handler.postDelayed(loop, 0)
    }
}
