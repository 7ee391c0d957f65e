/*
 * Models live chat state: the agent and room data, a status, a feedback survey with ratings, and
 * the teams and session details a user may pick from. ILiveChatDataContainer bundles items, data,
 * status, feedback and the join flag into one value.
 */
package ai.lanromex.openbot.model.pojos.internal.livechat

import ai.lanromex.openbot.model.pojos.internal.chat.IChatItem

data class ILiveChatBusinessAwayData(
    val bHoursId: String?,
    val channel: String?,
    val currentSessionId: String?,
    val formId: String?,
    val formType: String?,
    val intId: String?,
    val name: String?,
    val sessionId: String?,
    val userId: String?,
    val userTeam: String?
)

data class ILiveChatData(
    val agentId: String? = null,
    val room: String? = null,
    val chatId: String? = null,
    val intId: String? = null,
    var userIntName: String? = null
)

data class ILiveChatDataContainer(
    val items: List<IChatItem>?,
    val data: ILiveChatData?,
    val status: ILiveChatStatus,
    val feedbackRequest: ILiveChatFeedbackRequest?,
    val sendJoinMeHereRequest: Boolean
) {
    enum class ILiveChatStatus { IDLE, READY, QUEUED, CONNECTED, UNAVAILABLE, DISCONNECTED }
}

/**
 * ratingsMap is keyed by a number; BotChatActivity sorts by that key to order the choices it
 * shows.
 */
data class ILiveChatFeedbackRequest(
    val message: String?,
    val ratingsMap: Map<Int, ILiveChatRatingItem>,
    val data: ILiveChatData?
)

data class ILiveChatRatingItem(val isRatingPositive: Boolean, val rating: String?)

data class ILiveChatSession(
    val currentSessionId: String?,
    val displayOutput: Any?,
    val fetchApi: Any?,
    val formData: Any?,
    val settingId: String?,
    val userName: String?,
    val socketId: String?
)

/**
 * A team may hold its own teamList, so teams can nest.
 */
data class ILiveChatTeam(
    val team: String?,
    val translatedTeam: String?,
    val session: ILiveChatSession?,
    val teamList: List<ILiveChatTeam>?,
    val userProperty: Any?
)
