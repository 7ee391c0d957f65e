/*
 * Holds the chat list and the live chat state that the chat screens read. Items enter through
 * addItems, showResponse and applyResponseBody, all of which sort them with place into four lists.
 * items() joins those lists in display order, and chatLiveData tells the screen to redraw. A
 * message closes the three waiting lists into chatItems, selectItem moves an answered item there,
 * and updateItem swaps an item in place by uuid. fetchResponse and the apply methods prepare a
 * BotResponse before showResponse shows it.
 */
package app.chat

import ai.lanromex.openbot.model.pojos.external.apiresponses.BotResponse
import ai.lanromex.openbot.model.pojos.internal.botsettings.IBotChatWindowConfig
import ai.lanromex.openbot.model.pojos.internal.chat.IChatFormItem
import ai.lanromex.openbot.model.pojos.internal.chat.IChatItem
import ai.lanromex.openbot.model.pojos.internal.chat.IMessageItem
import ai.lanromex.openbot.model.pojos.internal.chat.IMultipleOptionsItem
import ai.lanromex.openbot.model.pojos.internal.chat.ITabularInfoItem
import ai.lanromex.openbot.model.pojos.internal.chat.ITabularValueItem
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatData
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatDataContainer.ILiveChatStatus
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatFeedbackRequest
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.repository.Backend
import app.repository.FormRepository
import app.repository.SessionStore
import com.google.gson.Gson
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The chat list is shown as four lists in a row: the conversation, then the tables, the options
 * and the forms that wait for the user. A new message closes the waiting ones into the conversation.
 */
open class ChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The four lists are shown one after another in this order, and items() builds a new joined
     * list on each call.
     */
    val chatItems = mutableListOf<IChatItem>()
    val tabularItems = mutableListOf<IChatItem>()
    val infoItems = mutableListOf<IChatItem>()
    val pendingItems = mutableListOf<IChatItem>()

    /** Posted when the list changes; true asks the screen to scroll to the end. */
    val chatLiveData = MutableLiveData<Boolean>()
    val errorLiveData = MutableLiveData<String?>()
    val statusLiveData = MutableLiveData<ILiveChatStatus>()
    val feedbackRequestLiveData = MutableLiveData<ILiveChatFeedbackRequest>()
    val formRepositoryState = MutableLiveData(FormRepository(application))
    /**
     * Set by the host view models. ChatHostViewModel reads the saved values on start, and
     * LiveChatStatusUpdate writes them back.
     */
    var liveChatData: ILiveChatData? = null
    var liveChatStatus = ILiveChatStatus.IDLE
    var botChatWindowConfig: IBotChatWindowConfig? = null
    var extras: Map<String, String?>? = null

    /** After a live chat disconnect the chat screen asks its host for a new session. */
    var disconnected = false
        private set
    private val store = SessionStore(application)
    private val responseMapper = ResponseMapper()

    fun dataSource() = store

    fun liveChatDataSource() = store

    fun responseMapper() = responseMapper

    fun items() = chatItems + tabularItems + infoItems + pendingItems

    fun setDisconnected(disconnected: Boolean) {
        this.disconnected = disconnected
    }

    /**
     * GETs responses/messageId on the IO dispatcher and parses it. A non-2xx answer throws from
     * Backend.fetch.
     */
    suspend fun fetchResponse(messageId: String): BotResponse = withContext(Dispatchers.IO) {
        val url = Backend.url(getApplication(), "responses/$messageId")
        Gson().fromJson(String(Backend.fetch(url)), BotResponse::class.java)
    }

    fun applyResponseId(response: BotResponse, messageId: String) {
        response.responseId = response.responseId ?: messageId
    }

    /** The text that comes with options, a form or a table is shown as a message of its own. */
    fun applyResponseBody(response: BotResponse) {
        ((response.response as? Map<*, *>)?.get("text") as? String)?.let { place(IMessageItem(it, true)) }
    }

    /**
     * A missing type becomes text, which toChatItem shows as a plain message when the response is
     * a string.
     */
    fun applyResponseType(response: BotResponse) {
        response.responseType = response.responseType ?: "text"
    }

    /**
     * A responseId that is not a String is treated as none. A table places its info item and then
     * its value item, both into tabularItems.
     */
    fun showResponse(response: BotResponse) {
        val responseId = response.responseId as? String
        responseMapper.toChatItem(response.response, response.responseType, responseId)?.let { item ->
            place(item)
            if (item is ITabularInfoItem) responseMapper.mapTabularValue(response.response, Date(), responseId)?.let { place(it) }
        }
        refreshItems(true)
    }

    fun addItems(items: List<IChatItem>) {
        items.forEach { place(it) }
        refreshItems(true)
    }

    /**
     * Options, forms and tables wait in their own lists. Any other item is a message, which first
     * moves the waiting lists into chatItems in display order. With tables [T] and options [O]
     * waiting, a message M leaves chatItems ending T, O, M and the waiting lists empty.
     */
    private fun place(item: IChatItem) = when (item) {
        is ITabularInfoItem, is ITabularValueItem -> tabularItems
        is IMultipleOptionsItem -> infoItems
        is IChatFormItem -> pendingItems
        else -> chatItems.apply {
            listOf(tabularItems, infoItems, pendingItems).forEach { addAll(it); it.clear() }
        }
    }.add(item)

    /** Puts item in the place of the item with its uuid. */
    fun updateItem(item: IChatItem?, scrollToEnd: Boolean) {
        // A null item changes nothing and posts nothing. In each list only the first item with the
        // uuid is replaced.
        item ?: return
        listOf(chatItems, tabularItems, infoItems, pendingItems).forEach { list ->
            list.indexOfFirst { it.uuid == item.uuid }.takeIf { it >= 0 }?.let { list[it] = item }
        }
        refreshItems(scrollToEnd)
    }

    /** Puts the value item right after its info item, when list holds that info item. */
    fun attachInfo(valueItem: ITabularValueItem, infoItem: ITabularInfoItem, list: MutableList<IChatItem>) {
        // Does not refresh the list; the caller must.
        list.indexOfFirst { it.uuid == infoItem.uuid }.takeIf { it >= 0 }?.let { list.add(it + 1, valueItem) }
    }

    /** The user has answered the item: it leaves list for the conversation. */
    fun selectItem(uuid: String, list: MutableList<IChatItem>) {
        // Matches are copied out first so the list is not changed while it is walked. Each match
        // moves to the end of chatItems, and the list does not scroll.
        list.filter { it.uuid == uuid }.forEach {
            list.remove(it)
            chatItems.add(it)
        }
        refreshItems(false)
    }

    /**
     * postValue can merge quick posts, so only the last scrollToEnd may reach the screen.
     */
    fun refreshItems(scrollToEnd: Boolean) = chatLiveData.postValue(scrollToEnd)
}
