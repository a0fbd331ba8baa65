/*
 * Event carrying one category string, Serializable so it can be passed in serialized form.
 */
package com.dorvano.librarycore.event

import java.io.Serializable

data class ViewAllEvent(
    val category: String
) : Serializable
