/*
 * Loads one bot for display. refresh fetches the bot's settings, makes sure a session exists and
 * downloads its image on the IO dispatcher. It then posts everything to LiveData on the main
 * thread. loading stays true for the whole run, and any failure lands in errorState. updateSession
 * always makes a new session, which also clears the saved live chat state.
 */
package app.chat

import ai.lanromex.openbot.model.pojos.external.apiresponses.BotSettings
import ai.lanromex.openbot.model.pojos.external.apiresponses.SessionResponse
import ai.lanromex.openbot.model.pojos.internal.botsettings.IBotChatWindowConfig
import ai.lanromex.openbot.model.pojos.internal.engagement.IWelcomeDataItem
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.repository.Backend
import app.repository.SessionStore
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Loads the bot that BotViewHelper shows: its settings, image and welcome panel, and the session. */
class OpenBotViewModel(application: Application) : AndroidViewModel(application) {
    var botId: String? = null
    var extras: Map<String, String>? = null
    var botChatWindowConfig: IBotChatWindowConfig? = null
    val loading = MutableLiveData<Boolean>()
    val botImage = MutableLiveData<Bitmap?>()
    val botDimensions = MutableLiveData<Size>()
    val welcomeDataItems = MutableLiveData<List<IWelcomeDataItem>?>()
    val videoUrl = MutableLiveData<String?>()
    val errorState = MutableLiveData<Exception?>()

    /** Reposted when the chat screen returns. */
    val chatReturnLive = MutableLiveData<Boolean>()
    private val store = SessionStore(application)

    private fun url(path: String) = Backend.url(getApplication(), path)

    fun refresh() {
        // Set with value, so refresh must be called on the main thread.
        loading.value = true
        errorState.value = null
        viewModelScope.launch {
            try {
                val (settings, image) = withContext(Dispatchers.IO) {
                    val settings = Gson().fromJson(String(Backend.fetch(url("bots/$botId"))), BotSettings::class.java)
                    // A session is created only when none is stored. It is created before the
                    // image download, so it stays saved even if the image then fails.
                    if (store.fetchSessionId() == null) newSession()
                    // A missing botImage throws here and ends in errorState. Bytes that are not an
                    // image give a null bitmap.
                    val bytes = Backend.fetch(settings.botImage!!)
                    settings to BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
                botChatWindowConfig = IBotChatWindowConfig(settings.botId, settings.botThemColor, settings.intName)
                botImage.value = image
                botDimensions.value = Size(settings.botWidth, settings.botHeight)
                // The data of the first VIDEO item, or null when there is none.
                videoUrl.value = settings.welcomeData?.firstOrNull { it.type == IWelcomeDataItem.IWelcomeDataType.VIDEO }?.data
                welcomeDataItems.value = settings.welcomeData
            } catch (e: Exception) {
                errorState.value = e
            }
            // Reached after both success and failure.
            loading.value = false
        }
    }

    suspend fun updateSession() = withContext(Dispatchers.IO) { newSession() }

    private fun newSession() {
        val body = mapOf("botId" to botId, "extras" to extras)
        store.saveSession(Gson().fromJson(String(Backend.fetch(url("sessions"), body)), SessionResponse::class.java))
    }
}
