package com.dorvano.librarycore.biz.data

import com.dorvano.librarycore.ui.model.CardView

interface DataProvider {
  /**
   * Each name maps to a Set, so repeated entries collapse.
   */
  val category: Map<String, Set<String>>

  fun get(key: String): CardView
}
