/*
 * Binds a list of string keys to card views inflated from a caller-supplied layout, resolving each
 * key through dataProvider into a card whose image, title and premium state are shown. Each holder
 * wires its root view once: gaining focus hides the overlay view and publishes a
 * CardFocusChangeEvent with the key, losing focus shows the overlay again, and a click publishes a
 * CardEvent. onBindViewHolder also gives the image view its own click listener that publishes the
 * same kind of event. The key list is read by position whenever an event fires.
 */
package com.dorvano.librarycore.ui.adaptor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorvano.librarycore.R
import com.dorvano.librarycore.biz.data.DataProvider
import com.dorvano.librarycore.biz.handler.ImageHandler
import com.dorvano.librarycore.configuration.AppConfig
import com.dorvano.librarycore.dependency.iap.InAppAccessor
import com.dorvano.librarycore.event.CardEvent
import com.dorvano.librarycore.event.CardFocusChangeEvent
import com.dorvano.librarycore.event.EventBus
import com.dorvano.librarycore.ui.model.CardView

/**
 * layout is the resource id inflated for every row; inAppAccessor may be null, which turns off
 * premium-icon handling.
 */
class CardViewAdapter(
    private val items: List<String>,
    private val imageHandler: ImageHandler,
    private val dataProvider: DataProvider,
    private val layout: Int,
    private val inAppAccessor: InAppAccessor?,
) :
    RecyclerView.Adapter<CardViewAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(root: View) : RecyclerView.ViewHolder(root) {

        private val imageView: ImageView = root.findViewById(R.id.card_view_image)
        private val titleView: TextView = root.findViewById(R.id.card_view_image_title)
        private val premiumIcon: ImageView = root.findViewById(R.id.card_view_premium_icon)
        private val transView: View = root.findViewById(R.id.card_trans_view)

        /**
         * This runs once per holder, so these settings and listeners carry over when the holder is
         * rebound; the title keeps the layout's own visibility unless the boolean resource is
         * true.
         */
        init {
            if(root.resources.getBoolean(R.bool.show_card_title)){
                titleView.visibility = View.VISIBLE
            }

            // On TV the overlay starts visible and is removed only while the card holds focus.
            if (AppConfig.isTv) {
                transView.visibility = View.VISIBLE
            }

            root.setOnFocusChangeListener{ v, hasFocus ->

                onFocusChanged(this,  hasFocus)
            }

            root.setOnClickListener {
                onCardClick(this)
            }
        }

        /**
         * layoutPosition is read when the event fires, so the published key matches the holder's
         * current place after recycling.
         */
        private fun onFocusChanged(holder: ViewHolder, hasFocus:Boolean) {
            if (hasFocus) {
                holder.transView.visibility = View.GONE
                EventBus.publish(CardFocusChangeEvent(items[layoutPosition]))
            } else {
                transView.visibility = View.VISIBLE
            }
        }

        /**
         * The event carries the whole key list plus the index, e.g. keys ["a","b","c"] clicked at
         * 1 give CardEvent(items, 1, title of the card for "b").
         */
        private fun onCardClick(holder: ViewHolder) {
            val card = dataProvider.get(items[layoutPosition])
            EventBus.publish(CardEvent(items, layoutPosition, card.title))
        }

        fun getImageView(): ImageView {
            return imageView
        }

        fun getTitleView(): TextView {
            return titleView
        }

        fun getPremiumIcon(): ImageView {
            return premiumIcon
        }


    }


    /**
     * Publishes the same event as a root click, but with the position fixed when the listener was
     * set.
     */
    private fun publishCardClick(adapter: CardViewAdapter, clickedPosition: Int, card: CardView, view: View) {
        EventBus.publish(CardEvent(items, clickedPosition, card.title))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val card = dataProvider.get(items[position])
        // The listener is replaced on each bind, capturing this bind's position and card.
        holder.getImageView().setOnClickListener {
            publishCardClick(this, position, card, it)
        }
        imageHandler.show(holder.getImageView(), card.key, card.type)
        holder.getTitleView().text = card.title

        // When inAppAccessor is null the premium icon keeps whatever visibility the layout or an
        // earlier binding left.
        inAppAccessor?.let {
            // Both branches set visibility so a recycled holder does not keep the icon of a
            // previous card.
            if (!inAppAccessor.isFree(card)) {
                holder.getPremiumIcon().visibility = View.VISIBLE
            } else {
                holder.getPremiumIcon().visibility = View.GONE
            }
        }
    }

    /**
     * attachToRoot is false because RecyclerView adds the view to the parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // ImageView를 가진 View를 생성
        val view = LayoutInflater.from(parent.context)   .inflate(layout, parent, false)

        return ViewHolder(view)
    }
}
