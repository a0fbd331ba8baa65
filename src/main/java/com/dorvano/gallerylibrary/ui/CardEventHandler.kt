package com.dorvano.gallerylibrary.ui

import android.content.Intent
import com.dorvano.librarycore.biz.data.MediaType
import com.dorvano.librarycore.event.CardEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Handles a [CardEvent] by routing to the appropriate viewer activity.
 *
 * Video cards launch [VideoPlayerActivity]; other card types launch
 * [ImageViewActivity].
 *
 * @param coroutineScope Used for cooperative cancellation checks.
 * @param activity The [HomeActivity] whose data provider and context are used.
 */
internal class CardEventHandler(
    private val coroutineScope: CoroutineScope,
    private val activity: HomeActivity,
) {
    /**
     * Processes a [CardEvent], resolving the target card and launching
     * the appropriate viewer.
     *
     * For video cards, launches [VideoPlayerActivity] with the card and a
     * start time. For all other types, launches [ImageViewActivity] with
     * the event itself.
     *
     * @param event The card event emitted by the bus.
     */
    suspend fun handle(event: Any?) {
        // Throws CancellationException if the subscriber's scope is no longer active, so nothing
        // is launched after cancellation.
        coroutineScope.ensureActive()
        // Any other type would throw ClassCastException here; CardEventFlow forwards only
        // CardEvent instances.
        val cardEvent = event as CardEvent
        val dataProvider = activity.getDataProvider()
        // Throws if position is outside items.
        val id = cardEvent.items[cardEvent.position]
        val card = dataProvider.get(id)
        if (card.type == MediaType.YVid) {
            val intent = Intent(activity, VideoPlayerActivity::class.java)
            intent.putExtra("card", card)
            intent.putExtra("startTime", 8000)
            activity.startActivity(intent)
        } else {
            val intent = Intent(activity, ImageViewActivity::class.java)
            // The whole event, not the resolved card, is passed to the image viewer.
            intent.putExtra("card", cardEvent)
            activity.startActivity(intent)
        }
    }
}
