/*
 * Serializable card data: the title and key are required, while the thumbnail URL, tags and media
 * type default to null.
 */
package com.dorvano.librarycore.ui.model

import com.dorvano.librarycore.biz.data.MediaType
import java.io.Serializable

open class CardView(
    open val title: String,
    open val key: String,
    open val thumbUrl: String? = null,
    open val tags: List<String>? = null,
    open val type: MediaType? = null
) : Serializable
