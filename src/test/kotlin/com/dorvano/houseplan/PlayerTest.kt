/*
 * Tests video playback in two activities. For VideoPlayerActivity opened from a video card, it
 * covers the favourite toggle, the seek buttons, the saved position, and the toasts shown when
 * formats are missing or the device is offline. It also covers the DASH manifest built from
 * backend formats and NativePlayerActivity's VideoView flow. The media3 Player is taken from the
 * PlayerView and awaited until it reaches STATE_READY before positions are read. restart() runs a
 * full pause, stop, restart and resume cycle and returns the player again, and callers reassign
 * their reference to whatever it returns.
 */
package com.dorvano.houseplan

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.VideoView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.dorvano.gallerylibrary.ui.VideoPlayerActivity
import com.dorvano.librarycore.biz.data.FavDataProvider
import com.dorvano.librarycore.biz.data.MediaType
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.ui.activity.NativePlayerActivity
import com.dorvano.librarycore.ui.model.CardView
import com.dorvano.player.you.DashFormat
import com.dorvano.player.you.DashGenerator
import com.dorvano.player.you.DashProcessor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

class PlayerTest : AppTest() {

    @Test
    fun videoCardOpensPlayer() {
        // Index 2 in the Kitchen row is the video card, and the started intent carries it as a
        // serialized CardView.
        val intent = tapKitchenCard(2)
        assertEquals(VideoPlayerActivity::class.java.name, intent.component!!.className)
        val card = intent.getSerializableExtra("card") as CardView
        assertEquals("vid_kitchen_tour" to MediaType.YVid, card.key to card.type)
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        val fav = activity.findViewById<ImageButton>(R.id.exo_fav)
        // Each tap flips both the button's drawable and the key's presence in FavDataProvider.
        fav.performClick()
        assertEquals(R.drawable.ic_favorite, shadowOf(fav.drawable).createdFromResId)
        assertTrue(KoinJavaComponent.get<FavDataProvider>(FavDataProvider::class.java).has("vid_kitchen_tour"))
        fav.performClick()
        assertEquals(R.drawable.ic_favorite_border, shadowOf(fav.drawable).createdFromResId)
        val player = readyPlayer(activity)
        assertEquals(120_000L, player.duration)
    }

