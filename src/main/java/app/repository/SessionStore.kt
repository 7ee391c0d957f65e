/*
 * Keeps the session and the live chat state in one private preferences file, so both survive a
 * restart of the app.
 */
package app.repository

import ai.lanromex.openbot.model.pojos.external.apiresponses.SessionResponse
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatData
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatDataContainer.ILiveChatStatus
import android.content.Context
import com.google.gson.Gson

/** The backend session (id, label, info) and the live chat state, kept in SharedPreferences. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("openbot_session", Context.MODE_PRIVATE)

    fun fetchSessionId(): String? = prefs.getString("sessionId", null)

    fun fetchLabel(): String? = prefs.getString("label", null)

    fun fetchSessionInfo(): String? = prefs.getString("sessionInfo", null)

    /** A new session starts with no live chat state. */
    fun saveSession(session: SessionResponse) = prefs.edit().clear()
        .putString("sessionId", session.sessionId)
        .putString("label", session.label)
        .putString("sessionInfo", session.sessionInfo)
        .apply()

    /**
     * apply writes in the background. A null data is stored as the JSON null, which reads back as
     * null.
     */
    fun saveLiveChat(status: ILiveChatStatus, data: ILiveChatData?) = prefs.edit()
        .putString("liveChatStatus", status.name)
        .putString("liveChatData", Gson().toJson(data))
        .apply()

    /**
     * No saved status reads as IDLE. valueOf throws for a stored name that is not a constant.
     */
    fun fetchLiveChatStatus() = ILiveChatStatus.valueOf(prefs.getString("liveChatStatus", null) ?: "IDLE")

    /**
     * Gson returns null when nothing is stored.
     */
    fun fetchLiveChatData(): ILiveChatData? =
        Gson().fromJson(prefs.getString("liveChatData", null), ILiveChatData::class.java)
}
