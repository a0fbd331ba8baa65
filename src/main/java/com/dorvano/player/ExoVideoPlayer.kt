/*
 * Plays one media item in an Android activity with a Media3 ExoPlayer and drives a custom
 * on-screen control bar instead of the built-in one. The constructor binds the player and the
 * activity's buttons and seek bar; play() then resolves the stream on ioScope and hands the result
 * back to the UI thread to start playback. If the type is YVid, the resolved text is served to a
 * DASH source as an in-memory manifest; otherwise it is treated as a direct URL. Listener
 * callbacks report state and errors, and a timed coroutine keeps the controls refreshed and then
 * hides them. release() ends the jobs, gives up audio focus, may store a resume position under
 * "VIDEO_PLAY_" plus key, and frees the player; play() reads that value back.
 */
package com.dorvano.player

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.ui.PlayerView
import com.dorvano.librarycore.biz.data.MediaType
import com.dorvano.librarycore.configuration.NetworkMonitor
import com.dorvano.librarycore.dependency.Analytics
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.log.Log
import com.dorvano.librarycore.event.EventBus
import com.dorvano.librarycore.ui.widget.ProgressDialog
import com.dorvano.libraryplayer.R
import com.dorvano.player.event.PlayerStateEvent
import com.dorvano.player.you.DashProcessor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * minTime is in seconds, since every use multiplies it by 1000 to compare with player positions in
 * milliseconds, and it acts as the floor for seeks and the default start position.
 */
