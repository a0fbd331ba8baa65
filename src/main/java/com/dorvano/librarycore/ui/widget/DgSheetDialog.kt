/*
 * Shows a message dialog as a side sheet in landscape or a bottom sheet otherwise, filled from a
 * layout resource. The constructor sets the content view, message, title and icon at once. Callers
 * then call onStart, onMiddle or onEnd to label, reveal and wire each button, and finally show.
 */
package com.dorvano.librarycore.ui.widget

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.dorvano.librarycore.R
import com.dorvano.librarycore.biz.handler.ImageHandler
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.sidesheet.SideSheetDialog
import org.koin.mp.KoinPlatformTools

class DgSheetDialog(
    val activity: Activity,
    title: String = "",
    message: CharSequence = "",
    iconId: Int = 0,
    layoutResourceId: Int = R.layout.dgalert,
) {
    /**
     * The boolean resource decides the sheet type once, at construction: true gives a
     * SideSheetDialog, false a BottomSheetDialog.
     */
    val dialog: AppCompatDialog = if (activity.resources.getBoolean(R.bool.is_landscape)) {
        SideSheetDialog(activity)
    } else {
        BottomSheetDialog(activity)
    }

    // Resolved lazily from Koin's root scope
    private val imageHandler: ImageHandler by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Looked up only when a nonzero iconId needs drawing; PUBLICATION mode lets racing threads
        // each resolve the handler, but every caller sees the first value stored.
        KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope
            .get(ImageHandler::class, null, null)
    }

    init {
        dialog.setContentView(layoutResourceId)

        // LinkMovementMethod makes link spans inside the message respond to taps.
        dialog.findViewById<TextView>(R.id.alert_message)?.movementMethod = LinkMovementMethod.getInstance()
        dialog.findViewById<TextView>(R.id.alert_message)?.text = message
        dialog.findViewById<TextView>(R.id.alert_title)?.text = title

        // An iconId of 0 hides the icon view, so the image handler is never resolved.
        if (iconId == 0) {
            dialog.findViewById<View>(R.id.alert_icon)?.visibility = View.GONE
        } else {
            dialog.findViewById<ImageView>(R.id.alert_icon)?.let {
                imageHandler.show(it, iconId)
            }
        }
    }

    /**
     * A layout without this button makes the call do nothing. A tap dismisses the sheet before
     * running the callback.
     */
    fun onEnd(title: String, lambda: () -> Unit = {}) {
        dialog.findViewById<Button>(R.id.alert_end_btn)?.let {
            it.text = title
            it.visibility = View.VISIBLE
            it.setOnClickListener {
                dialog.dismiss()
                lambda()
            }
        }
    }

    fun onMiddle(title: String, lambda: () -> Unit = {}) {
        dialog.findViewById<Button>(R.id.alert_middle_btn)?.let {
            it.text = title
            it.visibility = View.VISIBLE
            it.setOnClickListener {
                dialog.dismiss()
                lambda()
            }
        }
    }

    fun onStart(title: String, lambda: () -> Unit = {}) {
        dialog.findViewById<Button>(R.id.alert_start_btn)?.let {
            it.text = title
            it.visibility = View.VISIBLE
            it.setOnClickListener {
                dialog.dismiss()
                lambda()
            }
        }
    }

    fun show() {
        dialog.show()
    }
}
