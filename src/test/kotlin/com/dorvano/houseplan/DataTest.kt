/*
 * Checks the data providers over the seeded gallery: favourite and recent lists kept newest first
 * and persisted, a broken stored list being dropped, the UI provider's lookup, categories and
 * search over current content, and the SQL search index being rebuilt only when PREF_DB_VERSION
 * changes.
 */
package com.dorvano.houseplan

import com.dorvano.gallerylibrary.data.GalleryDataProvider
import com.dorvano.librarycore.biz.SQLDataStore
import com.dorvano.librarycore.biz.data.BaseDataProvider
import com.dorvano.librarycore.biz.data.DataProvider
import com.dorvano.librarycore.biz.data.FavDataProvider
import com.dorvano.librarycore.biz.data.MediaType
import com.dorvano.librarycore.biz.data.RecDataProvider
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.accessor.CloudDataAccessor
import com.dorvano.librarycore.event.ContentEvent
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DataTest : AppTest() {

    private val kitchen = setOf("img_kitchen_1", "img_kitchen_2", "vid_kitchen_tour")

    @Test
    fun favouritesAndRecentKeepStoredListsNewestFirst() {
        val gson = koin<Gson>()
        val fav = koin<FavDataProvider>()
        fav.add("img_kitchen_1")
        fav.add("img_bedroom_1")
        fav.remove("img_kitchen_1")
        assertTrue(fav.has("img_bedroom_1"))
        assertFalse(fav.has("img_kitchen_1"))
        // A new provider on the same Favorite preference sees the stored list.
        assertEquals(listOf("img_bedroom_1"), FavDataProvider(gson, "Favorite").items)
        val recent = koin<RecDataProvider>()
        (1..30).forEach { recent.add("k$it") }
        // After k1 to k30 only k30 down to k5 remain, 26 entries; re-adding k20 moves it to the
        // front without a duplicate, so the size stays 26 and k5 is last.
        recent.add("k20")
        assertEquals(listOf("k20", "k30", "k29"), recent.items.take(3))
        assertEquals(listOf(26, 1, "k5"), listOf(recent.items.size, recent.items.count { it == "k20" }, recent.items.last()))
        assertEquals(recent.items, gson.fromJson(Preference.getString("Recently"), List::class.java))
        // Unparseable stored JSON gives an empty list and removes the preference.
        Preference.putString("t4_broken", "{broken")
        assertTrue(BaseDataProvider<String>("t4_broken", gson).items.isEmpty())
        assertNull(Preference.getString("t4_broken"))
    }

    @Test
    fun uiDataProviderServesCardsCategoriesAndSearchesCurrentContent() {
        val ui = koin<DataProvider>()
        val card = ui.get("vid_kitchen_tour")
        assertEquals(listOf("Kitchen tour", MediaType.YVid), listOf(card.title, card.type))
        // An unknown key gives a placeholder card with NOT_FOUND title and key rather than null.
        assertEquals(listOf("NOT_FOUND", "NOT_FOUND"), ui.get("t4_none").let { listOf(it.title, it.key) })
        assertEquals(kitchen, ui.category["kitchen"])
        // Search ignores case, and porch finds only img_exterior_1, so it matches more than
        // titles.
        assertEquals(setOf("img_bedroom_2", "img_exterior_1", "img_exterior_2", "vid_exterior_drone"), ui.search("EXTERIOR").toSet())
        assertEquals(listOf("img_exterior_1"), ui.search("porch"))
        ui.setContent(ContentEvent(listOf(card, ui.get("img_bedroom_1")), "Favorite"))
        // A null content event keeps the Favorite content set just before, so search covers only
        // those two cards until resetContent.
        ui.setContent(null)
        assertEquals(listOf("vid_kitchen_tour"), ui.search("kitchen"))
        ui.resetContent()
        assertEquals(kitchen, ui.search("kitchen").toSet())
    }

    @Test
    fun galleryRebuildsSearchIndexOnlyForNewDataVersion(): Unit = runBlocking {
        val sql = koin<SQLDataStore>()
        val gallery = GalleryDataProvider(koin<CloudDataAccessor>(), sql)
        // With one stale row and PREF_DB_VERSION already 1, no rebuild happens, so categories come
        // out empty and the count stays 1.
        sql.dropTable()
        sql.add("stale", "t4_stale")
        Preference.putInt("PREF_DB_VERSION", 1)
        assertTrue(gallery.get("gallery_house").category.values.all { it.isEmpty() })
        assertEquals(1, sql.count)
        // Version 0 forces a rebuild, giving 9 rows and version 1.
        Preference.putInt("PREF_DB_VERSION", 0)
        assertEquals(kitchen, gallery.get("gallery_house").category["kitchen"])
        assertEquals(listOf(9, 1), listOf(sql.count, Preference.getInt("PREF_DB_VERSION")))
        assertEquals(kitchen, sql.search("kit").toSet())
        // A leading quote in the query is expected to give the same matches.
        assertEquals(kitchen, sql.search("\"kit").toSet())
        (1..40).forEach { sql.add("kitchen", "t4_$it") }
        // With 43 kitchen matches, the default minimal search returns 30 and the full one all 43.
        assertEquals(listOf(30, 43), listOf(sql.search("kit").size, sql.search("kit", isMinimal = false).size))
    }
}
