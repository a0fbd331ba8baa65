package com.dorvano.librarycore.biz.data

import com.dorvano.librarycore.event.ContentEvent
import com.dorvano.librarycore.ui.model.CardView

interface DataProvider {
  /**
   * Each name maps to a Set, so repeated entries collapse.
   */
  val category: Map<String, Set<String>>

  fun get(key: String): CardView

  /**
   * Makes the content's cards the ones search looks through; null keeps the current content.
   */
  fun setContent(content: ContentEvent?): DataProvider

  /**
   * Keys of the current content's cards whose title or tags hold the query, ignoring case.
   */
  fun search(query: String): List<String>

  /**
   * Goes back to searching all cards.
   */
  fun resetContent()
}
