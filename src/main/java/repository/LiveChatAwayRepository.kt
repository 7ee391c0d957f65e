/*
 * Declares the sends that ChatHostViewModel makes through its SocketChatService, which it exposes
 * as this type. A false answer makes the caller show a send error.
 */
package repository

import ai.lanromex.openbot.model.pojos.internal.chat.IChatFormItem
import ai.lanromex.openbot.model.pojos.internal.chat.ITabularInfoResponseParams
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatBusinessAwayData

/** The sends of the chat screen; each answers false when the backend did not acknowledge it. */
interface LiveChatAwayRepository {
    /**
     * ChatHostViewModel picks channel chat, agent_chat or agent_team. message is Any, so a live
     * chat team can be sent as well as text.
     */
    suspend fun sendChatMessage(
        channel: String,
        room: String,
        toAgentId: String?,
        typing: Boolean?,
        event: String?,
        from: String?,
        intId: String?,
        chatId: String?,
        botName: String?,
        message: Any?,
        id: String?,
        sessionId: String?,
        authorizationKey: String?
    ): Boolean

    /**
     * ChatHostViewModel passes the table's responseId as key and the picked value of each heading
     * as selectedRowDimensions.
     */
    suspend fun sendTabularInfo(
        userInputs: List<String>?,
        key: String?,
        botType: String?,
        isTyping: Boolean?,
        responseType: String?,
        intId: String?,
        type: String?,
        components: String?,
        sessionId: String?,
        mapCitation: String?,
        responseParams: ITabularInfoResponseParams?,
        selectedRowDimensions: Map<String, String>?,
        selectedColumnDimensions: Map<String, String>?,
        email: String?,
        from: Any?,
        authorizationKey: String?,
        userName: String?
    ): Boolean

    /**
     * ChatHostViewModel puts the option's label in title, question and label, and the session
     * label in sender.
     */
    suspend fun sendFaq(
        id: String?,
        title: String?,
        question: String?,
        type: String?,
        params: String?,
        router: String?,
        node: String?,
        label: String?,
        route: String?,
        url: String?,
        event: String?,
        faqId: String?,
        flag: String?,
        faq: Any?,
        category: String?,
        sender: String?
    ): Boolean

    /**
     * In ChatHostViewModel's call, chatId holds the new message id and flowData holds the view
     * model's extras.
     */
    suspend fun sendFlow(
        flow: String?,
        botNameForFlow: String?,
        authorizationKey: String?,
        from: String?,
        room: String?,
        type: String?,
        extra: String?,
        index: Int?,
        intId: String?,
        sessionId: String?,
        chatId: String?,
        flowData: Any?,
        userName: String?
    ): Boolean

    /**
     * Takes a form whose button extras hold ILiveChatBusinessAwayData, the type that
     * ChatHostViewModel.submitForm checks to pick the away path.
     */
    suspend fun sendBusinessAwayForm(
        formItem: IChatFormItem,
        chatData: ILiveChatBusinessAwayData,
        userName: String?
    ): Boolean
}
