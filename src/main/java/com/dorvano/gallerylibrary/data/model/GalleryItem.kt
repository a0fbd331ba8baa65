/*
 * Describes one gallery entry: title, thumbnail URL, tags and media type, stored in GalleryData's
 * map.
 */
package com.dorvano.gallerylibrary.data.model

import com.dorvano.librarycore.biz.data.MediaType

data class GalleryItem(
    val title: String,
    val thumbUrl: String,
    val tags: List<String>,
    val type: MediaType
)
