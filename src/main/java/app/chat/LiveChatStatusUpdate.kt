/*
 * Saves the view model's live chat status and data to SessionStore, which ChatHostViewModel reads
 * on start.
 */
package app.chat

/** Stores the live chat status and data, so that a reopened chat goes on where it was. */
class LiveChatStatusUpdate(private val viewModel: ChatViewModel) {
    operator fun invoke() = viewModel.liveChatDataSource().saveLiveChat(viewModel.liveChatStatus, viewModel.liveChatData)
}
