/*
 * Tests handing a chat over to a live agent, using the backend's agent-console endpoints.
 * agentSends makes the backend emit an event to this chat's socket, and sent lists the events the
 * socket emitted. pickTeam walks the bot's help menu to the team list and picks a team. The tests
 * then follow two paths. One is queued, connected, messaged, and disconnected with a survey. The
 * other is an offline team's away form, including a send failure once the socket is down.
 */
package ai.lanromex.openbot

import ai.lanromex.openbot.model.pojos.internal.chat.IChatFormItem
import ai.lanromex.openbot.model.pojos.internal.chat.IMessageItem
import ai.lanromex.openbot.model.pojos.internal.chat.IMultipleOptionsItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormButtonItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormTextItem
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatDataContainer.ILiveChatStatus
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatTeam
import ai.lanromex.openbot.view.activities.BotChatActivity
import app.repository.Backend
import com.google.gson.Gson
import java.time.Instant
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveChatTest {
    /**
     * Both console URLs are keyed by this session id, so each test only sees its own chat's
     * traffic.
     */
    private val BotChatActivity.sessionId get() = viewModel.dataSource().fetchSessionId()

    /** The stand-in's agent console: emits body as event to this chat's socket. */
    private fun BotChatActivity.agentSends(event: String, body: String) =
        Backend.fetch(Backend.url(this, "agent/$sessionId/$event"), Gson().fromJson(body, Map::class.java) + ("sessionId" to sessionId))

    /** What this chat's socket sent to the backend, as the agent console lists it. */
    private fun BotChatActivity.sent(event: String) = JSONArray(String(Backend.fetch(Backend.url(this, "agent/$sessionId"))))
        .let { all -> (0 until all.length()).map { all.getJSONObject(it) }.filter { it.getString("event") == event } }

    private fun BotChatActivity.pickTeam(name: String) {
        send("help")
        val options = awaitItem<IMultipleOptionsItem>()
        viewModel.selectOption(options, options.options.first { it.data == "talk_to_agent" })
        // The team list is the options item whose choices carry ILiveChatTeam data. The status
        // must already be READY before a team is picked.
        val teams = awaitItem<IMultipleOptionsItem> { item -> item.options.any { it.data is ILiveChatTeam } }
        assertEquals(ILiveChatStatus.READY, viewModel.statusLiveData.value)
        viewModel.selectOption(teams, teams.options.first { it.label == name })
    }

    @Test
    fun aLiveChatIsQueuedConnectedTalkedToAndClosedWithASurvey() {
        val chat = openChat()
        chat.pickTeam("Sales")
        // An online team leaves the chat queued until an agent connects.
        await { chat.viewModel.liveChatStatus == ILiveChatStatus.QUEUED }
        chat.agentSends("user_reply", """{"responseType": "live_connected", "response": "Ann joined",
            "data": {"agentId": "ann", "room": "room-1", "chatId": "chat-1"}}""")
        chat.awaitItem<IMessageItem> { it.text == "Ann joined" }
        assertEquals(ILiveChatStatus.CONNECTED, chat.viewModel.liveChatStatus)
        chat.agentSends("user_reply", """{"responseType": "agent_chat", "response": "How can I help?",
            "responseTime": "2026-01-02 03:04:05.678901"}""")
        val stamp = chat.awaitItem<IMessageItem> { it.text == "How can I help?" }.serverTimeStamp!!
        // responseTime has six fractional digits and no zone. The test expects it read as UTC and
        // kept to milliseconds, with the extra digits dropped.
        assertEquals(Instant.parse("2026-01-02T03:04:05.678Z").toEpochMilli(), stamp.time)
        chat.send("hi Ann")
        await { chat.sent("agent_chat").isNotEmpty() }
        val message = chat.sent("agent_chat").single().getJSONObject("payload")
        assertEquals(listOf("hi Ann", "ann", "room-1"), listOf("message", "toAgentId", "room").map { message.getString(it) })
        // While connected, user text goes only to the agent channel; no "chat" emit may contain
        // it.
        assertEquals(emptyList<Any>(), chat.sent("chat").filter { it.toString().contains("hi Ann") })

        chat.agentSends("liveuser_disconnect_status", """{"responseType": "live_disconnect", "response": "Chat ended",
            "lcCsat": true, "surveyMessage": "Rate us", "ratingsList": [{"indexNo": 1, "rating": "Good", "isRatingPositive": true}]}""")
        // With lcCsat set, a disconnect yields a feedback request whose ratings are keyed by
        // indexNo.
        await { chat.viewModel.feedbackRequestLiveData.value != null }
        assertEquals("Rate us", chat.viewModel.feedbackRequestLiveData.value!!.message)
        assertEquals("Good", chat.viewModel.feedbackRequestLiveData.value!!.ratingsMap[1]!!.rating)
        await { !chat.viewModel.socket.connected() }
        chat.finish()
        // After the live chat ends and the socket closes, finishing the chat returns 999, the
        // result that makes the host start a new session.
        assertEquals(999, shadowOf(chat).resultCode)
    }

    @Test
    fun anOfflineTeamShowsTheAwayFormWhoseSubmitReachesTheBackend() {
        val chat = openChat()
        chat.pickTeam("Support")
        // The offline team answers with an away message followed by a form.
        chat.awaitItem<IMessageItem> { it.text == "Our agents are away. Leave us a message." }
        val form = chat.awaitItem<IChatFormItem>()
        val fields = form.formItemContainers.flatMap { it.formsItems }
        (fields.first { it.variable == "email" } as IFormTextItem).value = "ann@example.com"
        val button = fields.filterIsInstance<IFormButtonItem>().single()
        chat.viewModel.submitForm(form, button, chat.adapter)
        await { chat.sent("save_bussiness_away_form_data").isNotEmpty() }
        val saved = chat.sent("save_bussiness_away_form_data").single().getJSONObject("payload")
        assertEquals("ann@example.com", saved.getJSONObject("formData").getString("email"))
        // The formId sent is taken from the away data, not from the chat form.
        assertEquals("away", saved.getString("formId"))

        // Disconnecting forces the next submit to fail. A failed send must show the failed_to_send
        // toast and clear the button's loading state.
        chat.viewModel.socket.disconnect()
        await { !chat.viewModel.socket.connected() }
        chat.viewModel.submitForm(form, button, chat.adapter)
        await { ShadowToast.getTextOfLatestToast() == chat.getString(R.string.failed_to_send) }
        assertFalse(button.isLoading)
    }
}
