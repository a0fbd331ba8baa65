/*
 * Event data: a favourite string and whether it concerns the current screen.
 */
package com.dorvano.librarycore.event

data class DeleteFavoriteEvent(val favorite: String, val isCurrentScreen: Boolean)
