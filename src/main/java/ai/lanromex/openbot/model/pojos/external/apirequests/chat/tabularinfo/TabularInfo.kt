/*
 * Holds the body of a tabular child drop-down request: the user's inputs, session and key fields,
 * the response's parameter strings, and the chosen rows and columns as string-to-string maps.
 * Every field may be null, and from accepts an object of any type.
 */
package ai.lanromex.openbot.model.pojos.external.apirequests.chat.tabularinfo

data class ResponseParams(val search: String?, val searchLocation: String?, val select: String?, val submit: String?)

data class SelectedDimensions(val rows: Map<String, String>?, val columns: Map<String, String>?)

data class TabularInfoChildDropDownRequest(
    val userInputs: List<String>?,
    val key: String?,
    val botType: String?,
    val isTyping: Boolean?,
    val responseType: String?,
    val intId: String?,
    val type: String?,
    val components: String?,
    val sessionId: String?,
    val mapCitation: String?,
    val responseParams: ResponseParams?,
    val selectedDimensions: SelectedDimensions?,
    val email: String?,
    val from: Any?,
    val authorizationKey: String?,
    val userName: String?
)
