/*
 * Unit tests for SocketChatService, using a Socket subclass that never opens a connection. It
 * reports a fixed connected state, records each emit's event and first argument parsed as JSON,
 * and calls the trailing Ack at once. With Dispatchers.Unconfined inside runBlocking, the suspend
 * calls finish on the test thread, so results and recorded emits can be checked right after each
 * call.
 */
package chat.socket

import ai.lanromex.openbot.model.pojos.internal.chat.IChatFormItem
import ai.lanromex.openbot.model.pojos.internal.chat.IFormItemContainer
import ai.lanromex.openbot.model.pojos.internal.history.IFormCheckboxesItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormDateItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormDropDownItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormFileItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormOption
import ai.lanromex.openbot.model.pojos.internal.history.IFormRadioButtonsItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormTextAreaItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormTextItem
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatBusinessAwayData
import io.socket.client.Ack
import io.socket.client.Manager
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.net.URI
import java.util.GregorianCalendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocketChatServiceTest {
    /** Records what is emitted and acknowledges it at once. */
    private class RecordingSocket(private val connected: Boolean) : Socket(Manager(URI("http://localhost:1")), "/", null) {
        val emits = mutableListOf<Pair<String, JSONObject>>()

        override fun connected() = connected

        override fun emit(event: String, vararg args: Any?): Emitter {
            // Expects the first argument to be a JSON string and the last to be an Ack; any other
            // shape throws here.
            emits += event to JSONObject(args[0] as String)
            (args.last() as Ack).call()
            return this
        }
    }

    private fun send(socket: Socket) = runBlocking {
        // Positional arguments. The test below shows where they land: "room-1" becomes room, "ann"
        // toAgentId, "guest" from, "demo_bot" botName, "hi" message, "m1" id and "s1" sessionId.
        SocketChatService(Dispatchers.Unconfined, socket).sendChatMessage(
            "agent_chat", "room-1", "ann", false, null, "guest", null, null, "demo_bot", "hi", "m1", "s1", null
        )
    }

    @Test
    fun aDisconnectedSocketAnswersFalseAtOnce() {
        val socket = RecordingSocket(false)
        // A disconnected socket yields false without emitting anything.
        assertFalse(send(socket))
        assertTrue(socket.emits.isEmpty())
    }

    @Test
    fun sendChatMessageEmitsTheRequestOnItsChannelAndAnswersTrueOnTheAck() {
        val socket = RecordingSocket(true)
        assertTrue(send(socket))
        val (channel, request) = socket.emits.single()
        assertEquals("agent_chat", channel)
        val fields = listOf("from", "to", "message", "id", "sessionId", "room", "toAgentId", "botName", "sender")
        // "to" and "sender" do not come from the arguments; they are always "bot" and "user".
        assertEquals(listOf("guest", "bot", "hi", "m1", "s1", "room-1", "ann", "demo_bot", "user"), fields.map { request.getString(it) })
    }

    @Test
    fun sendBusinessAwayFormSendsTheFormsValuesByItsRules() {
        // Sets the field's variable and returns the field itself, so the list below stays one
        // expression.
        fun <T : IFormItem> T.named(name: String?) = apply { variable = name }
        val options = listOf(IFormOption("Red", "r", true), IFormOption("Green", "g"), IFormOption("Blue", "b", true))
        // Rules under test, as the expected map shows. A tel field joins code and number with a
        // space, while a text field drops the code. Fields with a null value or variable, a null
        // date, and a file field are omitted. Checkboxes join selected labels with commas, or give
        // an empty string when none are selected. Radio and drop-down fields give the selected
        // option's value. Dates use zero-padded year-month-day.
        val fields = listOf(
            IFormTextItem("5550100", "+1", "tel").named("phone"),
            IFormTextItem("Ann", "+1", "text").named("name"),
            IFormTextItem(null).named("empty"),
            IFormTextItem("lost").named(null),
            IFormTextAreaItem("Call me").named("note"),
            IFormCheckboxesItem(options).named("colours"),
            IFormCheckboxesItem(listOf(IFormOption("Red", "r"))).named("none"),
            IFormRadioButtonsItem(options.take(1)).named("pick"),
            IFormDateItem(GregorianCalendar(2026, 0, 5).time).named("day"),
            IFormDateItem(null).named("noDay"),
            IFormDropDownItem(options, 1).named("country"),
            IFormFileItem().named("file")
        )
        val socket = RecordingSocket(true)
        val away = ILiveChatBusinessAwayData("bh1", "android", "s1", "away", "away", "u1", "Away", "s1", "u1", "support")
        val sent = runBlocking {
            SocketChatService(Dispatchers.Unconfined, socket)
                .sendBusinessAwayForm(IChatFormItem(formItemContainers = listOf(IFormItemContainer(fields))), away, "guest")
        }
        assertTrue(sent)
        val (channel, request) = socket.emits.single()
        assertEquals("save_bussiness_away_form_data", channel)
        // Copies formData into a map of strings, so the comparison ignores key order.
        val formData = request.getJSONObject("formData").let { data -> data.keys().asSequence().map { it as String }.associateWith { data.getString(it) } }
        val expected = mapOf(
            "phone" to "+1 5550100", "name" to "Ann", "note" to "Call me", "colours" to "Red,Blue",
            "none" to "", "pick" to "r", "day" to "2026-01-05", "country" to "g"
        )
        assertEquals(expected, formData)
        // bHoursId and formId come from the away data, and userName from the name argument.
        assertEquals(listOf("bh1", "away", "guest"), listOf("bHoursId", "formId", "userName").map { request.getString(it) })
    }
}
