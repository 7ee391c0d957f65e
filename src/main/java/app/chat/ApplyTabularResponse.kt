/*
 * Refreshes the tabular items tied to a message's response. It fetches the response and finds the
 * info and value items with the same response id across the chat, tabular, info and pending lists.
 * It fills the info item's headings with mapped options, then updates the existing value item or
 * attaches a new one. Nothing happens unless the response id is a String, and any exception stops
 * the remaining steps.
 */
package app.chat

import ai.lanromex.openbot.model.pojos.internal.chat.ITabularInfoItem
import ai.lanromex.openbot.model.pojos.internal.chat.ITabularValueItem
import com.google.gson.internal.LinkedTreeMap
import java.util.Date

class ApplyTabularResponse(
    private val viewModel: ChatViewModel,
    private val messageId: String
) {
    suspend operator fun invoke() {
        try {
            val response = viewModel.fetchResponse(messageId)
            (response.responseId as? String)?.let { responseId ->
                // find the info item and the value item that belong to this response
                var tabularInfo: ITabularInfoItem? = null
                // Both locals are reassigned on every match during the scan, so when several items
                // share the response id, the last one in list order is kept.
                var originalTabularValueItem: ITabularValueItem? = null
                (viewModel.chatItems + viewModel.tabularItems + viewModel.infoItems + viewModel.pendingItems).forEach {
                    if (it is ITabularInfoItem && responseId == it.responseId) {
                        // From here on, the result of makeACopy is what gets edited and passed to
                        // updateItem, not the item found in the list.
                        tabularInfo = it.makeACopy() as ITabularInfoItem
                        // fill each child with the options the mapper finds for its heading
                        tabularInfo?.let { tabularInfo ->
                            tabularInfo.childItems?.forEach { header ->
                                var items: List<String>? = null
                                // Some cases leave items null, so that child keeps its current
                                // state: a heading without an enHeading, a type other than
                                // "tabular_info", or a body that isn't a LinkedTreeMap.
                                header.enHeading?.let { nonNullHeader ->
                                    viewModel.responseMapper().let { responseMapper ->
                                        when (response.responseType) {
                                            "tabular_info" -> {
                                                (response.response as? LinkedTreeMap<*, *>)?.let {
                                                    items = responseMapper.mapTabularInfo(
                                                        nonNullHeader, it
                                                    )
                                                }
                                            }
                                            else -> {
                                            }
                                        }
                                    }
                                }
                                // Only a non-empty list is applied. With headings mapped to
                                // ["A","B"] and to an empty list, the first child shows A selected
                                // and stops loading, while the second stays as it was.
                                items?.let { headingItems ->
                                    if (headingItems.isNotEmpty()) {
                                        header.items = headingItems
                                        header.selectedPosition = 0
                                        header.isLoading = false
                                        viewModel.updateItem(tabularInfo, false)
                                    }
                                }
                            }
                        }
                    }
                    if (it is ITabularValueItem && responseId == it.responseId) {
                        originalTabularValueItem = it
                    }
                }
                // map the response to a value item
                viewModel.responseMapper().mapTabularValue(response.response, Date(), responseId)
                    ?.let { tabularValueItem ->
                        tabularInfo?.date?.let {
                            tabularInfo?.date = null
                            viewModel.updateItem(tabularInfo, false)
                        }
                        originalTabularValueItem?.let {
                            it.values = tabularValueItem.values
                            viewModel.updateItem(it, false)
                        } ?: tabularInfo?.let {
                            viewModel.attachInfo(tabularValueItem, it, viewModel.infoItems)
                            viewModel.attachInfo(tabularValueItem, it, viewModel.pendingItems)
                            viewModel.refreshItems(false)
                        }
                    }
            }
        } catch (e: Exception) {
        }
    }
}
