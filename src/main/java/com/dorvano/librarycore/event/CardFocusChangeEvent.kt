/*
 * Serializable value holding one item string; equality compares that string.
 */
package com.dorvano.librarycore.event

import java.io.Serializable

data class CardFocusChangeEvent(val item: String) : Serializable
