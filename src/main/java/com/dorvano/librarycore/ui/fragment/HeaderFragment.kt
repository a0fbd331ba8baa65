/*
 * Shows a header for whichever card has focus: on each card focus event it looks up the card, then
 * fills in an image, a title and a free or premium label. Koin supplies the dependencies, and each
 * getter resolves its dependency on first use. The event subscription runs only between onStart
 * and onStop, and every view write is posted to the UI thread. Image loads run on the IO scope
 * after a short wait, so in a quick run of focus changes only the last card's image is drawn.
 */
package com.dorvano.librarycore.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.dorvano.librarycore.R
import com.dorvano.librarycore.biz.data.DataProvider
import com.dorvano.librarycore.biz.handler.ImageHandler
import com.dorvano.librarycore.dependency.iap.InAppAccessor
import com.dorvano.librarycore.event.CardFocusChangeEvent
import com.dorvano.librarycore.event.EventBus
import com.dorvano.librarycore.ui.model.CardView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject
import org.koin.core.qualifier.named

public class HeaderFragment : Fragment() {

    private val imageHandlerLazy = inject<ImageHandler>()
    private val dataProviderLazy = inject<DataProvider>()
    private val inAppAccessorLazy = inject<InAppAccessor>()
    private val scopeLazy = inject<CoroutineScope>(named("IO"))

    /**
     * Holds only the latest image load, so a newer focus event can cancel it.
     */
    private var loadJob: Job? = null
    /**
     * Replaced on every onStart and cancelled in onStop, so events are not collected while the
     * fragment is stopped.
     */
    private var subscription: Job? = null

    private val imageHandler: ImageHandler
        get() = imageHandlerLazy.value

    private val inAppAccessor: InAppAccessor
        get() = inAppAccessorLazy.value

    private val scope: CoroutineScope
        get() = scopeLazy.value

    private val dataProvider: DataProvider
        get() = dataProviderLazy.value

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_header, container, false)
    }

    override fun onStart() {
        subscribe()
        super.onStart()
    }

    override fun onStop() {
        // The next onStart subscribes again.
        subscription?.cancel()
        super.onStop()
    }

    /**
     * Only called inside runOnUiThread blocks, so loadJob is read and replaced on the main thread.
     */
    private fun loadCardImage(card: CardView, imageView: ImageView) {
        // Cancel any pending load and wait briefly before showing the new image
        loadJob?.cancel()
        loadJob = scope.launch {
            // If another card gains focus within 300 ms, this job is cancelled before show runs.
            // For example, focusing A and then B 100 ms later draws only B.
            delay(300)
            imageHandler.show(card.key, card.type) { loadedDrawable ->
                imageView.setImageDrawable(loadedDrawable)
            }
        }
    }

    private fun subscribe() {
        subscription = EventBus.scope.launch {
            // collectLatest cancels the block for an older event when a new one arrives, so a slow
            // lookup for a card that is no longer focused is dropped.
            EventBus.events.filterIsInstance<CardFocusChangeEvent>()
                .collectLatest { event ->
                    ensureActive()
                    // Each view lookup below is null-safe: if the view or activity is gone, that
                    // field is simply not updated.
                    val card = dataProvider.get(event.item)
                    view?.findViewById<ImageView>(R.id.header_image)?.let { imageView ->
                        activity?.runOnUiThread {
                            loadCardImage(card, imageView)
                        }
                    }
                    view?.findViewById<TextView>(R.id.content_title)?.let { titleView ->
                        activity?.runOnUiThread {
                            titleView.text = card.title
                        }
                    }
                    view?.findViewById<TextView>(R.id.content_premium)?.let { textView ->
                        activity?.runOnUiThread {
                            val isFree = inAppAccessor.isFree(card)
                            if (isFree) {
                                textView.text = "Free"
                            } else {
                                textView.text = "Premium"
                            }
                        }
                    }
                }
        }
    }
}
