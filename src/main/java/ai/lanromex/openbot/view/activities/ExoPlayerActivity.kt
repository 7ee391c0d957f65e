/*
 * Opens its own ExoPlayer on a bare TextureView and starts it from the video url, position, speed
 * and play-when-ready given in the Intent. When asked, it goes straight to picture-in-picture,
 * shaped by the given width and height. In that mode it can tell listeners through
 * LocalBroadcastManager when the mode changes and, on stop, where playback stands. finish always
 * returns the player's state as a result.
 */
package ai.lanromex.openbot.view.activities

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.TextureView
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

/**
 * Plays the welcome video full screen, or in picture-in-picture when asked, and hands the position,
 * speed and play-when-ready back to BotViewHelper.
 */
class ExoPlayerActivity : FragmentActivity() {
    private lateinit var player: ExoPlayer
    /**
     * A getter, so each read goes back to the Intent extra; it is false when the extra is absent.
     */
    private val broadcastNeeded get() = intent.getBooleanExtra("ExoPlayer_Picture_In_Picture_Broadcast_Needed", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val texture = TextureView(this)
        setContentView(texture)
        player = ExoPlayer.Builder(this).build().apply {
            setVideoTextureView(texture)
            // The item starts at the passed position, or at 0 when none was given.
            setMediaItem(
                MediaItem.fromUri(intent.getStringExtra("ExoPlayer_Video_Url") ?: ""),
                intent.getLongExtra("ExoPlayer_Current_Position_Subtitle", 0L)
            )
            setPlaybackSpeed(intent.getFloatExtra("ExoPlayer_Playback_Speed", 1f))
            // Playback stays paused unless the caller asked for play-when-ready.
            playWhenReady = intent.getBooleanExtra("ExoPlayer_Play_When_Ready_Subtitle", false)
            prepare()
        }
        // A tap on the video toggles between play and pause.
        texture.setOnClickListener { player.playWhenReady = !player.playWhenReady }
        if (intent.getBooleanExtra("ExoPlayer_Play_In_Picture_In_Picture_Mode", false)) {
            val width = intent.getIntExtra("ExoPlayer_Picture_In_Picture_Width", 0)
            val height = intent.getIntExtra("ExoPlayer_Picture_In_Picture_Height", 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val params = PictureInPictureParams.Builder()
                // The aspect ratio is set only when both sizes are positive; for example, 1280 by
                // 720 gives Rational(1280, 720), which is 16:9.
                if (width > 0 && height > 0) params.setAspectRatio(Rational(width, height))
                enterPictureInPictureMode(params.build())
            } else {
                enterPictureInPictureMode()
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (broadcastNeeded) LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("ExoPlayer_PIP_Broadcast_Event").putExtra("ExoPlayer_Is_In_Picture_In_Picture_Mode", isInPictureInPictureMode)
        )
    }

    /** Closing the PIP window stops the activity: the inline player goes on from here. */
    override fun onStop() {
        super.onStop()
        // Sent only when the activity stops while in picture-in-picture and the caller asked for
        // broadcasts; a plain full-screen stop sends nothing.
        if (isInPictureInPictureMode && broadcastNeeded) LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("ExoPlayer_Position_Broadcast_Event")
                .putExtra("ExoPlayer_Current_Position_Subtitle", player.currentPosition)
                .putExtra("ExoPlayer_Playback_Speed", player.playbackParameters.speed)
        )
    }

    override fun finish() {
        // Reads the player before super.finish, while it is still unreleased; onDestroy releases
        // it afterwards.
        setResult(
            RESULT_OK, Intent()
                .putExtra("ExoPlayer_Video_Url", intent.getStringExtra("ExoPlayer_Video_Url"))
                .putExtra("ExoPlayer_Current_Position_Subtitle", player.currentPosition)
                .putExtra("ExoPlayer_Play_When_Ready_Subtitle", player.playWhenReady)
                .putExtra("ExoPlayer_Playback_Speed", player.playbackParameters.speed)
        )
        super.finish()
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
