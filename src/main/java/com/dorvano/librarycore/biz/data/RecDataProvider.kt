/*
 * Recent string keys, newest first: re-adding moves a key to the front, and the list tops out at
 * 26 entries.
 */
package com.dorvano.librarycore.biz.data

import com.google.gson.Gson

open class RecDataProvider(gson: Gson, key: String) : BaseDataProvider<String>(key, gson) {

  override fun add(item: String) {
    if (item in items) items.remove(item)
    // At 26 entries the last is dropped, then the add brings it back to 26.
    if (items.size > 25) items.removeLast()

    super.add(item)
  }
}
