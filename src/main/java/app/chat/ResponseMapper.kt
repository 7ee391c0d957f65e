/*
 * Maps backend answers into chat items. Callers pass the response field after Gson has read it
 * into maps, lists, strings and doubles. convert writes such a map back to JSON and reads it into
 * a model class, using formTypes to pick each form field's class by its type. toChatItem chooses
 * by response type, and the table, live chat, media and list helpers build the other items.
 */
package app.chat

import ai.lanromex.openbot.model.pojos.external.apiresponses.livechat.AgentConnectResponse
import ai.lanromex.openbot.model.pojos.external.apiresponses.livechat.AgentUnavailableResponse
import ai.lanromex.openbot.model.pojos.internal.botsettings.IOptionsStyle
import ai.lanromex.openbot.model.pojos.internal.chat.IChatFormItem
import ai.lanromex.openbot.model.pojos.internal.chat.IChatItem
import ai.lanromex.openbot.model.pojos.internal.chat.IMessageItem
import ai.lanromex.openbot.model.pojos.internal.chat.IMultipleOptionsItem
import ai.lanromex.openbot.model.pojos.internal.chat.ITabularHeading
import ai.lanromex.openbot.model.pojos.internal.chat.ITabularInfoItem
import ai.lanromex.openbot.model.pojos.internal.chat.ITabularValueItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormButtonItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormCheckboxesItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormDateItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormDropDownItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormFileItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormRadioButtonsItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormTextAreaItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormTextItem
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatData
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import java.util.Date

/** Turns the backend's JSON (as Gson reads it into maps, lists and strings) into chat items. */
class ResponseMapper {
    /**
     * A form field's type picks its class, and getValue throws for a type not listed here.
     */
    private val formTypes = mapOf(
        "text" to IFormTextItem::class.java, "textarea" to IFormTextAreaItem::class.java,
        "checkbox" to IFormCheckboxesItem::class.java, "radio" to IFormRadioButtonsItem::class.java,
        "date" to IFormDateItem::class.java, "dropdown" to IFormDropDownItem::class.java,
        "file" to IFormFileItem::class.java, "button" to IFormButtonItem::class.java
    )
    /**
     * Registered for the abstract IFormItem, so each field of a form is read into the class its
     * type names.
     */
    private val gson = GsonBuilder().registerTypeAdapter(IFormItem::class.java, JsonDeserializer { json, _, context ->
        context.deserialize<IFormItem>(json, formTypes.getValue(json.asJsonObject["type"].asString))
    }).create()

    /**
     * Anything but a map gives null, so a string or list response never becomes a model.
     */
    private fun <T> convert(value: Any?, type: Class<T>): T? =
        if (value is Map<*, *>) gson.fromJson(gson.toJsonTree(value), type) else null

    /** A text (any type whose response is a string), options, a form or a table; null otherwise. */
    fun toChatItem(response: Any?, responseType: String?, responseId: String? = null): IChatItem? =
        when (responseType) {
            "options" -> convert(response, IMultipleOptionsItem::class.java)?.copy(optionsStyle = IOptionsStyle.BUTTON)
            "form" -> convert(response, IChatFormItem::class.java)
            "tabular_info" -> (response as? Map<*, *>)?.let { table ->
                ITabularInfoItem(responseId, Date(), (table["headings"] as? List<*>)?.mapNotNull { heading ->
                    convert(heading, ITabularHeading::class.java)?.apply { items = mapTabularInfo(enHeading ?: "", table) }
                })
            }
            else -> (response as? String)?.let { IMessageItem(it, true) }
        }

    /** The options of one heading of a table response. */
    fun mapTabularInfo(heading: String, table: Map<*, *>): List<String>? =
        ((table["dimensions"] as? Map<*, *>)?.get(heading) as? List<*>)?.map { it.toString() }

    /** The value table of a table response: its columns, then its rows. */
    fun mapTabularValue(response: Any?, date: Date, responseId: String?): ITabularValueItem? =
        (response as? Map<*, *>)?.let { table ->
            val rows = listOfNotNull(table["columns"]) + (table["rows"] as? List<*>).orEmpty()
            // The columns, if present, come first as one row. Columns [A, B] and rows [[1, 2]]
            // give [[A, B], [1.0, 2.0]], since Gson reads numbers as doubles. A row that is not a
            // list throws a ClassCastException.
            ITabularValueItem(responseId, rows.map { row -> (row as List<*>).map { it.toString() } })
        }

    /**
     * The agent id and room from agentDetails win over those in response.data. Chat and user ids
     * come only from response.data.
     */
    fun toLiveChatData(response: AgentConnectResponse, agentDetails: AgentConnectResponse.AgentDetails?) =
        response.data.let {
            ILiveChatData(agentDetails?.agentId ?: it?.agentId, agentDetails?.room ?: it?.room, it?.chatId, it?.userIntId, it?.userIntName)
        }

    /** The away message of live_agents_unavailable, or its text when it has no away data. */
    fun toUnavailableItem(response: AgentConnectResponse): IChatItem? =
        toChatItem(response.response, response.responseType)
            ?: convert(response.response, AgentUnavailableResponse::class.java)?.awayMsg?.let { IMessageItem(it, true) }

    /** A media message {name, url}, shown as its name and address. */
    fun toMediaItem(response: Any?, isSkipAdjacentUserMessages: Boolean, serverTimeStamp: Date?, isSentByClient: Boolean) =
        (response as? Map<*, *>)?.let {
            // Name and url are joined with a space, and a missing one is left out. The second flag
            // is the negation of isSkipAdjacentUserMessages.
            IMessageItem(listOfNotNull(it["name"], it["url"]).joinToString(" "), !isSkipAdjacentUserMessages, serverTimeStamp, isSentByClient)
        }

    /** Adds an item for each element of a list response. */
    fun fillItems(response: AgentConnectResponse, items: MutableList<IChatItem>) {
        (response.response as? List<*>)?.mapNotNullTo(items) { toChatItem(it, "text") }
    }
}
