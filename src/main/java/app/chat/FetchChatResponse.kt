/*
 * Fetches the response for a message, applies its id, body and type to the view model in that
 * order, shows it, and ignores any exception.
 */
package app.chat

class FetchChatResponse(private val viewModel: ChatViewModel, private val messageId: String) {
    suspend operator fun invoke() {
        try {
            val response = viewModel.fetchResponse(messageId)
            viewModel.applyResponseId(response, messageId)
            viewModel.applyResponseBody(response)
            viewModel.applyResponseType(response)
            viewModel.showResponse(response)
        } catch (e: Exception) {
        }
    }
}
