/*
 * Builds each screen piece's view holder. A binding's inflate attaches the layout to the given
 * parent and then looks up its ids from that parent, because inflating with attachToRoot true
 * returns the parent rather than the layout's own root. Each binding fills its fields once, in its
 * constructor.
 */
package ai.lanromex.openbot.databinding

import ai.lanromex.openbot.R
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

// Hand-written view bindings: each inflates its layout into the view and holds its views by id.

private fun ViewGroup.inflate(layout: Int): View = LayoutInflater.from(context).inflate(layout, this, true)

/**
 * Throws a NullPointerException when the id is not in the tree, so a layout that lacks an id fails
 * as soon as its binding is built.
 */
private fun <T : View> View.view(id: Int): T = findViewById<T>(id)!!

/**
 * Expects the view that holds the bot_view layout; inflate passes the parent it attached the
 * layout to.
 */
class BotViewBinding(root: View) {
    val image: ImageView = root.view(R.id.image)
    val progress: ProgressBar = root.view(R.id.progress)
    val error: View = root.view(R.id.error)
    val retry: Button = root.view(R.id.retry)

    companion object {
        fun inflate(parent: ViewGroup) = BotViewBinding(parent.inflate(R.layout.bot_view))
    }
}

class WelcomeDataViewBinding(root: View) {
    val container: LinearLayout = root.view(R.id.container)
    val playerState: TextView = root.view(R.id.playerState)

    companion object {
        fun inflate(parent: ViewGroup) = WelcomeDataViewBinding(parent.inflate(R.layout.welcome_data_view))
    }
}

class TextWelcomeItemViewBinding(root: View) {
    val text: TextView = root.view(R.id.text)
    val divider: View = root.view(R.id.divider)

    companion object {
        fun inflate(parent: ViewGroup) = TextWelcomeItemViewBinding(parent.inflate(R.layout.text_welcome_item_view))
    }
}

class VideoWelcomeItemViewBinding(root: View) {
    val texture: TextureView = root.view(R.id.texture)
    val caption: TextView = root.view(R.id.caption)

    companion object {
        fun inflate(parent: ViewGroup) = VideoWelcomeItemViewBinding(parent.inflate(R.layout.video_welcome_item_view))
    }
}

class PlayerControlsViewBinding(root: View) {
    val play: Button = root.view(R.id.play)
    val speed: Button = root.view(R.id.speed)
    val fullScreen: Button = root.view(R.id.fullScreen)
    val pip: Button = root.view(R.id.pip)
    val allow: Button = root.view(R.id.allow)

    companion object {
        fun inflate(parent: ViewGroup) = PlayerControlsViewBinding(parent.inflate(R.layout.player_controls_view))
    }
}
