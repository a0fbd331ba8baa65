/*
 * Renders a ContentEvent as a titled grid of category tiles. onCreateView inflates the fragment
 * layout, capitalizes the event title, builds a GridLayoutManager from the event's rowColumns and
 * viewType, and gives the event's card list to a CategoryViewAdapter using the tile layout picked
 * by fragmentLayout. The image handler comes from the Koin scope on first use, which is when the
 * adapter is built.
 */
package com.dorvano.librarycore.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorvano.librarycore.R
import com.dorvano.librarycore.biz.handler.ImageHandler
import com.dorvano.librarycore.event.ContentEvent
import com.dorvano.librarycore.ui.adaptor.CategoryViewAdapter

import org.koin.android.ext.android.getKoinScope

class CategoryFragment(private val contentEvent: ContentEvent,
                       private val fragmentLayout: FragmentType = FragmentType.CARD) : Fragment() {

    /**
     * Each value maps to the tile layout resource handed to the adapter; CARD is the default.
     */
    enum class FragmentType(val layout:Int) {
        LIST(R.layout.category_list_item),
        CARD(R.layout.category_card_item),
        ROUND(R.layout.category_round_item)
    }

    private val imageHandler: ImageHandler by lazy {
        getKoinScope().get()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_category, container, false)

        val categoryRecyclerView = view.findViewById<RecyclerView>(R.id.cat_recyclerView)
        val titleView = view.findViewById<TextView>(R.id.txt_title)

        // Only the first character changes, e.g. "books" becomes "Books"; an empty title stays
        // empty.
        titleView.text = contentEvent.title.replaceFirstChar { it.titlecase() }

        // rowColumns becomes the span count, which GridLayoutManager requires to be at least 1,
        // and viewType is passed as the orientation, so it must be a valid RecyclerView
        // orientation value; reverse layout is off.
        val gridLayoutManager =
            GridLayoutManager(context, contentEvent.rowColumns, contentEvent.viewType, false)
        categoryRecyclerView.layoutManager = gridLayoutManager

        // A new adapter is built each time the view is created, reading the card list as it stands
        // then.
        val categoryAdaptor = CategoryViewAdapter(contentEvent.cardViewList, fragmentLayout.layout, imageHandler)
        categoryRecyclerView.adapter = categoryAdaptor
        return view
    }


}
