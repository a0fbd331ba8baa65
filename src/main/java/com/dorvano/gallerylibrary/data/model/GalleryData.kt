/*
 * Holds a version number, a list of tag strings, and gallery items keyed by string.
 */
package com.dorvano.gallerylibrary.data.model

data class GalleryData(
    val version: Int,
    val tags: List<String>,
    val data: Map<String, GalleryItem>
)
