/*
 * Submits a chat form through the form repository when it is an API form and reports server
 * errors. It always finishes by clearing the button's loading state on the main thread.
 */
package app.chat

import ai.lanromex.openbot.R
import ai.lanromex.openbot.model.pojos.internal.chat.IChatFormItem
import ai.lanromex.openbot.model.pojos.internal.history.IFormButtonItem
import android.app.Application
import app.adapter.ChatAdapter
import app.repository.FormRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import messaging.ErrorMessenger

class SubmitChatForm(
    private val chatFormItem: IChatFormItem,
    private val viewModel: ChatViewModel,
    private val formButtonItem: IFormButtonItem,
    private val adapter: ChatAdapter
) {
    suspend operator fun invoke() {
        if (chatFormItem.submitType == IChatFormItem.SubmitType.API) {
            val sessionInfo = viewModel.liveChatDataSource().fetchSessionInfo()
            val label = viewModel.liveChatDataSource().fetchLabel()
            // The !! throws if formRepositoryState holds no repository. The label is passed as
            // statusBody, and the session info fetched above goes along with the form fields.
            val status = viewModel.formRepositoryState.value!!.submitForm(
                chatFormItem = chatFormItem,
                botId = viewModel.botChatWindowConfig?.botId,
                inputId = chatFormItem.inputId,
                journeyId = chatFormItem.journeyId,
                languageCode = chatFormItem.languageCode,
                messageType = chatFormItem.messageType,
                messageId = chatFormItem.messageId,
                nodeId = chatFormItem.nodeId,
                onSubmit = chatFormItem.onSubmit,
                extraData = "",
                respondName = chatFormItem.respondName,
                respondType = chatFormItem.respondType,
                sessionId = chatFormItem.sessionId,
                sessionInfo = sessionInfo,
                uuId = chatFormItem.uuid,
                userInput = chatFormItem.userInput,
                statusBody = label
            )
            if (status == FormRepository.FormSubmitStatus.SERVER_ERROR) {
                ErrorMessenger.showError(
                    viewModel = viewModel, error = viewModel.getApplication<Application>().getString(
                        R.string.failed_to_submit_form
                    )
                )
            }
            // A null status counts as success. SERVER_ERROR shows a message and leaves submitted
            // false; any other non-null status also leaves it false, without a message.
            formButtonItem.submitted = status == null
        }
        // This runs for every submit type, so non-API forms only get their loading flag cleared
        // and the list redrawn.
        withContext(Dispatchers.Main) {
            formButtonItem.isLoading = false
            adapter.notifyDataSetChanged()
        }
    }
}
