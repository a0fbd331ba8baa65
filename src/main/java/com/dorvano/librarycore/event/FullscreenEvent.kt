/*
 * Event data holding one flag for whether fullscreen is on.
 */
package com.dorvano.librarycore.event

data class FullscreenEvent(val fullscreen: Boolean)
