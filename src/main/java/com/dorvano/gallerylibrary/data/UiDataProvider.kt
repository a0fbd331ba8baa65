/*
 * Serves card lookup by key and text search over a card scope. The scope can be narrowed to a
 * ContentEvent's card list and later restored to all cards.
 */
package com.dorvano.gallerylibrary.data

import com.dorvano.librarycore.biz.data.DataProvider
import com.dorvano.librarycore.event.ContentEvent
import com.dorvano.librarycore.ui.model.CardView

class UiDataProvider(
	override val category: Map<String, Set<String>>,
	private val data: Map<String, CardView>
) : DataProvider {
	/**
	 * Search scope only. It starts as every card, setContent replaces it, and resetContent
	 * restores it; get always reads the full map.
	 */
	private var content: Collection<CardView> = data.values

	override fun get(key: String): CardView {
		// Unknown keys yield a placeholder card, never null.
		return data[key] ?: CardView(title = "NOT_FOUND", key = "NOT_FOUND")
	}

	override fun setContent(content: ContentEvent?): DataProvider {
		// A null event leaves the current scope unchanged. Returning this lets calls chain.
		content?.let { this.content = it.cardViewList }
		return this
	}

	/**
	 * Case-insensitive substring match on title or any tag. For example, "cat" matches a card
	 * titled "Wildcats" or tagged "Cats". Null tags count as no tags.
	 */
	override fun search(query: String): List<String> {
		return content.filter { card ->
			card.title.contains(query, ignoreCase = true) ||
				card.tags.orEmpty().any { it.contains(query, ignoreCase = true) }
		}.map { it.key }
	}

	override fun resetContent() {
		content = data.values
	}
}
