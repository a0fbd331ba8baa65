/*
 * Shows a modal loading indicator: an animated vector drawable on a translucent dark background
 * inside an AlertDialog. The animation starts at construction, and show and dismiss only toggle
 * the dialog.
 */
package com.dorvano.librarycore.ui.widget

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimatedVectorDrawable
import com.dorvano.librarycore.R
import android.widget.ImageView

@SuppressLint("UseCompatLoadingForDrawables")
class ProgressDialog(context: Context, cancellable: Boolean = false) {
    private val alertDialog: AlertDialog
    private val imageView = ImageView(context)

    init {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setView(imageView)
        alertDialogBuilder.setCancelable(cancellable)

        alertDialog = alertDialogBuilder.create()

        imageView.setBackgroundColor(Color.parseColor("#77000000"))
        // Throws ClassCastException if the loader resource is not an AnimatedVectorDrawable.
        val animatedVectorDrawable: AnimatedVectorDrawable = context.getDrawable(R.drawable.loader) as AnimatedVectorDrawable
        imageView.setImageDrawable(animatedVectorDrawable)
        animatedVectorDrawable.start()
    }

    fun dismiss() {
        alertDialog.dismiss()
    }

    fun show() {
        // Any exception from showing or styling the window is swallowed, so a failed show leaves
        // no dialog and reports nothing.
        try {
            alertDialog.show()
            // Done after show, so that only the ImageView's dark background shows around the
            // loader.
            alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        } catch (ignored: Exception) {}
    }
}
