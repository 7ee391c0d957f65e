/*
 * Tests the host screen that shows the bot launcher: the bot image and themed welcome texts, the
 * error view and retry, opening the chat and handling its result, and the welcome video's controls
 * with the full-screen handoff, picture-in-picture and the storage permission. Each test starts
 * ExampleHostActivity with a botId extra. It reaches both view models through ViewModelProvider on
 * that activity, which returns the instances the screen itself uses. Before each test the cached
 * application factory is cleared.
 */
package ai.lanromex.openbot

import ai.lanromex.openbot.model.pojos.internal.botsettings.IBotChatWindowConfig
import ai.lanromex.openbot.model.utils.helpers.BotViewHelper
import ai.lanromex.openbot.view.activities.BotChatActivity
import ai.lanromex.openbot.view.activities.ExampleHostActivity
import ai.lanromex.openbot.view.customviews.BotContainerView
import ai.lanromex.openbot.view.activities.ExoPlayerActivity
import ai.lanromex.openbot.viewmodel.VideoPlayerViewModel
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import org.robolectric.shadows.ShadowLooper
import welcomeviews.PlayerControlsView
import android.graphics.Color
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.chat.OpenBotViewModel
import app.repository.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import welcomeviews.TextWelcomeItemView

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Before
    fun newApplication() = forgetApplication()

    private fun start(botId: String = "demo"): ExampleHostActivity {
        val intent = Intent().putExtra("botId", botId)
        return Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
    }

    private val ExampleHostActivity.container get() = findViewById<BotContainerView>(R.id.botContainer)!!
    /**
     * Scoped to the activity, so this is the same model instance the container reads and writes.
     */
    private val ExampleHostActivity.botModel get() = ViewModelProvider(this)[OpenBotViewModel::class.java]

    @Test
    fun initShowsTheBotAndTheWelcomeTextsInTheThemeColour() {
        val activity = start()
        // The welcome panel only becomes visible once the bot's data has loaded, so this wait
        // gates every later assertion.
        await { activity.container.welcomeData.visibility == View.VISIBLE }
        assertNotNull(activity.container.botView.binding.image.drawable)
        val panel = activity.container.welcomeData.binding!!.container
        val texts = (0 until panel.childCount).map { panel.getChildAt(it) }.filterIsInstance<TextWelcomeItemView>()
        // Order matters: the texts are expected in the order the bot's welcome data lists them.
        assertEquals(listOf("Hi, I am the demo bot.", "Tap me to chat."), texts.map { it.binding!!.text.text.toString() })
        // Each text uses the bot's theme colour, parsed from the same hex string the chat config
        // carries.
        texts.forEach { assertEquals(Color.parseColor("#1E88E5"), it.binding!!.text.currentTextColor) }
    }

    @Test
    fun anUnknownBotShowsTheErrorViewAndRetryLoadsAgain() {
        val activity = start("no-such-bot")
        val error = activity.container.botView.binding.error
        await { error.visibility == View.VISIBLE }
        // The retry click is expected to reload using the model's current botId, so the id is
        // switched to a known bot before retrying.
        activity.botModel.botId = "demo"
        activity.container.botView.binding.retry.performClick()
        // Once an image has loaded, the error view must be hidden again.
        await { activity.botModel.botImage.value != null }
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun aTapOpensTheChatWithTheConfigAndA999ResultStartsANewSession() {
        val activity = start()
        // Waiting for the config ensures the tap has a config to pass on to the chat.
        await { activity.botModel.botChatWindowConfig != null }
        val oldSession = SessionStore(activity).fetchSessionId()
        activity.container.botView.binding.image.performClick()
        // The tap starts the chat for a result, so Robolectric records it as the next activity
        // started for result.
        val chat = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(BotChatActivity::class.java.name, chat.component!!.className)
        assertEquals("demo", chat.getParcelableExtra<IBotChatWindowConfig>("bot_chat_window_config")!!.botId)
        assertEquals("example", chat.getStringExtra("host"))
        val returned = IBotChatWindowConfig("demo", "#FF0000", "demo_bot")
        // Delivers the 999 result with a changed config. The model is expected to adopt that
        // config at once and to store a new session afterwards, hence the wait on the session id.
        shadowOf(activity).receiveResult(
            chat, BotViewHelper.RESULT_SESSION_UPDATE_REQUESTED, Intent().putExtra("bot_chat_window_config", returned)
        )
        assertEquals(returned, activity.botModel.botChatWindowConfig)
        await { SessionStore(activity).fetchSessionId() != oldSession }
    }

    private val ExampleHostActivity.playerModel get() = ViewModelProvider(this)[VideoPlayerViewModel::class.java]

    private fun ExampleHostActivity.controls(): PlayerControlsView {
        // Waits until the panel shows and the player has exactly one media item loaded. single()
        // then fails if there is not exactly one controls view.
        await { container.welcomeData.visibility == View.VISIBLE && playerModel.exoPlayer?.mediaItemCount == 1 }
        val panel = container.welcomeData.binding!!.container
        return (0 until panel.childCount).map { panel.getChildAt(it) }.filterIsInstance<PlayerControlsView>().single()
    }

    @Test
    fun theControlsPlayAndTheFullScreenPlayerHandsItsStateBack() {
        val activity = start()
        val controls = activity.controls().binding!!
        val player = activity.playerModel.exoPlayer!!
        controls.play.performClick()
        assertTrue(player.playWhenReady)
        // One tap moves the speed from 1f to 1.5f, which the full-screen intent must carry.
        controls.speed.performClick()
        player.seekTo(500)
        controls.fullScreen.performClick()
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ExoPlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(500L, intent.getLongExtra("ExoPlayer_Current_Position_Subtitle", 0))
        assertEquals(1.5f, intent.getFloatExtra("ExoPlayer_Playback_Speed", 1f))
        // Opening full screen hands over position and speed as extras and pauses the inline
        // player, so only one plays at a time.
        assertFalse(player.playWhenReady)

        val fullScreen = Robolectric.buildActivity(ExoPlayerActivity::class.java, intent).setup().get()
        // Clicking the content's first child is expected to toggle playback, which is why the
        // returned state reports playWhenReady as true.
        fullScreen.findViewById<View>(android.R.id.content)!!.let { (it as ViewGroup).getChildAt(0).performClick() }
        fullScreen.finish()
        // Returns the full-screen activity's own result intent. The model is then expected to hold
        // the 500 ms position, the playing state and the 1.5f speed.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(fullScreen).resultIntent)
        val model = activity.playerModel
        assertEquals(listOf(500L, true, 1.5f), listOf(model.currentPlayerPosition, model.playWhenReady, model.playbackSpeed))
    }

    @Test
    fun pipBroadcastsReachTheModelAndOnlyAGrantedPermissionRefreshesThePlayer() {
        val activity = start()
        val allow = activity.controls().binding!!.allow
        // A separate full-screen instance with only the broadcast flag set. Its entering
        // picture-in-picture must reach the host's player model through a broadcast, which is
        // delivered asynchronously, hence the wait.
        val fullScreen = Robolectric.buildActivity(ExoPlayerActivity::class.java, Intent()
            .putExtra("ExoPlayer_Picture_In_Picture_Broadcast_Needed", true)).setup().get()
        fullScreen.onPictureInPictureModeChanged(true, Configuration())
        await { activity.playerModel.pipModeLive.value == true }

        var preparedAgain = 0
        // Counts playlist-change timeline events as re-preparations. The listener is added after
        // the controls are ready, so the initial load is not counted.
        activity.playerModel.exoPlayer!!.addListener(object : Player.Listener {
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) preparedAgain++
            }
        })
        allow.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Simulates a denial, then idles the looper so any follow-up runs. The count must stay 0.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        assertEquals(0, preparedAgain)
        // With the permission granted, a tap is expected to refresh the player exactly once. The
        // allow button is still visible because its visibility was set before the grant.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        allow.performClick()
        await { preparedAgain == 1 }
    }
}
