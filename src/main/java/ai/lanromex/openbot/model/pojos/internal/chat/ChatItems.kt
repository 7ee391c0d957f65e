/*
 * Defines the items the chat list shows, each a data class built on IChatItem. It also defines the
 * option, form container and tabular heading values those items hold.
 */
package ai.lanromex.openbot.model.pojos.internal.chat

import ai.lanromex.openbot.model.pojos.internal.botsettings.IOptionsStyle
import ai.lanromex.openbot.model.pojos.internal.history.IFormItem
import java.util.Date
import java.util.UUID

/** Base of every item of the chat list; uuid finds an item again after it is copied. */
open class IChatItem {
    /**
     * Set in the class body, outside any data class constructor, so equals and hashCode ignore it
     * and a data class copy() draws a fresh one.
     */
    var uuid: String = UUID.randomUUID().toString()
}

data class IMessageItem(
    val text: String? = null,
    val isFirstItemInSequence: Boolean = false,
    val serverTimeStamp: Date? = null,
    val isSentByClient: Boolean = false
) : IChatItem()

/** data is an ILiveChatTeam, a flow name, or null for a question. */
data class IChatItemOption(
    val label: String? = null,
    val isQuestion: Boolean = false,
    val data: Any? = null
)

/** data is the text shown above the options. */
data class IMultipleOptionsItem(
    val options: List<IChatItemOption> = emptyList(),
    val optionsStyle: IOptionsStyle? = null,
    val data: Any? = null
) : IChatItem()

data class IChatFormItem(
    val submitType: SubmitType? = null,
    val formItemContainers: List<IFormItemContainer> = emptyList(),
    val inputId: String? = null,
    val journeyId: String? = null,
    val languageCode: String? = null,
    val messageType: String? = null,
    val messageId: String? = null,
    val nodeId: String? = null,
    val onSubmit: String? = null,
    val respondName: String? = null,
    val respondType: String? = null,
    val sessionId: String? = null,
    val userInput: String? = null
) : IChatItem() {
    enum class SubmitType { API }
}

data class IFormItemContainer(val formsItems: List<IFormItem> = emptyList())

data class ITabularInfoItem(
    val responseId: String? = null,
    var date: Date? = null,
    val childItems: List<ITabularHeading>? = null
) : IChatItem() {
    /**
     * Copies each heading so that selection changes on the copy leave the original alone. It then
     * puts the old uuid back, because copy() gave a new one. The headings' items lists are still
     * shared.
     */
    fun makeACopy(): IChatItem = copy(childItems = childItems?.map { it.copy() }).also { it.uuid = uuid }
}

/**
 * selectedPosition is an index into items; ChatAdapter shows it as the spinner's choice.
 */
data class ITabularHeading(
    val heading: String? = null,
    val enHeading: String? = null,
    var items: List<String>? = null,
    var selectedPosition: Int = 0,
    var isLoading: Boolean = false
)

/**
 * values holds rows of cells; ChatAdapter joins the cells of a row with a bar and the rows with
 * line breaks.
 */
data class ITabularValueItem(
    val responseId: String? = null,
    var values: List<List<String>>? = null
) : IChatItem()

data class ITabularInfoResponseParams(
    val search: String? = null,
    val searchLocation: String? = null,
    val select: String? = null,
    val submit: String? = null
)
