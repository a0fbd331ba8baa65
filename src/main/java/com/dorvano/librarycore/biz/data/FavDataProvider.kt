/*
 * Persisted list of favourite string keys that reports each add or remove to Analytics, under an
 * event named from the storage key, before saving.
 */
package com.dorvano.librarycore.biz.data

import com.dorvano.librarycore.dependency.Analytics
import com.google.gson.Gson

class FavDataProvider(gson: Gson, key: String) : BaseDataProvider<String>(key, gson) {

  override fun add(item: String) {
    Analytics.report("dg_you_$key", "added", "Added-$item")
    super.add(item)
  }

  fun has(item: String) = items.contains(item)

  override fun remove(item: String) {
    Analytics.report("dg_you_$key", "removed", "Removed-$item")
    super.remove(item)
  }
}
