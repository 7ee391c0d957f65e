package ai.lanromex.openbot

import ai.lanromex.openbot.model.pojos.internal.botsettings.IBotChatWindowConfig
import ai.lanromex.openbot.model.utils.helpers.BotViewHelper
import ai.lanromex.openbot.view.activities.BotChatActivity
import ai.lanromex.openbot.view.activities.ExampleHostActivity
import ai.lanromex.openbot.view.customviews.BotContainerView
import android.content.Intent
import android.graphics.Color
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.chat.OpenBotViewModel
import app.repository.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
    private val ExampleHostActivity.botModel get() = ViewModelProvider(this)[OpenBotViewModel::class.java]

    @Test
    fun initShowsTheBotAndTheWelcomeTextsInTheThemeColour() {
        val activity = start()
        await { activity.container.welcomeData.visibility == View.VISIBLE }
        assertNotNull(activity.container.botView.binding.image.drawable)
        val panel = activity.container.welcomeData.binding!!.container
        val texts = (0 until panel.childCount).map { panel.getChildAt(it) }.filterIsInstance<TextWelcomeItemView>()
        assertEquals(listOf("Hi, I am the demo bot.", "Tap me to chat."), texts.map { it.binding!!.text.text.toString() })
        texts.forEach { assertEquals(Color.parseColor("#1E88E5"), it.binding!!.text.currentTextColor) }
    }

    @Test
    fun anUnknownBotShowsTheErrorViewAndRetryLoadsAgain() {
        val activity = start("no-such-bot")
        val error = activity.container.botView.binding.error
        await { error.visibility == View.VISIBLE }
        activity.botModel.botId = "demo"
        activity.container.botView.binding.retry.performClick()
        await { activity.botModel.botImage.value != null }
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun aTapOpensTheChatWithTheConfigAndA999ResultStartsANewSession() {
        val activity = start()
        await { activity.botModel.botChatWindowConfig != null }
        val oldSession = SessionStore(activity).fetchSessionId()
        activity.container.botView.binding.image.performClick()
        val chat = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(BotChatActivity::class.java.name, chat.component!!.className)
        assertEquals("demo", chat.getParcelableExtra<IBotChatWindowConfig>("bot_chat_window_config")!!.botId)
        assertEquals("example", chat.getStringExtra("host"))
        val returned = IBotChatWindowConfig("demo", "#FF0000", "demo_bot")
        shadowOf(activity).receiveResult(
            chat, BotViewHelper.RESULT_SESSION_UPDATE_REQUESTED, Intent().putExtra("bot_chat_window_config", returned)
        )
        assertEquals(returned, activity.botModel.botChatWindowConfig)
        await { SessionStore(activity).fetchSessionId() != oldSession }
    }
}
