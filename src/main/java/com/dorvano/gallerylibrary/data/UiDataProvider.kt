package com.dorvano.gallerylibrary.data

import com.dorvano.librarycore.biz.data.DataProvider
import com.dorvano.librarycore.ui.model.CardView

class UiDataProvider(
	override val category: Map<String, Set<String>>,
	private val data: Map<String, CardView>
) : DataProvider {
	override fun get(key: String): CardView {
		// Unknown keys yield a placeholder card rather than null.
		return data[key] ?: CardView(title = "NOT_FOUND", key = "NOT_FOUND")
	}
}
