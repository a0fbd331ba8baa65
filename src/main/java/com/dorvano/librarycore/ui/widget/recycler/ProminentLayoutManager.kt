/*
 * Lays items out horizontally and, when enableScale is set, shrinks each visible child by its
 * distance from the horizontal center after each completed layout and each horizontal scroll.
 * Children near the center are activated, and translationX shifts keep the shrunk items close
 * together.
 */
package com.dorvano.librarycore.ui.widget.recycler

import android.content.Context
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvano.librarycore.R
import kotlin.math.min
import kotlin.math.roundToInt

class ProminentLayoutManager constructor (
    context: Context,
    private val minScaleDistanceFactor: Float = 1.5F,
    private val scaleDownBy: Float = 0.5F
) : LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {

    /**
     * Pixel distance from the center within which a child is activated.
     */
    private val threshold: Int

    init {
        threshold = context.resources.getDimensionPixelSize(R.dimen.prominent_threshold)
    }
    var enableScale : Boolean = false

    // Shrinks children by their distance from the center and shifts them to close the resulting gaps.
    private fun scaleChildren() {
        Log.d("TAG", "scale child")
        val mid = width / 2.0f
        val scaledDistance = mid * minScaleDistanceFactor
        var overflow = 0.0f
        for (i in 0 until this.childCount) {
            val child = getChildAt(i)!!
            val childMid = (child.left + child.right) / 2.0f
            val distance = Math.abs(childMid - mid)
            child.isActivated = distance < threshold
            // Scale falls linearly from 1 at the center to 1 - scaleDownBy at scaledDistance, then
            // stays there; with width 1000 and the defaults, a child 375 px off center gets 0.75.
            val scale = 1.0f - scaleDownBy * min(distance / scaledDistance, 1.0f)
            child.scaleX = scale
            child.scaleY = scale
            // Half the width lost to shrinking, signed toward the center: a 200 px child right of
            // center at scale 0.75 gives -25.
            val dx = (if (childMid > mid) -1 else 1) * child.width * (1 - scale) / 2
            child.translationX = overflow + dx
            // Left of center, the previous child also moves right by 2 * dx; right of center, 2 *
            // dx carries over to the next child.
            if (dx > 0 && i >= 1) {
                val previous = getChildAt(i - 1)
                previous!!.translationX = previous.translationX + 2 * dx
                overflow = 0.0f
            } else if (dx < 0) {
                overflow = 2 * dx
            } else {
                overflow = 0.0f
            }
        }
    }

    override fun getExtraLayoutSpace(state: RecyclerView.State): Int {
        return (width.toFloat() / (1 - scaleDownBy)).roundToInt()
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        if(enableScale) {
            scaleChildren()
        }
    }

    override fun scrollHorizontallyBy(
        dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State
    ): Int {
        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
        if (orientation == HORIZONTAL && enableScale) {
            scaleChildren()
        }
        return scrolled
    }

}
