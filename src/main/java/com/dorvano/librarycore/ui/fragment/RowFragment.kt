/*
 * Builds one titled row of cards from a CardEvent. onCreateView inflates the row layout, then sets
 * the title, the card list and its adapter, and the view-all button, and shows a not-found text
 * when the event has no items. The image, data and purchase dependencies come from the Koin scope
 * on first use, which is while the adapter is built. Clicking view all publishes a ViewAllEvent on
 * the EventBus.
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
import com.dorvano.librarycore.biz.data.DataProvider
import com.dorvano.librarycore.biz.handler.ImageHandler
import com.dorvano.librarycore.dependency.iap.InAppAccessor
import com.dorvano.librarycore.event.CardEvent
import com.dorvano.librarycore.event.EventBus
import com.dorvano.librarycore.event.ViewAllEvent
import com.dorvano.librarycore.ui.adaptor.CardViewAdapter
import com.rubensousa.dpadrecyclerview.DpadRecyclerView
import org.koin.android.ext.android.getKoinScope

class RowFragment(
    private val cardEvent: CardEvent,
    private val viewAll: Int = View.VISIBLE
) :
    Fragment() {
    private val imageHandler by lazy { getKoinScope().get<ImageHandler>() }
    private val dataProvider by lazy { getKoinScope().get<DataProvider>() }
    private val inAppAccessor by lazy { getKoinScope().get<InAppAccessor>() }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_row, container, false)

        bindTitle(view)
        setupRecycler(view)
        bindViewAllButton(view)
        showEmptyState(view)

        return view
    }

    private fun setupRecycler(view: View) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.row_recyclerView)

        // Configure layout manager based on the recycler type
        if (recyclerView is DpadRecyclerView) {
            // A DpadRecyclerView is always laid out horizontally, whatever cardEvent.viewType
            // says, with rowColumns as its span count.
            recyclerView.setOrientation(RecyclerView.HORIZONTAL)
            recyclerView.setSpanCount(cardEvent.rowColumns)
        } else {
            // Other recyclers get a grid whose orientation comes from viewType, so a rowColumns of
            // 2 gives two spans along that axis.
            recyclerView.layoutManager =
                GridLayoutManager(context, cardEvent.rowColumns, cardEvent.viewType, false)
        }

        // Setup adapter
        recyclerView.adapter = CardViewAdapter(
            cardEvent.items,
            imageHandler,
            dataProvider,
            R.layout.card_view_item,
            inAppAccessor
        )
    }

    private fun showEmptyState(view: View) {
        // Show empty state if no items
        if (cardEvent.items.isEmpty()) {
            // The text is only ever made visible here; when there are items it keeps whatever
            // visibility the layout gives it.
            view.findViewById<TextView>(R.id.txt_not_found).visibility = View.VISIBLE
        }
    }

    private fun bindTitle(view: View) {
        // Setup title with capitalized first letter
        val textView = view.findViewById<TextView>(R.id.txt_title)
        var title = cardEvent.title
        if (title.isNotEmpty()) {
            // Only the first character is title-cased, so "drama series" becomes "Drama series";
            // an empty title is left as it is.
            title = title[0].titlecase() + title.substring(1)
        }
        textView.text = title
    }

    private fun bindViewAllButton(view: View) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.row_recyclerView)
        val viewAllButton = view.findViewById<TextView>(R.id.txt_view_all)

        // Setup view all button based on configuration.
        if (viewAll == View.GONE) {
            // Only View.GONE changes anything; any other value leaves the button as the layout
            // defines it, and the click listener is set in every case.
            viewAllButton.visibility = viewAll
            recyclerView.isNestedScrollingEnabled = false
        }
        viewAllButton.setOnClickListener(::onViewAllClick)
    }

    private fun onViewAllClick(view: View) {
        // The event carries the raw title, not the capitalized text shown on screen.
        EventBus.publish(ViewAllEvent(cardEvent.title))
    }
}