class ExoVideoPlayer(
    private val dashProcessor: DashProcessor,
    private val ioScope:CoroutineScope,
    private val activity: Activity,
    private val minTime: Long = 0,
    private val key: String,
    private val title: String,
    private val type: MediaType
) : Player.Listener,AudioManager.OnAudioFocusChangeListener{
    private val minBufferMs = 9000
    private val maxBufferMs: Int = 15000
    private val bufferForPlaybackMs = 1500
    private val bufferAfterRebufferMs = 500
    private val loadControl: DefaultLoadControl = DefaultLoadControl.Builder()
        .setAllocator(DefaultAllocator(true, 16))
        .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferAfterRebufferMs)
        .setTargetBufferBytes(C.LENGTH_UNSET)
        .setPrioritizeTimeOverSizeThresholds(true).build()
    private val player: ExoPlayer = ExoPlayer.Builder(activity).build()
    private var controlsJob: Job?=null
    private var playJob: Job?=null
    private val progressDialog: ProgressDialog =  ProgressDialog(activity,true)
    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var playWhenReady = true



    init {
        // The activity's layout must contain exo_player and the control views looked up below,
        // because findViewById here would fail on any id that is missing.
        val playerView: PlayerView = activity.findViewById(R.id.exo_player)
        playerView.useController = false
        // Any touch on the video shows the controls again and restarts their hide timer.
        playerView.setOnTouchListener { v, _ ->
            showControls()
            v.performClick()
        }
        playerView.player = player
        player.addListener(this)

        activity.findViewById<ImageButton>(R.id.exo_play).setOnClickListener { player.play() }
        activity.findViewById<ImageButton>(R.id.exo_pause).setOnClickListener { player.pause() }
        activity.findViewById<ImageButton>(R.id.exo_next_15).setOnClickListener { seekForward() }
        activity.findViewById<ImageButton>(R.id.exo_replay).setOnClickListener { seekBackward() }
        activity.findViewById<SeekBar>(R.id.exo_progress_bar).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Only the user's changes seek; updateControls sets the progress from code.
                    if (!fromUser) return
                    // With the SeekBar's default range of 0 to 100 the progress is a percentage:
                    // at 25 of a 600000 ms item this gives 150000; with minTime 200 the target
                    // 200000 is at least that, so the seek goes to 200000 instead.
                    val duration = player.duration * progress / 100
                    player.seekTo(if (minTime*1000 >= duration) minTime*1000 else duration)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            }
        )

    }

    /**
     * Splits milliseconds into hours, minutes and seconds; for example 3725000 ms is 3725 s, shown
     * as 1:02:05, and the hour field wraps every 24 hours.
     */
    private fun formatTime(milliseconds: Long): String {
        val seconds: Long = milliseconds / 1000
        val s = seconds % 60
        val m = seconds / 60 % 60
        val h = seconds / (60 * 60) % 24
        return String.format("%d:%02d:%02d", h, m, s)
    }


    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // Each kind of focus loss pauses, including the one where ducking would be allowed;
            // nothing here resumes playback when focus returns.
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                player.pause()
            }
        }
    }

    /**
     * Every key press shows the controls first, so keys that are not media keys still reveal and
     * refresh them.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent?) {
        showControls()
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_NEXT -> seekForward()
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> seekBackward()
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> togglePlayPause()
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                activity.findViewById<TextView>(R.id.exo_txt_status)?.text="Buffering..."
            }
            Player.STATE_READY -> {
                // Reaching STATE_READY closes the progress dialog that play() opened, so the
                // dialog covers the whole time the stream is loading.
                progressDialog.dismiss()
                showControls()
                activity.findViewById<TextView>(R.id.exo_txt_status)?.text=""
            }
        }
        // Every state, not only the two handled above, is passed on to EventBus subscribers.
        EventBus.publish(PlayerStateEvent(playbackState))
    }

    override fun onPlayerError(error: PlaybackException) {
        Analytics.report("dg_video_player_error",key)
        Log.print("Exo Player : dg_video_player_error ${error.errorCodeName} for $key.")
        // The toast and finish are posted to the UI thread, and a player error closes the screen
        // rather than trying the stream again.
        activity.runOnUiThread {
            Toast.makeText(activity,"Unable to play this video now.", Toast.LENGTH_SHORT).show()
            releaseAndFinish()
        }
    }

    private fun releaseAndFinish(){
        progressDialog.dismiss()
        activity.finish()
    }

    fun pause() {
        player.pause()
    }

    /**
     * Should be called on the UI thread, since it shows a toast and dialog and sets text directly;
     * without a network connection it closes the screen before any stream work starts.
     */
    fun play() {
        if (!NetworkMonitor.isNetworkConnected()){
            Log.print("Internet not connected from Exo Player.")
            Toast.makeText(activity,"Internet not connected.",Toast.LENGTH_SHORT).show()
            releaseAndFinish()
            return
        }
        Analytics.report("dg_video_player",key)
        progressDialog.show()
        activity.findViewById<TextView>(R.id.exo_title).text = title
        // Registers this object for focus changes so that losing audio focus later reaches
        // onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        // The stream is resolved off the UI thread; only the player calls are posted back, because
        // the player and views are used from the UI thread elsewhere.
        playJob=ioScope.launch {
            try {
                if (type==MediaType.YVid){
                    val mediaSource=buildDashSource(key)
                    activity.runOnUiThread { playMediaSource(mediaSource) }
                }else{
                    val url = dashProcessor.parseAsAudio(key)
                    // A null URL throws at the non-null assertion inside the posted block on the
                    // UI thread, so it is not caught by the handler below.
                    activity.runOnUiThread { playUrl(url!!) }
                }
            }catch (e:CancellationException){
                // release cancelled the job as the screen closed; that is no error.
                throw e
            }catch (e:Exception){
                // Any other failure while resolving the stream is reported and closes the screen
                // with the same message as a playback error.
                Analytics.report("dg_video_player_init_error",key)
                Log.print("Exo Player : dg_video_player_init_error ${key}.")
                activity.runOnUiThread {
                    Toast.makeText(activity,"Unable to play this video now.", Toast.LENGTH_SHORT).show()
                    releaseAndFinish()
                }
            }
        }
    }

    private suspend fun buildDashSource(youtubeKey:String):MediaSource{
        // The time spent in parseAsDASH is measured in milliseconds and sent as the value of the
        // dg_video_dash event.
        val startTime=System.currentTimeMillis()
        val dash = dashProcessor.parseAsDASH(youtubeKey)
        val time=System.currentTimeMillis()-startTime
        Log.print("Exo Player : DASH PROCESSING TIME - $time for $key.")
        Analytics.report("dg_video_dash",eventValue = time)
        // Segment requests made by the chunk source use plain HTTP through DefaultHttpDataSource.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
        val dashChunkSourceFactory = DefaultDashChunkSource.Factory(dataSourceFactory)
        // The manifest is served from memory instead of being fetched over HTTP
        val manifestDataSourceFactory = DataSource.Factory { toDataSource(dash!!) }
        // Uri.EMPTY is enough because the manifest factory above does not fetch from the URI; the
        // MPD MIME type marks the item as DASH.
        val mediaItem=MediaItem.Builder()
            .setUri(Uri.EMPTY)
            .setMediaId("DashMediaSource")
            .setMimeType(MimeTypes.APPLICATION_MPD)
            .build()
        return DashMediaSource.Factory(dashChunkSourceFactory, manifestDataSourceFactory)
            .createMediaSource(mediaItem)
    }

    private fun toDataSource(dash: String): DataSource {
        // Kotlin's toByteArray encodes the manifest as UTF-8.
        val byteArray = dash.toByteArray()
        return ByteArrayDataSource(byteArray)
    }

    private fun playUrl(youtubeUrl: String) {
        // Starts where release() last stored the position for this key, or at minTime seconds when
        // nothing has been stored.
        val startTime=Preference.getLong("VIDEO_PLAY_$key",minTime*1000)
        val mediaItem = MediaItem.fromUri(youtubeUrl)
        player.setMediaItem(mediaItem,startTime)
        player.prepare()
        player.playWhenReady= playWhenReady
    }

    private fun playMediaSource(mediaSource: MediaSource) {
        val startTime=Preference.getLong("VIDEO_PLAY_$key",minTime*1000)
        player.setMediaSource(mediaSource, startTime)
        player.prepare()
        // Playback starts once the player is ready only when the playWhenReady field is true.
        player.playWhenReady= playWhenReady
    }

    private fun updateControls() {
        // Exactly one of the play and pause buttons is shown, matching the player's current state.
        if (player.isPlaying) {
            activity.findViewById<ImageButton>(R.id.exo_pause).visibility = View.VISIBLE
            activity.findViewById<ImageButton>(R.id.exo_play).visibility = View.GONE
        } else {
            activity.findViewById<ImageButton>(R.id.exo_play).visibility = View.VISIBLE
            activity.findViewById<ImageButton>(R.id.exo_pause).visibility = View.GONE
        }

        // A position of 150000 in a 600000 ms item gives 25, written to the same progress bar that
        // the user drags.
        val progress = 100 * player.currentPosition / player.duration
        activity.findViewById<ProgressBar>(R.id.exo_progress_bar).progress = progress.toInt()
        activity.findViewById<TextView>(R.id.exo_txt_current).text = formatTime(player.currentPosition)
        activity.findViewById<TextView>(R.id.exo_txt_total).text = formatTime(player.duration)
    }

    private fun showControls() {
        // Cancelling the earlier job restarts the ten-second window, so repeated calls keep the
        // controls visible without running two loops.
        controlsJob?.cancel()
        activity.runOnUiThread {
            activity.findViewById<View>(R.id.exo_controller_override).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.exo_controller_title).visibility = View.VISIBLE
        }
        controlsJob=ioScope.launch {
            // The controls refresh once per second for ten seconds; the hide step afterwards runs
            // only if the job is not cancelled first.
            for (i in 1..10) {
                activity.runOnUiThread { updateControls() }
                delay(1000)
            }
            activity.runOnUiThread {
                activity.findViewById<View>(R.id.exo_controller_override).visibility = View.GONE
                activity.findViewById<View>(R.id.exo_controller_title).visibility = View.GONE
                activity.findViewById<ImageButton>(R.id.exo_pause).visibility = View.GONE
                activity.findViewById<ImageButton>(R.id.exo_play).visibility = View.GONE
            }
        }
    }

    private fun togglePlayPause() {
        if (player.isPlaying) player.pause() else
            player.play()
    }

    private fun seekForward() {
        activity.findViewById<View>(R.id.exo_next_15).requestFocus()
        val seek15Second = player.currentPosition + 15000
        // A jump that would reach or pass the end does nothing: at 590000 of 600000 ms the target
        // 605000 is skipped.
        if (seek15Second < player.duration) player.seekTo(seek15Second)
    }

    private fun seekBackward() {
        // Focus moves onto the pressed button so that key navigation stays on the controls.
        activity.findViewById<View>(R.id.exo_replay).requestFocus()
        val seek15Second = player.currentPosition - 15000
        // Going back is clamped to minTime: at 20000 ms with minTime 10, the target 5000 becomes
        // 10000.
        player.seekTo(if (seek15Second < minTime*1000) minTime*1000 else seek15Second)
    }

    fun release(){
        // Cancelling both jobs first stops stream setup and the control loop from starting more
        // work once the player is released.
        playJob?.cancel()
        controlsJob?.cancel()
        audioManager.abandonAudioFocus(this)
        // The position is stored only when it is past 10 s and more than 20 s before the end; at
        // 590000 of 600000 ms it is not saved, so the previously stored value is left in place.
        if (player.currentPosition>10000 && player.currentPosition+20000<player.duration){
            Preference.putLong("VIDEO_PLAY_$key",player.currentPosition)
        }
        player.release()
    }
}
