/*
 * Models the live chat socket events and the agent-unavailable reply as Gson-readable classes.
 * Every field defaults to null, so a key missing from the JSON leaves its field null instead of
 * failing the parse. The nested classes hold the parts of an event: its ratings, its agent, its
 * teams and its session data.
 */
package ai.lanromex.openbot.model.pojos.external.apiresponses.livechat

/** A live chat socket event (user_reply, liveuser_disconnect_status), as Gson reads it. */
data class AgentConnectResponse(
    val sessionId: String? = null,
    val responseTime: String? = null,
    val responseBy: String? = null,
    val responseType: String? = null,
    val response: Any? = null,
    val lcCsat: Boolean? = null,
    val surveyMessage: String? = null,
    val ratingsList: List<Rating>? = null,
    val agentDetails: AgentDetails? = null,
    val data: Data? = null
) {
    /**
     * One entry of an event's ratingsList; every part of it may be absent.
     */
    data class Rating(val indexNo: Int? = null, val isRatingPositive: Boolean? = null, val rating: String? = null)

    data class AgentDetails(val agentId: String? = null, val room: String? = null)

    /**
     * Gson matches fields by name, so the JSON key must be spelled traslatedTeam for this value to
     * be read.
     */
    data class Team(val team: String? = null, val traslatedTeam: String? = null)

    data class Data(
        val sessionId: String? = null,
        val currentSessionId: String? = null,
        val teamList: List<Team>? = null,
        val displayOutput: Any? = null,
        val fetchApi: Any? = null,
        val formData: Any? = null,
        val settingId: String? = null,
        val userName: String? = null,
        val socketId: String? = null,
        val userProperty: Any? = null,
        val channel: String? = null,
        val userIntId: String? = null,
        val userId: String? = null,
        val userTeam: String? = null,
        val agentId: String? = null,
        val room: String? = null,
        val chatId: String? = null,
        val userIntName: String? = null
    )
}

data class AgentUnavailableResponse(
    val awayMsg: String? = null,
    val bhoursId: String? = null,
    val formData: FormData? = null
) {
    data class FormData(val itemId: String? = null, val formType: String? = null, val name: String? = null)
}
