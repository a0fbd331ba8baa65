/*
 * Stacks a child view above a mirrored copy of its lower part, which the nested Reflect view draws
 * and fades toward the bottom. The container is forced vertical. The reflected child is either the
 * first inflated child or the View passed to a constructor, and a Reflect is added after it. On
 * each measure pass the Reflect first sizes itself from the child and relativeDepth, and then
 * LinearLayout measures both views.
 */
package com.dorvano.librarycore.ui.widget.recycler

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.dorvano.librarycore.R

class ReflectionViewContainer : LinearLayout {

    /**
     * Fraction of the reflected child's height that is mirrored, capped at 1 by readAttributes;
     * gap is an extra pixel dimension passed to the Reflect.
     */
    private var relativeDepth: Float = 0.5f
    private var gap: Float = 0f
    /**
     * Set only when there is a child to reflect, which is why onMeasure checks isInitialized.
     */
    private lateinit var reflect: Reflect

    /**
     * Per-child params read from the child's XML reflect_relativeDepth and reflect_gap attributes,
     * defaulting to 0.5 and 0.
     */
    class LayoutParams : LinearLayout.LayoutParams {

        private var relativeDepth: Float = 0.5f
        private var gap: Float = 0f

        constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
            val ta = c.obtainStyledAttributes(attrs, R.styleable.ReflectionViewContainer_Layout)
            relativeDepth = ta
                .getFloat(R.styleable.ReflectionViewContainer_Layout_reflect_relativeDepth, 0.5f)
            gap = ta
                .getDimension(R.styleable.ReflectionViewContainer_Layout_reflect_gap, 0f)
            ta.recycle()
        }

        constructor(source: ViewGroup.LayoutParams) : super(source)
    }

    /**
     * Draws the mirrored lower part of toReflect and masks it with a fading gradient. setupView
     * must run before measuring, and copyMeasuredDimension before layout, because both fill
     * lateinit fields.
     */
    class Reflect @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : View(context, attrs, defStyleAttr) {

        private var relativeDepth: Float = 0f
        private var gap: Float = 0f
        private val paint: Paint = Paint()
        private var gradient: LinearGradient? = null
        private lateinit var xfermode: PorterDuffXfermode
        private lateinit var toReflect: View

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            if (!::toReflect.isInitialized) {
                return
            }
            canvas.save()
            val cx = width / 2f
            val cy = height / 2f
            // Rotating by 180 degrees and then mirroring horizontally leaves a pure vertical flip.
            canvas.rotate(-180f, cx, cy)
            canvas.scale(-1f, 1f, cx, cy)
            val reflectionY = (height - (toReflect.height * relativeDepth)) * 1f
            // The offset reduces to toReflect.height * (1 - relativeDepth): a 200 px child at 0.5
            // shifts by 100, so its bottom half shows with its bottom edge at the Reflect's top.
            canvas.translate(0f, -(toReflect.height - height + reflectionY))
            canvas.clipRect(left, top, width, height)
            toReflect.draw(canvas)
            canvas.restore()
            // Drawn after restore, in unflipped coordinates; DST_IN scales the reflection's alpha
            // by the gradient's, which ends transparent at the bottom edge.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        }

        @SuppressLint("DrawAllocation")
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)
            // Rebuilt on every layout because it spans from half the current height to the bottom.
            gradient = LinearGradient(
                0f, height / 2f, 0f, height.toFloat(), Int.MAX_VALUE,
                    Color.TRANSPARENT, Shader.TileMode.CLAMP
            )
            paint.shader = gradient
            paint.xfermode = xfermode
        }

        /**
         * Sizes the Reflect from toReflect, which is measured against at most the screen size. It
         * reads layoutParams, so the Reflect must already be in a parent.
         */
        fun copyMeasuredDimension() {
            val lp = layoutParams
            val toReflectLP = toReflect.layoutParams
            toReflect.measure(
                MeasureSpec.makeMeasureSpec(
                    resources.displayMetrics.widthPixels,
                    MeasureSpec.AT_MOST
                ),
                MeasureSpec.makeMeasureSpec(
                    resources.displayMetrics.heightPixels,
                    MeasureSpec.AT_MOST
                )
            )
            val mw = toReflect.measuredWidth
            val mh = toReflect.measuredHeight
            if (toReflectLP.width >= 0) {
                lp.width = toReflectLP.width
            } else {
                lp.width = mw
            }
            // A fixed child height gives height * relativeDepth + gap + paddingBottom, for example
            // 200 * 0.5 + 8 + 4 = 112; otherwise it is the measured height times relativeDepth,
            // without the gap.
            if (toReflectLP.height >= 0) {
                val totalHeight = toReflectLP.height * relativeDepth + gap + toReflect.paddingBottom
                lp.height = totalHeight.toInt()
            } else {
                lp.height = (mh * relativeDepth).toInt()
            }
            setMeasuredDimension(
                toReflect.measuredWidth,
                (toReflect.measuredHeight * relativeDepth).toInt()
            )
            layoutParams = lp
            // Created here because onLayout, which follows measuring, assigns it to the paint.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        }

        fun setupView(view: View, gap: Float, relativeDepth: Float) {
            toReflect = view
            this.gap = gap
            this.relativeDepth = relativeDepth
        }

    }

    private fun readAttributes(attrs: AttributeSet?, defStyle: Int) {
        val ta = context.obtainStyledAttributes(
            attrs,
            R.styleable.ReflectionViewContainer, defStyle, 0
        )
        relativeDepth = Math.min(
            1f,
            ta.getFloat(
                R.styleable.ReflectionViewContainer_reflect_relativeDepth,
                relativeDepth
            )
        )
        gap = ta.getDimension(R.styleable.ReflectionViewContainer_reflect_gap, gap)
        ta.recycle()
        // Vertical so the Reflect stacks below the reflected child.
        orientation = VERTICAL
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Only the first child is reflected; the Reflect is added after it with 0.85 alpha.
        val toReflect = getChildAt(0)
        if (toReflect != null) {
            reflect = Reflect(context)
            reflect.setupView(toReflect, gap, relativeDepth)
            reflect.alpha = 0.85f
            addView(reflect)
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Resized before super.onMeasure so LinearLayout measures the reflection with its updated
        // params. A container with no child to reflect has no reflection.
        if (::reflect.isInitialized) reflect.copyMeasuredDimension()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Adds the given view as the reflected child directly, because onFinishInflate runs only for
     * layouts inflated from XML.
     */
    constructor(context: Context, view: View) : super(
        context,
        null,
        R.attr.reflect_reflectionLayoutStyle
    ) {
        readAttributes(null, R.attr.reflect_reflectionLayoutStyle)
        addView(view)
        reflect = Reflect(context)
        reflect.setupView(view, gap, relativeDepth)
        reflect.alpha = 0.85f
        addView(reflect)
    }

    constructor(context: Context) : super(context, null, R.attr.reflect_reflectionLayoutStyle) {
        readAttributes(null, R.attr.reflect_reflectionLayoutStyle)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs, R.attr.reflect_reflectionLayoutStyle) {
        readAttributes(attrs, R.attr.reflect_reflectionLayoutStyle)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        readAttributes(attrs, defStyle)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyle, defStyleRes) {
        readAttributes(attrs, defStyle)
    }

    /**
     * Each generate override wraps its result in the container's LayoutParams, so children carry
     * that type.
     */
    override fun generateDefaultLayoutParams(): LayoutParams {
        val lp = super.generateDefaultLayoutParams()
        return LayoutParams(lp)
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams {
        return LayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): LayoutParams {
        return LayoutParams(p)
    }
}
