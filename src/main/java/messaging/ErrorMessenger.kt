/*
 * Shows error messages, either as a long toast or through a chat view model's errorLiveData.
 */
package messaging

import android.content.Context
import android.widget.Toast
import app.chat.ChatViewModel

object ErrorMessenger {
    fun show(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_LONG).show()

    /** Posts the error to the chat view model, whose screen shows it with show. */
    fun showError(viewModel: ChatViewModel, error: String) = viewModel.errorLiveData.postValue(error)
}
