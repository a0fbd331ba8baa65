/*
 * Plays the single video named by the CardView passed as the "card" intent extra, with a favourite
 * toggle over it. onCreate shows the favourite button and binds its clicks, which add or remove
 * the card key in FavDataProvider and then redraw the icon. The ExoVideoPlayer is built from that
 * key, the DashProcessor and the "IO" coroutine scope. On API 24 and up the player lives from
 * onStart to onStop, and on API 23 and below from onResume to onPause. The conditions are
 * complementary, so only one pair runs on a device. Key presses are forwarded to the player
 * whenever one exists.
 */
package com.dorvano.gallerylibrary.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.util.Util
import com.dorvano.gallerylibrary.R
import com.dorvano.librarycore.biz.data.FavDataProvider
import com.dorvano.librarycore.biz.data.MediaType
import com.dorvano.librarycore.dependency.log.Log
import com.dorvano.librarycore.ui.model.CardView
import com.dorvano.player.ExoVideoPlayer
import com.dorvano.player.you.DashProcessor
import kotlinx.coroutines.CoroutineScope
import org.koin.android.ext.android.getKoinScope
import org.koin.core.qualifier.named

class VideoPlayerActivity : FragmentActivity() {

    private val dashProcessor: DashProcessor by lazy {
        getKoinScope().get(DashProcessor::class, null, null)
    }

    private val ioScope: CoroutineScope by lazy {
        getKoinScope().get(CoroutineScope::class, named("IO"), null)
    }

    private val favDataProvider: FavDataProvider by lazy {
        getKoinScope().get(FavDataProvider::class, null, null)
    }

    private var player: ExoVideoPlayer? = null

    /**
     * Toggles membership. If the key is absent it is added and the icon becomes the filled heart;
     * a second click removes it and restores the border icon.
     */
    private fun onFavClick(activity: VideoPlayerActivity, input: CardView, view: View) {
        if (!activity.favDataProvider.has(input.key)) {
            activity.favDataProvider.add(input.key)
        } else {
            activity.favDataProvider.remove(input.key)
        }
        activity.updateFavIcon(input.key)
    }

    private fun startPlayer() {
        // The extra is read again on every start; the cast throws if "card" is missing, so callers
        // must always supply it.
        val videoCard = intent.getSerializableExtra("card") as CardView
        Log.print("VideoPlayerActivity start ${videoCard.key}")

        // Create ExoVideoPlayer.
        this.player = ExoVideoPlayer(dashProcessor,
                                     ioScope,
                                     this,
                                     8L,
                                     videoCard.key,
                                     "",
                                     MediaType.YVid)
        player!!.play()
    }

    private fun updateFavIcon(key: String) {
        val btnFav = findViewById<ImageButton>(R.id.exo_fav)
        btnFav.visibility = View.VISIBLE
        // Update fav icon.
        if (favDataProvider.has(key)) {
            btnFav.setImageResource(R.drawable.ic_favorite)
        } else {
            btnFav.setImageResource(R.drawable.ic_favorite_border)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        // Customise fav button.
        val btnFav = findViewById<ImageButton>(R.id.exo_fav)
        btnFav.visibility = View.VISIBLE

        // Update and set default.
        val videoCard = intent.getSerializableExtra("card") as CardView
        btnFav.setOnClickListener { view -> onFavClick(this, videoCard, view) }
        updateFavIcon(videoCard.key)
        Log.print("Gallery video played - ${videoCard.key}.")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (player != null) {
            // The player sees the key first, but super's result is always returned, so the player
            // cannot consume the event.
            player!!.onKeyDown(keyCode, event)
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onStart() {
        super.onStart()
        if (Util.SDK_INT > 23) {
            startPlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        if (Util.SDK_INT <= 23) {
            startPlayer()
        }
    }

    override fun onPause() {
        super.onPause()
        if (Util.SDK_INT <= 23) {
            // The safe call covers a pause that happens before any player was created.
            player?.release()
        }
    }

    public override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            player?.release()
        }
    }

}
