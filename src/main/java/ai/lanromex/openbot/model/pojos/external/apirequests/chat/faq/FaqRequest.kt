/*
 * Holds every field of an FAQ request as a nullable value, so a caller sets only what it needs;
 * faq takes an object of any type.
 */
package ai.lanromex.openbot.model.pojos.external.apirequests.chat.faq

data class FaqRequest(
    val id: String?,
    val title: String?,
    val question: String?,
    val type: String?,
    val params: String?,
    val router: String?,
    val node: String?,
    val label: String?,
    val route: String?,
    val url: String?,
    val event: String?,
    val faqId: String?,
    val flag: String?,
    val faq: Any?,
    val category: String?,
    val sender: String?
)
