/*
 * Connects the chat screen to the backend over a socket and turns the user's actions into sends.
 * On creation it restores the saved live chat state, listens for two server events and connects,
 * handing each event to LiveChatResponseProcessor. sendMessage, selectOption and selectTabular
 * first show the action in the list and send through the one SocketChatService. They then show a
 * send error, or fetch and show the answer. submitForm marks its button as loading and hands the
 * form on. The socket is closed only in onCleared.
 */
package app.chat

import ai.lanromex.openbot.R
import ai.lanromex.openbot.model.pojos.internal.chat.IChatFormItem
import ai.lanromex.openbot.model.pojos.internal.chat.IChatItemOption
import ai.lanromex.openbot.model.pojos.internal.chat.IMessageItem
import ai.lanromex.openbot.model.pojos.internal.chat.IMultipleOptionsItem
import ai.lanromex.openbot.model.pojos.internal.chat.ITabularHeading
import ai.lanromex.openbot.model.pojos.internal.chat.ITabularInfoItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormButtonItem
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatBusinessAwayData
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatDataContainer.ILiveChatStatus
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatTeam
import android.app.Application
import androidx.lifecycle.viewModelScope
import app.adapter.ChatAdapter
import chat.socket.SocketChatService
import io.socket.client.IO
import io.socket.client.Socket
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import messaging.ErrorMessenger
import repository.LiveChatAwayRepository

/** The chat screen's view model: its socket to the backend and the user's actions. */
class ChatHostViewModel(application: Application) : ChatViewModel(application) {
    /**
     * These values are read once at construction, and the socket query and every send reuse them,
     * so a session saved later is not seen by this instance.
     */
    private val sessionId = dataSource().fetchSessionId()
    private val label = dataSource().fetchLabel()
    val socket: Socket = IO.socket(
        application.getString(R.string.backend_url),
        IO.Options().apply { query = "sessionId=$sessionId" }
    )
    private val service = SocketChatService(Dispatchers.IO, socket)

    init {
        liveChatStatus = liveChatDataSource().fetchLiveChatStatus()
        liveChatData = liveChatDataSource().fetchLiveChatData()
        statusLiveData.value = liveChatStatus
        // Listeners are registered before connect, so an event sent right after connecting is not
        // missed. The event name goes along with the first argument as a string.
        listOf("user_reply", "liveuser_disconnect_status").forEach { event ->
            socket.on(event) { args ->
                viewModelScope.launch { LiveChatResponseProcessor(this@ChatHostViewModel, args[0].toString(), event).process() }
            }
        }
        socket.connect()
    }

    internal fun service() = service

    fun liveChatAwayRepository(): LiveChatAwayRepository = service

    /** To the agent while a live chat is connected, else to the bot, whose answer is then shown. */
    fun sendMessage(text: String) = viewModelScope.launch {
        // The user's text is shown at once, before the send is acknowledged, and stays in the list
        // even when the send fails.
        addItems(listOf(IMessageItem(text, true, isSentByClient = true)))
        // The same id tags the sent message and is what FetchChatResponse gets to fetch the bot's
        // answer.
        val id = UUID.randomUUID().toString()
        // Saved live chat data only counts while the status is CONNECTED. With status IDLE and a
        // saved room, the message still goes on channel chat to the session id.
        val live = liveChatData?.takeIf { liveChatStatus == ILiveChatStatus.CONNECTED }
        val sent = service.sendChatMessage(
            if (live != null) "agent_chat" else "chat", live?.room ?: sessionId.orEmpty(), live?.agentId, false,
            null, label, live?.intId, live?.chatId, botChatWindowConfig?.intName, text, id, sessionId, null
        )
        // No answer is fetched for a message to an agent.
        if (!sent) showSendError() else if (live == null) FetchChatResponse(this@ChatHostViewModel, id)()
    }

    /** A question goes out as a FAQ, a team asks for a live agent, any other option runs its flow. */
    fun selectOption(item: IMultipleOptionsItem, option: IChatItemOption) = viewModelScope.launch {
        // The options item moves into the conversation before the send, so it counts as answered
        // even if the send fails.
        selectItem(item.uuid, infoItems)
        val id = UUID.randomUUID().toString()
        val data = option.data
        // The session label goes as sender or from. The option's label fills the FAQ's title,
        // question and label.
        val sent = when {
            option.isQuestion -> service.sendFaq(
                id, option.label, option.label, "faq", null, null, null, option.label,
                null, null, "faq", null, null, null, null, label
            )
            data is ILiveChatTeam -> service.sendChatMessage(
                "agent_team", sessionId.orEmpty(), null, false, "agent_team", label, null, null,
                botChatWindowConfig?.intName, data, id, sessionId, null
            )
            else -> service.sendFlow(
                data as? String, botChatWindowConfig?.intName, null, label, sessionId, "flow",
                null, 0, null, sessionId, id, extras, label
            )
        }
        // A team selection gets no fetched answer, while questions and flows do, under id.
        if (!sent) showSendError() else if (data !is ILiveChatTeam) FetchChatResponse(this@ChatHostViewModel, id)()
    }

    /** Sends the table's selection with the new pick, then fills the table from the answer. */
    fun selectTabular(item: ITabularInfoItem, heading: ITabularHeading, position: Int) = viewModelScope.launch {
        // The new pick is stored first so the selection holds it. A heading Size with items [S, M]
        // and position 1 gives Size to M. A heading without enHeading, or whose position is
        // outside its items, is left out.
        heading.selectedPosition = position
        val selection = item.childItems.orEmpty().mapNotNull { child ->
            child.enHeading?.let { key -> child.items?.getOrNull(child.selectedPosition)?.let { key to it } }
        }.toMap()
        val sent = service.sendTabularInfo(
            null, item.responseId, null, false, "tabular_info", null, null, null, sessionId,
            null, null, selection, null, null, label, null, label
        )
        // Without a responseId the table is not refilled.
        if (!sent) showSendError() else item.responseId?.let { ApplyTabularResponse(this@ChatHostViewModel, it)() }
    }

    /** A business-away form goes to the live chat backend, any other form to the form API. */
    fun submitForm(form: IChatFormItem, button: IFormButtonItem, adapter: ChatAdapter) = viewModelScope.launch {
        // The button shows as loading before the submit starts, and the whole adapter is redrawn
        // for it.
        button.isLoading = true
        adapter.notifyDataSetChanged()
        // The button's extras choose the path. ILiveChatBusinessAwayData goes to
        // SendLiveChatAwayData, and anything else goes to SubmitChatForm.
        if (button.extras is ILiveChatBusinessAwayData) SendLiveChatAwayData(button, this@ChatHostViewModel, form, adapter)()
        else SubmitChatForm(form, this@ChatHostViewModel, button, adapter)()
    }

    /**
     * Goes through errorLiveData with postValue, so it can be called from any thread.
     */
    private fun showSendError() =
        ErrorMessenger.showError(this, getApplication<Application>().getString(R.string.failed_to_send))

    override fun onCleared() {
        socket.disconnect()
    }
}
