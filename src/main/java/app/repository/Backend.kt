/*
 * Makes blocking HTTP calls with one shared OkHttpClient, so callers run them on the IO
 * dispatcher.
 */
package app.repository

import ai.lanromex.openbot.R
import android.content.Context
import com.google.gson.Gson
import java.io.IOException
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/** HTTP calls to the bot backend, whose address is the backend_url string resource. */
object Backend {
    private val client = OkHttpClient()

    /**
     * The path is appended as is, so backend_url must end where a path can follow.
     */
    fun url(context: Context, path: String) = context.getString(R.string.backend_url) + path

    /** GETs url, or POSTs body as JSON when one is given; throws on any answer but 2xx. */
    fun fetch(url: String, body: Any? = null): ByteArray {
        val request = Request.Builder().url(url)
        body?.let { request.post(RequestBody.create(MediaType.parse("application/json"), Gson().toJson(it))) }
        // use closes the response, and the body is read before that.
        client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("${response.code()} from $url")
            return response.body()!!.bytes()
        }
    }
}
