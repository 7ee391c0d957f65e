/*
 * Keeps a welcome video's player state across lifecycle changes. As a lifecycle observer it builds
 * a player on start, loads the video on resume, and saves the position and releases the player on
 * stop. Observers get the player, mute state, speed and picture-in-picture state through LiveData.
 * setSpeed, togglePlayback and refresh act on the live player and keep the fields in step.
 */
package ai.lanromex.openbot.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

/**
 * The welcome video's player, living from the activity's start to its stop. The fields keep the
 * video, position, speed and play-when-ready while no player exists.
 */
class VideoPlayerViewModel(application: Application) : AndroidViewModel(application), DefaultLifecycleObserver {
    var exoPlayer: ExoPlayer? = null
    var videoUrl: String? = null
    var currentPlayerPosition = 0L
    var playWhenReady = false
    var playbackSpeed = 1f
    /**
     * Updated from the video's own size as the player learns it; both are zero until then.
     */
    var pipWidth = 0
    var pipHeight = 0
    val playerLive = MutableLiveData<ExoPlayer?>()
    val volumeMutedLive = MutableLiveData<Boolean>()
    val speedLive = MutableLiveData<Float>()
    val pipEventLive = MutableLiveData<Boolean>()
    /**
     * A read-only view of pipEventLive, so the two always hold the same value.
     */
    val pipModeLive: LiveData<Boolean> = pipEventLive

    private val listener = object : Player.Listener {
        // Uses postValue, so the callback's thread does not matter; only a volume of exactly 0
        // counts as muted.
        override fun onVolumeChanged(volume: Float) = volumeMutedLive.postValue(volume == 0f)

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            pipWidth = videoSize.width
            pipHeight = videoSize.height
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        val player = ExoPlayer.Builder(getApplication()).build()
        player.addListener(listener)
        exoPlayer = player
        volumeMutedLive.value = player.volume == 0f
        playerLive.value = player
    }

    /** A new player gets the video here, after a returning full-screen player has set the fields. */
    override fun onResume(owner: LifecycleOwner) {
        // Loads only a player with no media yet, so a resume without a stop in between does not
        // restart the video.
        exoPlayer?.takeIf { it.mediaItemCount == 0 }?.let { attachPlayer(it) }
    }

    override fun onStop(owner: LifecycleOwner) {
        exoPlayer?.let {
            // Saved so that the next player's onResume load starts from here.
            currentPlayerPosition = it.currentPosition
            playWhenReady = it.playWhenReady
            it.release()
        }
        exoPlayer = null
        playerLive.value = null
    }

    /** Loads videoUrl into player at the kept position, speed and play-when-ready. */
    fun attachPlayer(player: ExoPlayer) {
        // Without a url nothing is loaded and the player stays empty.
        val url = videoUrl ?: return
        player.setMediaItem(MediaItem.fromUri(url), currentPlayerPosition)
        player.playWhenReady = playWhenReady
        player.setPlaybackSpeed(playbackSpeed)
        player.prepare()
    }

    fun togglePlayback() {
        exoPlayer?.let { it.playWhenReady = !it.playWhenReady }
    }

    fun setSpeed(speed: Float) {
        playbackSpeed = speed
        // The speed is kept even with no player, so attachPlayer can apply it later.
        exoPlayer?.setPlaybackSpeed(speed)
        speedLive.value = speed
    }

    /** Prepares the video again, as after the storage permission is granted. */
    fun refresh() {
        exoPlayer?.let {
            currentPlayerPosition = it.currentPosition
            playWhenReady = it.playWhenReady
            attachPlayer(it)
        }
    }

    fun currentPosition() = exoPlayer?.currentPosition ?: currentPlayerPosition
}
