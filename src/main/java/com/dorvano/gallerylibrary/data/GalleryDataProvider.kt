/*
 * Fetches gallery data through the cloud accessor and turns it into a UiDataProvider holding a
 * tag-to-keys category map and a key-to-card map. A local SQL search index is rebuilt from card
 * tags only when the remote version differs from the version stored in preferences. The category
 * map is then read back from that index rather than from the remote data directly.
 */
package com.dorvano.gallerylibrary.data

import com.dorvano.gallerylibrary.data.model.GalleryData
import com.dorvano.librarycore.biz.SQLDataStore
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.accessor.CloudDataAccessor
import com.dorvano.librarycore.ui.model.CardView
import com.google.gson.reflect.TypeToken

class GalleryDataProvider(
	private val cloudDataAccessor: CloudDataAccessor,
	private val sqlDataStore: SQLDataStore
) {
	private companion object {
		const val PREF_DB_VERSION = "PREF_DB_VERSION"
		private val galleryType = object : TypeToken<GalleryData>() {}.type
	}

	/**
	 * Each tag maps to the sorted, de-duplicated keys the SQL store returns for it, so categories
	 * reflect the index as it stands after get's version check.
	 */
	private fun buildCategoryMap(remote: GalleryData): Map<String, Set<String>> {
		return remote.tags

			.asSequence()
			.associateWith { tag ->
				sqlDataStore.search(tag).toSortedSet()
			}
	}

	/**
	 * Card keys come from the remote data map's keys, so associateBy never has to drop a
	 * duplicate.
	 */
	private fun buildCardMap(remote: GalleryData): Map<String, CardView> {
		return remote.data
			.map { entry ->
				CardView(
					title = entry.value.title,
					key = entry.key,
					tags = entry.value.tags,
					type = entry.value.type
				)
			}.associateBy { it.key }
	}

	private fun updateDatabase(remote: GalleryData) {
		// Dropping first means entries removed in the new version do not linger. Each re-added row
		// pairs the entry's tags joined by spaces with its key.
		sqlDataStore.dropTable()
		remote.data.entries.forEach {
			sqlDataStore.add(it.value.tags.joinToString(separator = " "), it.key)
		}
	}

	suspend fun get(key: String): UiDataProvider {
		val remote: GalleryData = cloudDataAccessor.getData(key, galleryType)

		// Rebuild the local search index when the remote data version changes
		if (remote.version != Preference.getInt(PREF_DB_VERSION)) {
			updateDatabase(remote)
			// The version is stored only after updateDatabase returns, so if the rebuild throws,
			// the next call sees the old version and retries.
			Preference.putInt(PREF_DB_VERSION, remote.version)
		}

		return UiDataProvider(
			buildCategoryMap(remote),
			buildCardMap(remote)
		)
	}
}
