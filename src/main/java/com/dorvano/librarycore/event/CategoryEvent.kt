/*
 * Serializable value wrapping one CardView; equality delegates to that CardView's equals.
 */
package com.dorvano.librarycore.event

import com.dorvano.librarycore.ui.model.CardView
import java.io.Serializable

data class CategoryEvent(val card: CardView) : Serializable
