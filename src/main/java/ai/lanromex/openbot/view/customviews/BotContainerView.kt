/*
 * Builds the embeddable bot UI from three views, with BotContainerView stacking a scrolling
 * WelcomeDataView over a BotView. BotView shows the icon, a progress bar and an error view with a
 * retry button, each driven from outside through small setters. WelcomeDataView finds its video
 * item so a player can be attached. It also prints the player's mute, speed and picture-in-picture
 * state as one line.
 */
package ai.lanromex.openbot.view.customviews

import ai.lanromex.openbot.R
import ai.lanromex.openbot.databinding.BotViewBinding
import ai.lanromex.openbot.databinding.WelcomeDataViewBinding
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.Size
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.media3.exoplayer.ExoPlayer
import welcomeviews.VideoWelcomeItemView

/** What a host app puts in its layout: the welcome panel, scrolling, above the bot's icon. */
class BotContainerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    /**
     * Starts GONE; the ScrollView around it still takes its weighted share of the height.
     */
    val welcomeData = WelcomeDataView(context).apply { visibility = GONE }
    val welcomeDataContainer = ScrollView(context).apply { addView(welcomeData) }
    val botView = BotView(context)

    init {
        orientation = VERTICAL
        // A height of 0 with weight 1 gives the scroll view all the height the bot view leaves
        // over, which keeps the icon at the bottom.
        addView(welcomeDataContainer, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(botView)
    }
}

/** The bot's icon, with its progress and its error view. */
class BotView(context: Context) : FrameLayout(context) {
    val binding = BotViewBinding.inflate(this)

    fun setImageClickListener(listener: () -> Unit) = binding.image.setOnClickListener { listener() }

    fun setImageLongClickListener(listener: () -> Boolean) = binding.image.setOnLongClickListener { listener() }

    fun setErrorRetryClickListener(listener: () -> Unit) = binding.retry.setOnClickListener { listener() }

    fun setLoading(loading: Boolean) {
        binding.progress.visibility = if (loading) VISIBLE else GONE
    }

    fun setImage(image: Bitmap) = binding.image.setImageBitmap(image)

    /**
     * The error view and the icon are never shown together.
     */
    fun setErrorView(show: Boolean) {
        binding.error.visibility = if (show) VISIBLE else GONE
        binding.image.visibility = if (show) GONE else VISIBLE
    }

    /** The size in dp. */
    fun setBotDimensions(size: Size) {
        // Converts dp to pixels and truncates: 60 dp at density 2.75 gives 165 px, and 50 dp gives
        // 137 px.
        val density = resources.displayMetrics.density
        binding.image.layoutParams = binding.image.layoutParams.apply {
            width = (size.width * density).toInt()
            height = (size.height * density).toInt()
        }
    }
}

/** The welcome panel: its items in container, and a line telling the player's state. */
class WelcomeDataView(context: Context) : LinearLayout(context) {
    var binding: WelcomeDataViewBinding? = null
    private var muted: Boolean? = null
    private var speed = 1f
    private var pip: Boolean? = null

    init {
        orientation = VERTICAL
        binding = WelcomeDataViewBinding.inflate(this)
    }

    /**
     * Returns the first VideoWelcomeItemView among the container's direct children, or null when
     * there is none.
     */
    private fun videoView() = binding?.container?.let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<VideoWelcomeItemView>().firstOrNull()
    }

    fun setPlayer(player: ExoPlayer?) {
        // Does nothing when there is no video view or the player is null.
        videoView()?.binding?.texture?.let { player?.setVideoTextureView(it) }
    }

    fun setVolumeMuted(muted: Boolean?) {
        this.muted = muted
        showPlayerState()
    }

    fun setPlaybackSpeed(speed: Float) {
        this.speed = speed
        showPlayerState()
    }

    fun setPlayerPIPMode(pip: Boolean?) {
        this.pip = pip
        showPlayerState()
    }

    private fun showPlayerState() {
        // The speed always shows; the muted and picture-in-picture labels show only when their
        // flag is true. Muted at speed 1.5 gives the muted string, a middle dot, then 1.5x.
        binding?.playerState?.text = listOfNotNull(
            context.getString(R.string.muted).takeIf { muted == true },
            "${speed}x",
            context.getString(R.string.pip).takeIf { pip == true }
        ).joinToString(" · ")
    }

    /**
     * The size is in pixels and is 0 by 0 before the video view is laid out.
     */
    fun getPlayerSize(): Size? = videoView()?.let { Size(it.width, it.height) }
}