    @Test
    fun seekRulesAndSavedPosition() {
        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, videoIntent("vid_kitchen_tour")).setup()
        val activity = controller.get()
        var player = readyPlayer(activity)
        // Playback opens at about 8 s rather than at 0, and the position is compared in whole
        // seconds.
        assertEquals(8, player.currentPosition / 1000)
        // Pausing first keeps playback from moving the position between the seeks and the
        // assertions.
        activity.findViewById<View>(R.id.exo_pause).performClick()
        player.seekTo(100_000)
        activity.findViewById<View>(R.id.exo_next_15).performClick()
        assertEquals(115_000L, player.currentPosition)
        // A second skip from 115 s would pass the 120 s duration, so the position stays at 115 s.
        activity.findViewById<View>(R.id.exo_next_15).performClick()
        assertEquals(115_000L, player.currentPosition)
        player.seekTo(20_000)
        // Replay from 20 s goes to 8 s, the position the player opened at.
        activity.findViewById<View>(R.id.exo_replay).performClick()
        assertEquals(8_000L, player.currentPosition)
        player.seekTo(50_500)
        // 50 500 ms out of 120 000 ms is 42.08 %, so the bar settles at 42 once it catches up.
        waitFor { activity.findViewById<SeekBar>(R.id.exo_progress_bar).progress == 42 }
        assertEquals(50_500L, player.currentPosition)
        val saved = "VIDEO_PLAY_vid_kitchen_tour"
        // Across restarts, a position of 9 s is not saved, 30 s is saved and resumed from, and a
        // later 102 s does not replace the stored 30 s.
        player.seekTo(9_000)
        player = restart(controller)
        assertEquals(-1L, Preference.getLong(saved, -1))
        player.seekTo(30_000)
        player = restart(controller)
        assertEquals(30_000L, Preference.getLong(saved, -1))
        assertEquals(30, player.currentPosition / 1000)
        player.seekTo(102_000)
        controller.pause().stop()
        assertEquals(30_000L, Preference.getLong(saved, -1))
    }

    @Test
    fun playerClosesWithToastWhenFormatsMissingOrOffline() {
        val missing = Robolectric.buildActivity(VideoPlayerActivity::class.java, videoIntent("vid_missing")).setup().get()
        // The missing key has no formats, so the player finishes after its lookup and shows a
        // toast.
        waitFor { missing.isFinishing }
        assertEquals("Unable to play this video now.", ShadowToast.getTextOfLatestToast())
        goOffline()
        val offline = Robolectric.buildActivity(VideoPlayerActivity::class.java, videoIntent("vid_kitchen_tour")).setup().get()
        // Offline, the activity has already finished by the end of setup, with no lookup to wait
        // for.
        assertTrue(offline.isFinishing)
        assertEquals("Internet not connected.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dashManifestFromBackendFormats() {
        // The itag, ranges and sizes are copied straight into the manifest. The audio format has
        // no ranges, so its Representation has no SegmentBase.
        val video = DashFormat().apply {
            itag = 137; bitrate = 4000000; mimeType = "video/mp4"; codecs = "avc1"; baseURL = "v"
            width = 1920; height = 1080; indexRange = "708-1035"; initRange = "0-707"
        }
        val audio = DashFormat().apply { itag = 140; bitrate = 128000; mimeType = "audio/mp4"; codecs = "mp4a.40.2"; baseURL = "a" }
        // The first argument becomes both mediaPresentationDuration and the Period duration, and
        // the second becomes the Period start, written as PT3S. Each list becomes its own
        // AdaptationSet, with a ContentComponent id of 1 for video and 2 for audio.
        assertEquals("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><MPD xmlns=\"urn:mpeg:DASH:schema:MPD:2011\" " +
            "mediaPresentationDuration=\"PT5S\" minBufferTime=\"PT3.5S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\" " +
            "type=\"static\"><Period duration=\"PT5S\" start=\"PT3S\"><AdaptationSet><ContentComponent contentType=\"video\" id=\"1\" />" +
            "<Representation bandwidth=\"4000000\" id=\"137\" codecs=\"avc1\" mimeType=\"video/mp4\" width=\"1920\" height=\"1080\">" +
            "<BaseURL>v</BaseURL><SegmentBase indexRange=\"708-1035\"><Initialization range=\"0-707\" /></SegmentBase></Representation>" +
            "</AdaptationSet><AdaptationSet><ContentComponent contentType=\"audio\" id=\"2\" /><Representation bandwidth=\"128000\" " +
            "id=\"140\" codecs=\"mp4a.40.2\" mimeType=\"audio/mp4\"><BaseURL>a</BaseURL></Representation></AdaptationSet></Period></MPD>",
            DashGenerator.prepareDash("PT5S", 3, listOf(video), listOf(audio)))
        val dash = KoinJavaComponent.get<DashProcessor>(DashProcessor::class.java)
        val mpd = runBlocking { dash.parseAsDASH("vid_kitchen_tour") }!!
        assertTrue(mpd.contains("mediaPresentationDuration=\"PT120.0S\""))
        // Ids in document order: the video component, its two itags, then the audio component and
        // its two itags.
        assertEquals(listOf("1", "137", "136", "2", "139", "140"), Regex(" id=\"(\\d+)\"").findAll(mpd).map { it.groupValues[1] }.toList())
        // The audio URL is the backend's media path for itag 140.
        assertEquals(backend.baseUrl() + "/media/vid_kitchen_tour/140.mp4", runBlocking { dash.parseAsAudio("vid_kitchen_tour") })
        assertNull(runBlocking { dash.parseAsDASH("vid_missing") })
        assertNull(runBlocking { dash.parseAsAudio("vid_missing") })
    }

    @Test
    fun nativePlayerPlaysFromPositionAndClosesAtEnd() {
        val url = backend.baseUrl() + "/media/tour.mp4"
        // position is the start offset in milliseconds, which the view reaches once prepared, as
        // the 5000 read below shows.
        val intent = Intent(context, NativePlayerActivity::class.java)
            .putExtra("url", url).putExtra("position", 5000).putExtra("title", "Tour")
        val controller = Robolectric.buildActivity(NativePlayerActivity::class.java, intent).setup()
        val activity = controller.get()
        val videoView = activity.findViewById<VideoView>(R.id.video_view)
        val video = shadowOf(videoView)
        // A loading dialog titled with the title extra stays open until the view reports that it
        // is prepared.
        val loading = ShadowDialog.getLatestDialog()
        assertEquals(url, video.videoURIString)
        assertTrue(loading.isShowing)
        assertEquals("Tour", shadowOf(loading).title)
        video.onPreparedListener.onPrepared(null)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        assertEquals(5000, videoView.currentPosition)
        assertFalse(loading.isShowing)
        // Back from the background the view prepares its stream again from the start.
        videoView.seekTo(8000)
        controller.pause().stop()
        // With the view's own position reset to 0, the 8 s read after the next prepare has to come
        // from the activity.
        videoView.seekTo(0)
        controller.restart().resume()
        video.onPreparedListener.onPrepared(null)
        assertEquals(8000, videoView.currentPosition)
        // Reaching the end of the video finishes the activity.
        video.onCompletionListener.onCompletion(null)
        assertTrue(activity.isFinishing)
    }

    /**
     * Wraps the key in a YVid CardView under the card extra, which the player reads.
     */
    private fun videoIntent(key: String) =
        Intent(context, VideoPlayerActivity::class.java).putExtra("card", CardView("Tour", key, type = MediaType.YVid))

    private fun readyPlayer(activity: Activity): Player {
        val player = activity.findViewById<PlayerView>(R.id.exo_player).player!!
        // The player is not ready right after setup, so positions and duration are only read once
        // it reaches STATE_READY.
        waitFor { player.playbackState == Player.STATE_READY }
        return player
    }

    private fun restart(controller: ActivityController<VideoPlayerActivity>): Player {
        // The same controller goes through a full background and foreground cycle, and the
        // returned player is awaited until it is ready again.
        controller.pause().stop().restart().resume()
        return readyPlayer(controller.get())
    }
}
