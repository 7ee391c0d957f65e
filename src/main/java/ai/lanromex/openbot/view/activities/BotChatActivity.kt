/*
 * Hosts the chat screen. It reads the window config and the string extras from the starting Intent
 * into ChatHostViewModel and shows the view model's items in a RecyclerView. It turns the view
 * model's LiveData into list refreshes, error messages, a status title and a rating dialog.
 * Messages go out through the input field and the send button, and on finish the config goes back
 * to the caller.
 */
package ai.lanromex.openbot.view.activities

import ai.lanromex.openbot.R
import ai.lanromex.openbot.model.pojos.internal.botsettings.IBotChatWindowConfig
import ai.lanromex.openbot.model.utils.helpers.BotViewHelper
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ChatAdapter
import app.chat.ChatHostViewModel
import messaging.ErrorMessenger

/** The SDK's chat screen; it returns the window config, with 999 after a live chat disconnect. */
class BotChatActivity : FragmentActivity() {
    lateinit var viewModel: ChatHostViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bot_chat)
        viewModel = ViewModelProvider(this)[ChatHostViewModel::class.java]
        viewModel.botChatWindowConfig = intent.getParcelableExtra<IBotChatWindowConfig>(CONFIG)
        // Every other extra is read with getStringExtra, so an extra that is not a string maps to
        // null.
        viewModel.extras = intent.extras?.keySet()?.filter { it != CONFIG }?.associateWith { intent.getStringExtra(it) }
        val adapter = ChatAdapter(viewModel)
        val list = findViewById<RecyclerView>(R.id.list)!!
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        viewModel.chatLiveData.observe(this) { scrollToEnd ->
            adapter.refresh()
            // The emitted value says whether to scroll; it is compared to true because it may be
            // null.
            if (scrollToEnd == true && adapter.itemCount > 0) list.scrollToPosition(adapter.itemCount - 1)
        }
        viewModel.errorLiveData.observe(this) { it?.let { error -> ErrorMessenger.show(this, error) } }
        viewModel.statusLiveData.observe(this) { title = it.name }
        viewModel.feedbackRequestLiveData.observe(this) { request ->
            val ratings = request.ratingsMap.toSortedMap().values.map { it.rating.orEmpty() }
            // A null item listener means a tap on a rating only closes the dialog.
            AlertDialog.Builder(this).setTitle(request.message).setItems(ratings.toTypedArray(), null).show()
        }
        val input = findViewById<EditText>(R.id.input)!!
        findViewById<Button>(R.id.send)!!.setOnClickListener {
            // Blank text is not sent, yet the field is cleared either way.
            input.text.toString().takeIf { it.isNotBlank() }?.let { viewModel.sendMessage(it) }
            input.text.clear()
        }
    }

    override fun finish() {
        // The view model's disconnected flag picks the result code the caller sees.
        val resultCode = if (viewModel.disconnected) BotViewHelper.RESULT_SESSION_UPDATE_REQUESTED else RESULT_OK
        setResult(resultCode, Intent().putExtra(CONFIG, viewModel.botChatWindowConfig))
        super.finish()
    }

    companion object {
        const val CONFIG = "bot_chat_window_config"
    }
}
