/*
 * Sends a filled chat form to the forms endpoint and reports only whether it failed.
 */
package app.repository

import ai.lanromex.openbot.model.pojos.internal.chat.IChatFormItem
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FormRepository(private val context: Context) {
    enum class FormSubmitStatus { SERVER_ERROR }

    /** POSTs the form with its values; null on success, SERVER_ERROR on any failure. */
    suspend fun submitForm(
        chatFormItem: IChatFormItem,
        botId: String?,
        inputId: String?,
        journeyId: String?,
        languageCode: String?,
        messageType: String?,
        messageId: String?,
        nodeId: String?,
        onSubmit: String?,
        extraData: String?,
        respondName: String?,
        respondType: String?,
        sessionId: String?,
        sessionInfo: String?,
        uuId: String?,
        userInput: String?,
        statusBody: String?
    ): FormSubmitStatus? = withContext(Dispatchers.IO) {
        // All arguments go as one JSON object under these keys, and Gson leaves null values out by
        // default.
        val body = mapOf(
            "form" to chatFormItem, "botId" to botId, "inputId" to inputId, "journeyId" to journeyId,
            "languageCode" to languageCode, "messageType" to messageType, "messageId" to messageId,
            "nodeId" to nodeId, "onSubmit" to onSubmit, "extraData" to extraData,
            "respondName" to respondName, "respondType" to respondType, "sessionId" to sessionId,
            "sessionInfo" to sessionInfo, "uuId" to uuId, "userInput" to userInput, "statusBody" to statusBody
        )
        // Any exception becomes SERVER_ERROR, whether a non-2xx answer or a network failure, so
        // the cause is not passed on. null means the POST succeeded.
        try {
            Backend.fetch(Backend.url(context, "forms"), body)
            null
        } catch (e: Exception) {
            FormSubmitStatus.SERVER_ERROR
        }
    }
}
