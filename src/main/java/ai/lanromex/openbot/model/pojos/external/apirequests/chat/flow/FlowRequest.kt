/*
 * Holds a flow request's fields, all nullable; flowData takes an object of any type and index is
 * the only number.
 */
package ai.lanromex.openbot.model.pojos.external.apirequests.chat.flow

data class FlowRequest(
    val flow: String?,
    val botNameForFlow: String?,
    val authorizationKey: String?,
    val from: String?,
    val room: String?,
    val type: String?,
    val extra: String?,
    val index: Int?,
    val intId: String?,
    val sessionId: String?,
    val chatId: String?,
    val flowData: Any?,
    val userName: String?
)
