/*
 * Builds three compound views for a welcome panel, each a LinearLayout that inflates its generated
 * binding into itself at construction, so its child widgets exist as soon as the view does. The
 * text and video items stack their children vertically, and the video item shows a caption string.
 * The controls view sends its button clicks to a listener given through setData and keeps its own
 * position in a fixed cycle of playback speeds.
 */
package welcomeviews

import ai.lanromex.openbot.databinding.PlayerControlsViewBinding
import ai.lanromex.openbot.databinding.TextWelcomeItemViewBinding
import ai.lanromex.openbot.databinding.VideoWelcomeItemViewBinding
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.LinearLayout
import androidx.core.content.ContextCompat

class TextWelcomeItemView(context: Context) : LinearLayout(context) {
    /**
     * Assigned in init, so it is non-null from construction onward; callers still reach it with
     * `?.` or `!!`.
     */
    var binding: TextWelcomeItemViewBinding? = null

    init {
        orientation = VERTICAL
        binding = TextWelcomeItemViewBinding.inflate(this)
    }
}

/** The welcome video: the player renders into its TextureView, the item's data is its caption. */
class VideoWelcomeItemView(context: Context) : LinearLayout(context) {
    var binding: VideoWelcomeItemViewBinding? = null

    init {
        orientation = VERTICAL
        binding = VideoWelcomeItemViewBinding.inflate(this)
    }

    fun setData(data: String?) {
        binding?.caption?.text = data
    }
}

class PlayerControlsView(context: Context) : LinearLayout(context) {
    interface PlayerControlsListener {
        fun openFullScreen()
        fun togglePlayback()
        fun setSpeed(speed: Float)
        fun requestPermission()
        fun enterPip()
    }

    var binding: PlayerControlsViewBinding? = null
    /**
     * Cycle order for the speed button. Because speedIndex starts at 0, the first tap selects
     * 1.5f, then 2f, then 0.5f, then 1f again.
     */
    private val speeds = floatArrayOf(1f, 1.5f, 2f, 0.5f)
    private var speedIndex = 0

    init {
        binding = PlayerControlsViewBinding.inflate(this)
    }

    /** The allow button shows while reading external storage is not granted. */
    fun setData(listener: PlayerControlsListener) {
        binding?.run {
            play.setOnClickListener { listener.togglePlayback() }
            speed.setOnClickListener {
                // The modulo wraps the index. From index 3 (0.5f), (3 + 1) % 4 = 0, which gives
                // 1f. The index is a field, so a later setData call continues the cycle instead of
                // restarting it.
                speedIndex = (speedIndex + 1) % speeds.size
                listener.setSpeed(speeds[speedIndex])
            }
            fullScreen.setOnClickListener { listener.openFullScreen() }
            pip.setOnClickListener { listener.enterPip() }
            allow.setOnClickListener { listener.requestPermission() }
            // The permission is checked only here, so the allow button's visibility changes only
            // when setData runs again, even after a grant.
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
            allow.visibility = if (granted) GONE else VISIBLE
        }
    }
}
