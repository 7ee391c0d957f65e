/*
 * Sends a live chat business-away form and updates the form button according to the result.
 */
package app.chat

import ai.lanromex.openbot.R
import ai.lanromex.openbot.model.pojos.internal.chat.IChatFormItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormButtonItem
import ai.lanromex.openbot.model.pojos.internal.livechat.ILiveChatBusinessAwayData
import android.app.Application
import app.adapter.ChatAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import messaging.ErrorMessenger

class SendLiveChatAwayData(
    private val formButtonItem: IFormButtonItem,
    private val viewModel: ChatViewModel,
    private val chatFormItem: IChatFormItem,
    private val adapter: ChatAdapter
) {
    suspend operator fun invoke() {
        // Only extras of type ILiveChatBusinessAwayData trigger a send; any other type leaves the
        // button untouched, including its loading flag.
        when (val fbExtras = formButtonItem.extras) {
            is ILiveChatBusinessAwayData -> {
                (viewModel as ChatHostViewModel).let {
                    val success = it.liveChatAwayRepository()
                        .sendBusinessAwayForm(chatFormItem, fbExtras, viewModel.liveChatDataSource().fetchLabel())
                    if (success.not()) {
                        ErrorMessenger.showError(
                            viewModel = viewModel,
                            error = viewModel.getApplication<Application>().resources.getString(R.string.failed_to_send)
                        )
                        // On failure, the loading flag and adapter refresh run on the main
                        // dispatcher because they change what the adapter shows. On success this
                        // is skipped and the item is selected in the pending list instead.
                        withContext(Dispatchers.Main) {
                            formButtonItem.isLoading = false
                            adapter.notifyDataSetChanged()
                        }
                    } else {
                        viewModel.selectItem(chatFormItem.uuid, viewModel.pendingItems)
                    }
                }
            }
        }
    }
}
