/*
 * Loads images through a Coil ImageLoader, turning a key and media type into the request data. The
 * ImageView overload wires the start, error and success callbacks to the view and calls the
 * overridable onError hook on failure, while the resource overload targets the view directly. Each
 * request is enqueued with crossfade.
 */
package com.dorvano.librarycore.biz.handler

import android.content.Context
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.ImageLoader
import coil.request.ImageRequest
import com.dorvano.librarycore.biz.data.MediaType
import com.dorvano.librarycore.dependency.Preference

open class ImageHandler(private val imageLoader: ImageLoader, private val context: Context) {

  protected open fun get(key: String, type: MediaType?): String = when (type) {
    // DImg keys become "<IMAGE_HOST>/u/0/d/<key>", with the preference lookup given a default
    // host; any other type or null uses the key itself as the data.
    MediaType.DImg -> "${Preference.getString("IMAGE_HOST", "https://lh3.googleusercontent.com")}/u/0/d/$key"
    else -> key
  }

  fun show(
    imageView: ImageView,
    imageKey: String,
    type: MediaType?
  ) {
    show(imageKey, type, {
      imageView.setImageDrawable(it)
      // Animated vector placeholders only move once started.
      if (it is AnimatedVectorDrawable) it.start()
    }, {
      imageView.setImageDrawable(it)
      // The error drawable is shown before subclasses hear of the failure.
      onError(imageKey, type)
    }, { result ->
      imageView.invalidate()
      imageView.setImageDrawable(result)
    })
  }

  fun show(
    imageKey: String,
    type: MediaType?,
    onStart: (drawable: Drawable?) -> Unit = {},
    onError: (drawable: Drawable?) -> Unit = {},
    onSuccess: (drawable: Drawable) -> Unit = {}
  ) {
    ImageRequest.Builder(context)
      .data(get(imageKey, type))
      .crossfade(true)
      .target(onStart = onStart, onError = onError, onSuccess = onSuccess)
      .build()
      .let(imageLoader::enqueue)
  }

  fun show(
    imageView: ImageView,
    resourceId: Int
  ) {
    ImageRequest.Builder(context)
      .data(resourceId)
      .crossfade(true)
      .target(imageView).build()
      .let(imageLoader::enqueue)
  }

  // region Events
  protected open fun onError(imageKey: String, type: MediaType?) {
    // Hook for subclasses, does nothing by default
  }
  // endregion
}
