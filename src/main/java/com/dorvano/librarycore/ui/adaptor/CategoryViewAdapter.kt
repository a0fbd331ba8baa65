/*
 * Shows a fixed list of CardView models as category tiles, each with a title and a thumbnail,
 * inflated from a caller-chosen layout. Binding sets the title, loads the thumbnail through
 * imageHandler as a URL, and installs a root click listener that publishes a CategoryEvent
 * carrying the tapped CardView.
 */
package com.dorvano.librarycore.ui.adaptor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorvano.librarycore.R
import com.dorvano.librarycore.biz.data.MediaType
import com.dorvano.librarycore.biz.handler.ImageHandler
import com.dorvano.librarycore.event.CategoryEvent
import com.dorvano.librarycore.event.EventBus
import com.dorvano.librarycore.ui.model.CardView

class CategoryViewAdapter(
    private val cardItems: List<CardView>,
    private val layout: Int,
    private val imageHandler: ImageHandler,
) : RecyclerView.Adapter<CategoryViewAdapter.ViewHolder>() {

    /**
     * The card is looked up by the position captured at bind time, so the event carries the model
     * itself rather than an index.
     */
    private fun publishCategoryClick(adapter: CategoryViewAdapter, position: Int, view: View) {
        EventBus.publish(CategoryEvent(cardItems[position]))
    }

    override fun getItemCount(): Int {
        return cardItems.size
    }

    /**
     * root is kept as a property so binding can attach the click listener to the whole tile.
     */
    inner class ViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val titleView: TextView = root.findViewById(R.id.card_view_image_title)
        val imageView: ImageView = root.findViewById(R.id.card_view_image)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.titleView.text = cardItems[position].title
        // With a null thumbUrl, the image handler is not called and a recycled image view is
        // cleared.
        cardItems[position].thumbUrl?.let {
            imageHandler.show(holder.imageView, it, MediaType.URL)
        } ?: holder.imageView.setImageDrawable(null)

        // The listener is replaced on every bind, so a recycled holder reports the position it was
        // last bound to.
        holder.root.setOnClickListener {
            publishCategoryClick(this, position,  it)
        }
    }

    /**
     * attachToRoot is false because RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewAdapter.ViewHolder {
        // ImageView를 가진 View를 생성
        val view = LayoutInflater.from(parent.context)
            .inflate(layout, parent, false)

        return ViewHolder(view)
    }


}
