/*
 * Serializable card list with a title; not a data class, so equality is by identity.
 */
package com.dorvano.librarycore.event

import com.dorvano.librarycore.ui.model.CardView
import java.io.Serializable

class ContentEvent(val cardViewList: List<CardView>, val title: String, val viewType: Int = 0, val rowColumns: Int = 1) : Serializable
