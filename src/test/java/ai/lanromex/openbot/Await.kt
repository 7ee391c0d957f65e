/*
 * Helpers for Robolectric tests of the chat screen. await polls a condition while draining the
 * main looper. forgetApplication clears a cached factory so view models bind to the current test's
 * application. openChat chains these steps: it creates a session over HTTP, saves it, launches the
 * chat activity with a config extra, then waits for the socket. send and awaitItem then drive the
 * screen and wait for items in its view model.
 */
package ai.lanromex.openbot

import ai.lanromex.openbot.model.pojos.external.apiresponses.SessionResponse
import ai.lanromex.openbot.model.pojos.internal.botsettings.IBotChatWindowConfig
import ai.lanromex.openbot.view.activities.BotChatActivity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ChatAdapter
import app.repository.Backend
import app.repository.SessionStore
import com.google.gson.Gson
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper until condition holds; the backend stand-in answers on other threads. */
fun await(condition: () -> Boolean) {
    // A 15 second deadline, so a condition that never holds fails with "timed out" instead of
    // hanging the run.
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling runs main-thread work that other threads have posted. The 20 ms sleep then yields
        // to those threads instead of spinning.
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/**
 * AndroidViewModelFactory keeps the first Application it is given in a static field; each
 * Robolectric test has an Application of its own, which its view models must get.
 */
fun forgetApplication() {
    // A private static field, so it is read by reflection and set with a null receiver. Once it is
    // null, the next factory lookup builds one for the current application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}

/** Opens the chat screen on a new session of the stand-in's demo bot, its socket connected. */
fun openChat(): BotChatActivity {
    // Must run before the activity is built, or its view model would get an earlier test's
    // application.
    forgetApplication()
    val app = RuntimeEnvironment.getApplication()
    // The session is created and stored before launch, so the activity starts on it rather than on
    // none.
    val session = Backend.fetch(Backend.url(app, "sessions"), mapOf("botId" to "demo"))
    SessionStore(app).saveSession(Gson().fromJson(String(session), SessionResponse::class.java))
    val intent = Intent(app, BotChatActivity::class.java)
        .putExtra("bot_chat_window_config", IBotChatWindowConfig("demo", "#1E88E5", "demo_bot"))
    val activity = Robolectric.buildActivity(BotChatActivity::class.java, intent).setup().get()
    await { activity.viewModel.socket.connected() }
    return activity
}

/** Types text into the chat screen and sends it. */
fun BotChatActivity.send(text: String) {
    findViewById<EditText>(R.id.input)!!.setText(text)
    findViewById<Button>(R.id.send)!!.performClick()
}

/** Waits for the first shown item of type T that matches. */
inline fun <reified T> BotChatActivity.awaitItem(crossinline match: (T) -> Boolean = { true }): T {
    await { viewModel.items().filterIsInstance<T>().any(match) }
    // The list is read again after the wait. first returns the earliest matching item in list
    // order, so matchers must be specific enough to skip earlier items of the same type.
    return viewModel.items().filterIsInstance<T>().first(match)
}

/**
 * The cast throws if the list's adapter is anything other than ChatAdapter.
 */
val BotChatActivity.adapter get() = findViewById<RecyclerView>(R.id.list)!!.adapter as ChatAdapter
