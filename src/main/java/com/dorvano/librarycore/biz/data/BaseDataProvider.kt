/*
 * Keeps a list of items in memory, mirrored as Gson JSON in a Preference entry under the given
 * key; every add or remove rewrites the whole stored list.
 */
package com.dorvano.librarycore.biz.data

import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.log.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.LinkedList

open class BaseDataProvider<T>(val key: String, private val gson: Gson) {
  /**
   * Read once at construction, so a missing entry starts an empty list.
   */
  val items: LinkedList<T> = Preference.getString(key)?.let(::parseItems) ?: LinkedList()

  private fun parseItems(itemsString: String): LinkedList<T> = try {
    gson.fromJson(itemsString, object : TypeToken<LinkedList<T>>() {}.type)
  } catch (e: Exception) {
    // Drop stored data that can no longer be parsed
    Preference.putString(key, null)
    Log.error("BaseDataProvider: Unable to make PriorityQueue from $itemsString", e)

    LinkedList()
  }

  open fun add(item: T) {
    // Newest first: index 0 always holds the latest add.
    items.add(0, item)
    Preference.putString(key, gson.toJson(items))
  }

  open fun remove(item: T) {
    // Removes only the first equal element.
    items -= item
    Preference.putString(key, gson.toJson(items))
  }
}
