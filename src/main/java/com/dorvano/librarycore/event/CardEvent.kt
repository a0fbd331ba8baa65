/*
 * Serializable value carrying item strings, a position, a title, and layout defaults.
 */
package com.dorvano.librarycore.event

import java.io.Serializable

data class CardEvent(val items: List<String>, val position: Int, val title: String, val viewType: Int = 0, val rowColumns: Int = 1) : Serializable
