package ai.lanromex.openbot.model.pojos.external.apiresponses

import ai.lanromex.openbot.model.pojos.internal.engagement.IWelcomeDataItem

/** GET bots/{botId} */
data class BotSettings(
    val botId: String? = null,
    val intName: String? = null,
    val botThemColor: String? = null,
    val botImage: String? = null,
    val botWidth: Int = 0,
    val botHeight: Int = 0,
    val welcomeData: List<IWelcomeDataItem>? = null
)

/** POST sessions */
data class SessionResponse(val sessionId: String? = null, val label: String? = null, val sessionInfo: String? = null)

/** GET responses/{id}: the bot's answer to one message. */
data class BotResponse(var responseId: Any? = null, var responseType: String? = null, var response: Any? = null)
