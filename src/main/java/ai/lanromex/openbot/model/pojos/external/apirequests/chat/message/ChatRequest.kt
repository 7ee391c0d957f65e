package ai.lanromex.openbot.model.pojos.external.apirequests.chat.message

/** The fields stand in the order in which SocketChatService.sendChatMessage passes them. */
data class ChatRequest(
    val from: String?,
    val to: String?,
    val createdAt: String?,
    val intId: String?,
    val chatId: String?,
    val attachment: String?,
    val sessionId: String?,
    val event: String?,
    val sender: String?,
    val time: String?,
    val messageType: String?,
    val botName: String?,
    val message: Any?,
    val id: String?,
    val room: String?,
    val authorizationKey: String?,
    val toAgentId: String?,
    val typing: Boolean?
)
