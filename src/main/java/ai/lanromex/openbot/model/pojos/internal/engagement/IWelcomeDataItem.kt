/*
 * Pairs one welcome panel entry's kind with its string data; the kind is TEXT by default.
 */
package ai.lanromex.openbot.model.pojos.internal.engagement

data class IWelcomeDataItem(
    val type: IWelcomeDataType = IWelcomeDataType.TEXT,
    val data: String? = null
) {
    enum class IWelcomeDataType { VIDEO, TEXT, PLAYER }
}
