/*
 * Holds a business-away form submission. Every identifier may be null, but formData is required
 * and maps string keys to string values.
 */
package ai.lanromex.openbot.model.pojos.external.apirequests.livechat

data class ProcessBusinessAwayFormRequest(
    val bHoursId: String?,
    val channel: String?,
    val currentSessionId: String?,
    val formId: String?,
    val formType: String?,
    val intId: String?,
    val name: String?,
    val sessionId: String?,
    val userId: String?,
    val userTeam: String?,
    val userName: String?,
    val formData: Map<String, String>
)
