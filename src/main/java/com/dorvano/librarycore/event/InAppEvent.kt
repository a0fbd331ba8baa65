/*
 * Event data that carries only a name string for subscribers to match.
 */
package com.dorvano.librarycore.event

data class InAppEvent(val name: String)
